package com.garlabex.dauziplusbellelavie;

/**
 * Receives the result of a TrackInfoTask, on the main thread.
 */
interface TrackInfoListener
{
    /**
     * info is null when a file or asset could not be read, and TrackInfo.empty() when a station
     * page could not be loaded.
     */
    void onTrackInfoLoaded(TrackInfo info);
}
