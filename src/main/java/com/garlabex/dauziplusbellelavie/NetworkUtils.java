/*
 * Answers whether the device is online and whether the audio cache directory can be read or
 * written, for download decisions. Every check answers true when it cannot decide. The storage
 * checks look at mount state only when AudioCacheMap.getCacheDirectory() lies under the external
 * storage root.
 */
package com.garlabex.dauziplusbellelavie;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

/**
 * Static checks of the network and of the download cache's storage. The calls take no Context,
 * so the application context is stored once by init(), which AndromoActivity.onCreate calls.
 * Without a context every check answers true, so that a download is tried and reports its own
 * error rather than silently doing nothing.
 */
public final class NetworkUtils {

    /**
     * The application context, or null before init().
     */
    private static volatile Context appContext;

    private NetworkUtils() {
    }

    /**
     * Stores the application context of the given context. Calling it again replaces it.
     */
    public static void init(Context ctx) {
        if (ctx != null) {
            Context app = ctx.getApplicationContext();
            // The application context lives as long as the process, so the static field keeps no
            // activity alive; the given context is kept only when getApplicationContext returns
            // null.
            appContext = app != null ? app : ctx;
        }
    }

    /**
     * The application context stored by init(), or null.
     */
    public static Context getContext() {
        return appContext;
    }

    /**
     * True if the active network is connected, or if that can't be told (no context, no
     * ConnectivityManager, or no ACCESS_NETWORK_STATE permission).
     */
    public static boolean isConnected() {
        // Read once into a local, so a concurrent init cannot change it between the null check and
        // its use.
        Context ctx = appContext;
        if (ctx == null)
            return true;
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return true;
        try {
            NetworkInfo info = cm.getActiveNetworkInfo();
            // No active network, or one not yet connected, counts as offline.
            return info != null && info.isConnected();
        } catch (SecurityException e) {
            return true;
        }
    }

    /**
     * True if files in the cache directory can be read: always for internal storage, and for
     * external storage while it is mounted (read-only is enough).
     */
    public static boolean isCacheReadable() {
        File dir = AudioCacheMap.getCacheDirectory();
        // A null directory is treated like internal storage, so both storage checks answer true.
        if (dir == null || !isExternal(dir))
            return true;
        String state = Environment.getExternalStorageState(dir);
        return Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * True if a download can be started now: connected, and the cache directory writable
     * (always for internal storage, for external storage while mounted read-write).
     */
    public static boolean isDownloadAllowed() {
        if (!isConnected())
            return false;
        File dir = AudioCacheMap.getCacheDirectory();
        if (dir == null || !isExternal(dir))
            return true;
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir));
    }

    /**
     * True if the directory lies on the shared external storage rather than in the app's
     * internal storage.
     */
    private static boolean isExternal(File dir) {
        File root = Environment.getExternalStorageDirectory();
        // The trailing "/" keeps the root itself, and a sibling whose path merely starts with the
        // same characters, from counting as external.
        return root != null && dir.getAbsolutePath().startsWith(root.getAbsolutePath() + "/");
    }
}
