/*
 * Reads the tags of a packaged asset on the background thread of TrackInfoTask. doInBackground
 * points a MediaMetadataRetriever at the descriptor's byte range and hands it to the inherited
 * readTags. The retriever is released and the descriptor closed whether reading worked or not.
 */
package com.garlabex.dauziplusbellelavie;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a packaged audio file. execute takes the asset's AssetFileDescriptor, which
 * this task closes. The listener gets null when the file could not be read.
 */
final class AssetInfoLoader extends TrackInfoTask
{
    AssetInfoLoader(TrackInfoListener listener)
    {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(Object... params)
    {
        // A missing or wrongly typed argument gives null before anything is opened, so there is
        // nothing to release.
        if (params == null || params.length == 0 || !(params[0] instanceof AssetFileDescriptor))
            return null;
        AssetFileDescriptor afd = (AssetFileDescriptor) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The asset may sit inside the APK, so the offset and length pick it out of the file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            // IllegalArgumentException for a bad source, RuntimeException when it can't be read
            e.printStackTrace();
            return null;
        }
        finally
        {
            // finally runs after the return value has been computed, so both the success path and
            // the error path release the retriever and close the descriptor.
            release(retriever);
            try
            {
                afd.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
