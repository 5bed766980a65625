/*
 * Handles SET_DOWNLOADED requests one at a time on the IntentService worker thread. onStartCommand
 * puts the service in the foreground, then hands the intent to the queue. onHandleIntent checks
 * the action and the three extras, finds the map (the live registry first, then the disk file,
 * then a new map of the default size), marks the key and writes the whole map back. The outcome
 * goes to the requester as a local broadcast whose extras echo the request, and onDestroy drops
 * the foreground once the queue is empty.
 */
package com.garlabex.dauziplusbellelavie;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that was not current when the download ended: the
 * map registered under that name if there is one, otherwise the file's contents (an empty map
 * when there is no file), get the entry marked downloaded at its path, and the file is written.
 * Started with startForegroundService, so it goes to the foreground at once with its own
 * notification, and leaves it when done.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * The only action onHandleIntent accepts; any other action gets a CANCELLED reply and no file
     * is touched.
     */
    static final String ACTION_SET_DOWNLOADED = "com.garlabex.dauziplusbellelavie.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String BROADCAST_SAVED = "com.garlabex.dauziplusbellelavie.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.garlabex.dauziplusbellelavie.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.garlabex.dauziplusbellelavie.AudioCacheUpdater.broadcast.ERROR";

    /**
     * FILENAME, KEY and PATH must all be non-empty, or the request is cancelled before any map is
     * read.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.garlabex.dauziplusbellelavie.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.garlabex.dauziplusbellelavie.extra.KEY";
    private static final String EXTRA_PATH = "com.garlabex.dauziplusbellelavie.extra.PATH";

    /**
     * Foreground notification id, other than the saver's and R.id.audio_download_notification.
     */
    private static final int NOTIFICATION_ID = 0x43555044;

    /**
     * The name given to IntentService names its worker thread.
     */
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.init(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start came through startForegroundService, so each one goes to the foreground
        // before anything else.
        startForeground(NOTIFICATION_ID,
                AudioCacheSaver.createNotification(this, R.string.audio_cache_updating));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent has no action or extras to check or to echo, so it is dropped without any
        // reply.
        if (intent == null)
            return;
        String sFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String sKey = intent.getStringExtra(EXTRA_KEY);
        String sPath = intent.getStringExtra(EXTRA_PATH);
        // A wrong action or any null or empty extra ends here; for example, an empty PATH with a
        // valid key still gives CANCELLED.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())
                || sFileName == null || sFileName.length() == 0
                || sKey == null || sKey.length() == 0
                || sPath == null || sPath.length() == 0) {
            reply(BROADCAST_CANCELLED, intent);
            return;
        }
        try {
            // A registered map is changed in place, so its holder sees the new entry without
            // rereading; the disk copy is read only when none is registered.
            AudioCacheMap map = AudioCacheService.getCache(sFileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.readCacheFile(this, sFileName);
                } catch (FileNotFoundException e) {
                    // With no file yet, this is the first entry: a map of the default size is
                    // built, and the write below creates the file.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Path, flag and status all go on the same key before the single write, so the file
            // never holds a partly marked entry from this request.
            map.setPath(sKey, sPath);
            map.setDownloaded(sKey, true);
            map.setStatus(sKey, CacheItem.Status.DOWNLOADED);
            // Any other IOException, from the read above or from this write, lands in the catch
            // and replies ERROR instead of SAVED.
            AudioCacheSaver.writeCacheFile(this, sFileName, map);
            reply(BROADCAST_SAVED, intent);
        } catch (IOException e) {
            reply(BROADCAST_ERROR, intent);
        }
    }

    @Override
    public void onDestroy() {
        // The queue is empty: leave the foreground and take the notification away.
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Every reply carries all extras of the request: KEY and PATH, and the AUTOPLAY flag and
     * AUTOPLAY_INTENT copied from the download, which the service fires on SAVED.
     */
    private void reply(String sAction, Intent request) {
        Intent intent = new Intent(sAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The reply copies the request's extras, which lets a receiver match the reply to its own
        // request by KEY.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
