/*
 * Base for the background loaders: a subclass implements doInBackground, and this class holds the
 * listener and delivers the result in onPostExecute, skipping delivery after cancellation.
 * readTags and release are static helpers for a subclass to call after setting a data source, with
 * release last, in a finally block.
 */
package com.garlabex.dauziplusbellelavie;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Loads the track info of one item off the main thread and hands it to a listener.
 *
 * Params are plain Objects: the screens call execute on a field of this type with a String or an
 * AssetFileDescriptor, so a narrower array type would fail in the subclass at run time.
 */
abstract class TrackInfoTask extends AsyncTask<Object, Void, TrackInfo>
{
    private final TrackInfoListener listener;

    TrackInfoTask(TrackInfoListener listener)
    {
        super();
        // A null listener is allowed; onPostExecute then delivers nothing.
        this.listener = listener;
    }

    /**
     * The listener this task reports to.
     */
    final TrackInfoListener getListener()
    {
        return listener;
    }

    /**
     * Calls the listener once, on the main thread. A cancelled task never gets here, so it does
     * not call back.
     */
    @Override
    protected void onPostExecute(TrackInfo info)
    {
        if (listener != null && !isCancelled())
            listener.onTrackInfoLoaded(info);
    }

    /**
     * Reads title, artist (album artist when there is none), album and year from a retriever
     * whose data source is set. Absent tags are "".
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever)
    {
        // An empty artist tag counts as absent, so the album artist stands in; when both are
        // absent the TrackInfo constructor turns the null into "".
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (artist == null || artist.length() == 0)
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        return new TrackInfo(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                artist,
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    /**
     * Releases a retriever. release() declares an IOException from API 29 on; it is of no use
     * here.
     */
    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
