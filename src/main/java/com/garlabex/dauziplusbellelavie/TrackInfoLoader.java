/*
 * Background task that picks how to hand a string location to MediaMetadataRetriever by its
 * scheme, reads tags through the shared readTags and releases the retriever in every case; an
 * unsupported scheme or any runtime failure yields null for the listener.
 */
package com.garlabex.dauziplusbellelavie;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;
import java.util.Locale;

/**
 * Reads the tags of an audio file given by an http(s) URI, a file:// URI or a plain path. The
 * listener gets null when the file could not be read.
 */
final class TrackInfoLoader extends TrackInfoTask
{
    TrackInfoLoader(TrackInfoListener listener)
    {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(Object... params)
    {
        if (params == null || params.length == 0 || params[0] == null)
            return null;
        String uri = params[0].toString();
        if (uri.length() == 0)
            return null;
        // Scheme checks use a lowercased copy, but the retriever receives the original string, so
        // case in paths and queries is kept.
        String lower = uri.toLowerCase(Locale.US);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            if (lower.startsWith("http://") || lower.startsWith("https://"))
            {
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            else if (lower.startsWith("file://"))
            {
                retriever.setDataSource(Uri.parse(uri).getPath());
            }
            else if (lower.indexOf(':') > 0 && !lower.startsWith("/"))
            {
                // content:// and other schemes need a Context, which this task does not have.
                return null;
            }
            else
            {
                retriever.setDataSource(uri);
            }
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
            release(retriever);
        }
    }
}
