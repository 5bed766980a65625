/*
 * Background loader in the cache handoff. A request names a cache file and carries a merge flag.
 * onHandleIntent reads the file with readCacheFile, registers the map in AudioCacheService under
 * that name, and then broadcasts LOADED, FILE_NOT_FOUND or ERROR inside the app, with the name and
 * the flag echoed back. readCacheFile is static, so AudioCacheUpdater reads files the same way
 * without going through this service's queue.
 */
package com.garlabex.dauziplusbellelavie;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads cache files (audio_cache.dat and the older per-screen *_cache.dat) from the app's files
 * directory, one request at a time, so the replies come in request order. A loaded map is
 * registered with AudioCacheService.putCache under the file name before LOADED is sent, since
 * the service's receiver looks it up there. The file itself is left alone; the service deletes it
 * after a merge.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_LOADED = "com.garlabex.dauziplusbellelavie.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.garlabex.dauziplusbellelavie.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.garlabex.dauziplusbellelavie.AudioCacheLoader.broadcast.ERROR";

    /**
     * AudioCacheSaver uses the same key string, so requests to both services carry the file name
     * under one extra.
     */
    private static final String EXTRA_FILENAME = "com.garlabex.dauziplusbellelavie.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.garlabex.dauziplusbellelavie.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialised here as well as in the screens, so NetworkUtils has a context when this
        // service runs without a screen.
        NetworkUtils.init(this);
    }

    /**
     * Reads a cache file of the app's files directory into a new map with the service's default
     * capacity and no listeners. Also used by AudioCacheUpdater.
     *
     * @throws FileNotFoundException if there is no such file.
     * @throws IOException if the file can't be read or is not a valid cache file.
     */
    static AudioCacheMap readCacheFile(Context ctx, String sFileName) throws IOException {
        // The capacity comes from the service, so a file with more entries keeps only the newest.
        // For example, with capacity 50 and a file of 60 entries, readFrom inserts eldest first
        // and the 10 eldest are evicted. Their downloaded files are deleted and nobody is told,
        // because the listener is null.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        FileInputStream in;
        try {
            // The saver writes through AtomicFile, so reading through it too recovers a write
            // that was interrupted. A missing file throws FileNotFoundException.
            in = new AtomicFile(ctx.getFileStreamPath(sFileName)).openRead();
        } catch (IllegalArgumentException e) {
            // A name with a path separator is not a file of the files directory.
            throw new IOException("Invalid cache file name " + sFileName, e);
        }
        try {
            // readFrom reads the whole stream before it touches the map, so a bad file throws here
            // and the half-built map is simply dropped.
            map.readFrom(new BufferedInputStream(in));
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // The map is read already.
            }
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gets no reply at all.
        if (intent == null)
            return;
        String sFileName = intent.getStringExtra(EXTRA_FILENAME);
        boolean bMerge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        // A missing or empty name still gets an ERROR reply, carrying an empty name and the flag.
        if (sFileName == null || sFileName.length() == 0) {
            reply(BROADCAST_ERROR, "", bMerge);
            return;
        }
        try {
            AudioCacheMap map = readCacheFile(this, sFileName);
            // Registered before LOADED: the receiver takes the map from the service by name.
            AudioCacheService.putCache(sFileName, map);
            reply(BROADCAST_LOADED, sFileName, bMerge);
        } catch (FileNotFoundException e) {
            reply(BROADCAST_FILE_NOT_FOUND, sFileName, bMerge);
        } catch (IOException e) {
            reply(BROADCAST_ERROR, sFileName, bMerge);
        }
    }

    /**
     * Every reply names the file and echoes MERGE_AND_DELETE, which the receiver reads.
     */
    private void reply(String sAction, String sFileName, boolean bMerge) {
        Intent intent = new Intent(sAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, sFileName);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, bMerge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
