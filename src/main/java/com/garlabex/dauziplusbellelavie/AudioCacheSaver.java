/*
 * Saving side of the cache handoff. AudioCacheService registers a map under a file name and starts
 * this service. onStartCommand enters the foreground with a "saving" notification, and
 * onHandleIntent looks the map up by name, writes it with writeCacheFile and broadcasts SAVED,
 * CANCELLED or ERROR inside the app. FILE_LOCK makes writes from this service and from
 * AudioCacheUpdater take turns, and AtomicFile keeps the previous file intact when a write fails.
 * onDestroy runs once the queue is empty and leaves the foreground.
 */
package com.garlabex.dauziplusbellelavie;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a cache map registered with AudioCacheService to its file in the app's files directory,
 * one request at a time. The service starts it with startForegroundService, so it goes to the
 * foreground at once with its own notification (not the download notification, which
 * stopForeground would otherwise take away from the cache service) and leaves it when done.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_SAVED = "com.garlabex.dauziplusbellelavie.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = "com.garlabex.dauziplusbellelavie.AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.garlabex.dauziplusbellelavie.AudioCacheSaver.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.garlabex.dauziplusbellelavie.extra.FILENAME";

    /**
     * The notification channel the cache service creates; created here too if missing.
     */
    static final String CHANNEL_ID = "audio_cache";

    /**
     * Foreground notification id. Resource ids are 0x7f......, so this never equals
     * R.id.audio_download_notification.
     */
    private static final int NOTIFICATION_ID = 0x43534156;

    /**
     * Cache files are written one at a time, by the saver and the updater alike, so a map
     * snapshot taken earlier is never written after one taken later.
     */
    private static final Object FILE_LOCK = new Object();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A quiet ongoing notification on the "audio_cache" channel, creating the channel the same
     * way the cache service does if it does not exist yet. Also used by AudioCacheUpdater.
     */
    static Notification createNotification(Context ctx, int titleResId) {
        // Notification channels exist only from API 26. On older versions the channel id given to
        // the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager
                    = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only when missing, so an existing channel's user settings are
            // left alone.
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        ctx.getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW);
                // The notification is hidden on the lock screen and has no badge, lights or
                // vibration; it is there only because a foreground service needs one.
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                channel.setShowBadge(false);
                channel.enableLights(false);
                channel.enableVibration(false);
                manager.createNotificationChannel(channel);
            }
        }
        // It is ongoing, so it cannot be swiped away during the save. setOnlyAlertOnce keeps
        // repeated posts under the same id silent.
        return new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setContentTitle(ctx.getString(titleResId))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes the map to the named file of the app's files directory, atomically: a failed write
     * leaves the previous file as it was. Also used by AudioCacheUpdater.
     *
     * @throws IOException if the file can't be written or the name is not a plain file name.
     */
    static void writeCacheFile(Context ctx, String sFileName, AudioCacheMap map)
            throws IOException {
        synchronized (FILE_LOCK) {
            AtomicFile file;
            try {
                file = new AtomicFile(ctx.getFileStreamPath(sFileName));
            } catch (IllegalArgumentException e) {
                // A name with a path separator is not a file of the files directory.
                throw new IOException("Invalid cache file name " + sFileName, e);
            }
            // Until finishWrite, openRead still returns the old contents, because startWrite does
            // not write over them in place.
            FileOutputStream out = file.startWrite();
            try {
                BufferedOutputStream buffered = new BufferedOutputStream(out);
                map.writeTo(buffered);
                // The buffer is flushed before finishWrite, which syncs and closes the underlying
                // stream; bytes still in the buffer would be lost.
                buffered.flush();
                file.finishWrite(out);
            } catch (IOException e) {
                // failWrite discards the partial file and keeps the previous one. The exception is
                // then rethrown so onHandleIntent can answer ERROR.
                file.failWrite(out);
                throw e;
            } catch (RuntimeException e) {
                // A RuntimeException from writeTo also discards the partial file before it
                // propagates.
                file.failWrite(out);
                throw e;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start came through startForegroundService, so each one goes to the foreground
        // before anything else.
        startForeground(NOTIFICATION_ID, createNotification(this, R.string.audio_cache_saving));
        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String sFileName = intent.getStringExtra(EXTRA_FILENAME);
        // A missing name becomes "", so every reply carries a non-null name.
        if (sFileName == null)
            sFileName = "";
        // The service registers the map under the name before asking for the save.
        AudioCacheMap map = AudioCacheService.getCache(sFileName);
        // With no map, nothing is written and any existing file is left as it was; the answer is
        // CANCELLED rather than ERROR.
        if (map == null) {
            reply(BROADCAST_CANCELLED, sFileName);
            return;
        }
        try {
            // Other threads may keep changing the map during the save; writeTo works from a
            // snapshot, so the file reflects one moment.
            writeCacheFile(this, sFileName, map);
            reply(BROADCAST_SAVED, sFileName);
        } catch (IOException e) {
            reply(BROADCAST_ERROR, sFileName);
        }
    }

    @Override
    public void onDestroy() {
        // The queue is empty: leave the foreground and take the notification away.
        stopForeground(true);
        super.onDestroy();
    }

    private void reply(String sAction, String sFileName) {
        // Sent through LocalBroadcastManager, so only receivers in this app's process see the
        // result.
        Intent intent = new Intent(sAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, sFileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
