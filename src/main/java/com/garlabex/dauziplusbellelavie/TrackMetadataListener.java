/*
 * Adapts the TrackInfo callback into four separate strings: a null info, meaning a failed read,
 * becomes four nulls, while any TrackInfo gives non-null strings, so null tells failure apart from
 * absent tags.
 */
package com.garlabex.dauziplusbellelavie;

/**
 * A TrackInfoListener that receives the tags of a file or asset one by one.
 */
abstract class TrackMetadataListener implements TrackInfoListener
{
    /**
     * Passes the tags on to onMetadataLoaded; all four are null when the file could not be read.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo info)
    {
        if (info == null)
            onMetadataLoaded(null, null, null, null);
        else
            onMetadataLoaded(info.title, info.artist, info.album, info.year);
    }

    public abstract void onMetadataLoaded(String title, String artist, String album, String year);
}
