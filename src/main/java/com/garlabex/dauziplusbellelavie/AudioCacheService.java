/*
 * Keeps a map of audio entries keyed by remote URI, has a downloader service fetch files that are
 * missing, and reports every step as a local broadcast. Maps are also kept in a static table keyed
 * by cache file name. Writing and reading those files is handed to saver, loader and updater
 * services, whose replies reach four inner receivers registered in onCreate. Each status change on
 * the current map stamps lastChangeTime, and hasChanged compares it with the start time of the
 * last completed save, so files are saved only when needed. activeJobs counts foreground
 * downloads: each finishing reply lowers it, and at zero the service saves if changed and leaves
 * the foreground.
 */
package com.garlabex.dauziplusbellelavie;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that downloads audio files and keeps track of them in cache maps
 * that are saved to and loaded from files.
 */
public class AudioCacheService extends Service implements CacheListener {

    /**
     * Notification for user awareness that files are being downloaded.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The system notification service.
     */
    private NotificationManager notificationManager;

    /**
     * Number of downloads started in the foreground that have not finished
     * yet.
     */
    private int activeJobs;

    /**
     * Local broadcasts sent by this service only included inside the app
     * process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Cache maps by file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Turns each deletion a cache map reports into a DELETED broadcast on success, or into an
     * ERROR broadcast with the formatted unable_to_delete_file text on failure. It is declared
     * above currentCache on purpose: field initializers run in order, so it is already set when
     * currentCache's initializer hands it to the new map.
     */
    private AudioCacheMap.DeleteListener mapListener
            = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String sUri, String sPath, boolean
                bSucceeded) {
            if (bSucceeded)
                broadcastDeleted(sUri, sPath);
            else
                broadcastErrorMessage(sUri,
                        getString(R.string.unable_to_delete_file,
                        sPath));
        }
    };

    /**
     * The local audio cache map in RAM.
     */
    private AudioCacheMap currentCache
            = new AudioCacheMap(getDefaultCacheSize(),
            mapListener);

    /**
     * Installed as statusCallback on whichever map becomes current (in onCreate, selectFile and
     * the merge load), so every status change the map reports reaches this code.
     */
    private CacheListener.StatusCallback serviceListener
            = new CacheListener.StatusCallback() {
        @Override
        public final void onStatusChanged(String sUri, CacheItem.Status status) {
            // Stamping the time here is what makes hasChanged true, so the next saveIfChanged, or
            // a SAVE_CACHE request with ONLY_IF_CHANGED, writes the file.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.garlabex.dauziplusbellelavie.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum name, a plain string, so a receiver can read it
            // without the enum class being parcelable.
            intent.putExtra("com.garlabex.dauziplusbellelavie.extra.STATUS", status.name());
            intent.putExtra("com.garlabex.dauziplusbellelavie.extra.FILE", sUri);
            broadcastManager.sendBroadcast(intent);
            // The optional second callback runs after the broadcast has gone out. While it is
            // null, only the broadcast is sent.
            if (listener != null)
                listener.onStatusChanged(sUri, status);
        }
    };

    private CacheListener.StatusCallback listener;

    /**
     * The name of the cache file currently selected.
     */
    private String currentFile = "";

    /**
     * The name of the cache file queued to load after the current file is
     * saved.
     */
    private String queuedFile = "";

    /**
     * Each receiver is created and registered in onCreate only while its field is null, and is
     * unregistered and set back to null in onDestroy, so one service instance never registers the
     * same receiver twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Time, in ms from the epoch, of the last change to the cache.
     */
    private long lastChangeTime;

    /**
     * Time, in ms from the epoch, at which the last completed save started.
     */
    private long lastSaveTime;

    /**
     * Time, in ms from the epoch, at which the save of savingFile started.
     */
    private long saveStartTime;

    /**
     * The name of the file we're currently saving.
     */
    private String savingFile;

    /**
     * The remote URIs currently being downloaded.
     */
    private Set<String> pendingFiles;

    /**
     * The name of the cache file currently loading.
     */
    private String loadingFile;

    /**
     * Size passed to new cache maps.
     */
    static int getDefaultCacheSize() {
        // Every map created in this class gets this same size: in the field initializer, in
        // onCreate and in selectFile.
        return 1024;
    }

    /**
     * Broadcast that the file was downloaded and cached successfully.
     *
     * @param sUri The URI requested for download. This is not necessarily the current
     *             address of the downloaded file.
     * @param sPath The path the file was downloaded to.
     */
    final void broadcastDownloaded(String sUri, String sPath) {
        // Sent from FileDownloaderReceiver when a download finishes, and from
        // AudioCacheUpdaterReceiver when the updater has recorded it. Uses the same extras as
        // ALREADY_IN_CACHE, so listeners can read both the same way.
        Intent intent = new Intent();
        intent.setAction("com.garlabex.dauziplusbellelavie.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlabex.dauziplusbellelavie.extra.FROM_URI", sUri);
        intent.putExtra("com.garlabex.dauziplusbellelavie.extra.TO_PATH", sPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Set the integer value of the item identified by sUri.
     *
     * @param sUri The Uri for which the value should be set.
     * @param nNewValue The new integer value to be set.
     */
    public final void setItemValue(final String sUri, final int nNewValue) {
        // currentCache is null once onDestroy has run, so calls made through a binding held past
        // that point do nothing instead of throwing.
        if (this.currentCache != null) {
            this.currentCache.setValue(sUri, nNewValue);
        }
    }

    /**
     * Set the item value and state together.
     *
     * @param sUri The URI of the cache entry.
     * @param nNewValue The new value to set.
     * @param newState The new state to set.
     */
    public final void setItemValueState(String sUri, int nNewValue,
                                    CacheItem.Status newState) {
        // Same null guard as setItemValue: after destruction the call is dropped.
        if (this.currentCache != null)
            this.currentCache.setValueAndStatus(sUri, nNewValue, newState);
    }

    /**
     * Set the item's state.
     *
     * @param sUri Unique identifier for the item with state to be set.
     * @param newState The new state of the item.
     */
    public final void setItemState(String sUri, CacheItem.Status newState) {
        // Same null guard as setItemValue: after destruction the call is dropped.
        if (this.currentCache != null) {
            this.currentCache.setStatus(sUri, newState);
        }
    }

    /**
     * Queue the downloading of a remote audio URL if not already cached.
     *
     * @param sUri The remote URI of the file to request for download.
     * @return True if the file was requested for download successfully.
     */
    public final boolean startDownload (String sUri) {
        // Never overwrites, never autoplays and sends no completion intent. The result is
        // download's result unchanged.
        return download(sUri, false, false, null);
    }

    /**
     * Queue the downloading of a remote audio URL.
     *
     * @param sUri The remote URI of the file to request for download.
     * @param overwrite True to overwrite the existing file.
     * @param autoplay True to notify via intent when the file has finished
     *                 downloading .
     * @param intent The intent to send when the download is complete. Can be null.
     * @return True if the file is already pending or cached, or if the
     * download request was successfully issued.
     */
    public final boolean download(String sUri, boolean overwrite,
                                  boolean autoplay, PendingIntent intent) {
        // The result stays false in three cases: there is no cache, the URI is null or empty, or a
        // download is needed while there is no network connection.
        boolean bRequested = false;

        // A URI already handed to the downloader returns true at once. This way repeated requests
        // neither start a second download nor raise activeJobs again.
        if (this.isPending(sUri)) {
            return true;
        }

        if (this.currentCache != null
                && sUri != null && sUri.length() > 0) {
            // A fetch is needed when overwrite is asked for, when the map does not mark the URI as
            // downloaded, or when the file at its recorded path no longer exists. Example: the
            // entry is marked downloaded but its file is gone, so the entry goes through this
            // branch and is downloaded again.
            if (overwrite || !this.currentCache.isDownloaded(sUri)
                    || !(new File(this.currentCache.getPath(sUri))).exists()) {
                // The connection check guards only this branch. When offline, nothing is queued,
                // the status is left as it was and false is returned, while the already-cached
                // branch below works without a network.
                if (NetworkUtils.isConnected()) {
                    // QUEUED is set before the request goes out because cancelDownload only acts
                    // on entries that are QUEUED or DOWNLOADING.
                    this.currentCache.setStatus(sUri,
                            CacheItem.Status.QUEUED);
                    File dir = new File(this.currentCache.getDirectory());
                    // mkdirs creates any missing parent folders. Its result is not checked, so a
                    // directory that already exists is fine.
                    dir.mkdirs();
                    // The new path is stored in the map before the intent is built, so the TO_PATH
                    // read back just below is this fresh path.
                    String sPath
                            = this.currentCache.createPath(sUri);
                    this.currentCache.setPath(sUri, sPath);

                    Intent downloadIntent = new Intent(this,
                            FileDownloader.class);
                    downloadIntent.putExtra("com.garlabex.dauziplusbellelavie.extra.FROM_URI", sUri);
                    // Get most recent output path.
                    downloadIntent.putExtra("com.garlabex.dauziplusbellelavie.extra.TO_PATH",
                            this.currentCache.getPath(sUri));
                    downloadIntent.putExtra("com.garlabex.dauziplusbellelavie.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.garlabex.dauziplusbellelavie.extra.AUTOPLAY", autoplay);
                    // The name of the cache file selected at request time travels with the
                    // download and comes back in the downloader's broadcasts.
                    // FileDownloaderReceiver compares it with currentFile to decide whether the
                    // reply belongs to the current map or must go to the updater.
                    downloadIntent.putExtra("com.garlabex.dauziplusbellelavie.extra.AUDIO_CACHE_FILENAME", currentFile);
                    downloadIntent.putExtra("com.garlabex.dauziplusbellelavie.extra.TIMESTAMP",
                            System.currentTimeMillis());
                    // Attached only when given. Every receiver that reads it back with
                    // getParcelableExtra checks it for null before sending it.
                    if (intent != null)
                        downloadIntent.putExtra("com.garlabex.dauziplusbellelavie.extra.AUTOPLAY_INTENT", intent);
                    downloadIntent.putExtra("com.garlabex.dauziplusbellelavie.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    // Responses of this type are not accepted as audio.
                    unacceptableMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra(
                            "com.garlabex.dauziplusbellelavie.extra.UNACCEPTABLE_MIME_TYPES",
                            unacceptableMimeTypes);
                    // Show the download notification with the service in the foreground.
                    this.startForegroundWith(getNotificationBuilder()
                            .setContentText("")
                            .build());
                    // Marking the URI pending after the request goes out makes later download
                    // calls return early, and tells the finishing receivers that this URI holds
                    // one of the activeJobs.
                    this.startService(downloadIntent);
                    addPending(sUri);
                    bRequested = true;
                }
            } else {
                // Reached when the entry is marked downloaded and its file exists. The status
                // becomes READY and ALREADY_IN_CACHE is broadcast, with no request to the
                // downloader and no change to activeJobs.
                String sPath = this.currentCache.getPath(sUri);
                File file = new File(sPath);
                if (file.exists()) {
                    this.currentCache.setStatus(sUri, CacheItem.Status.READY);
                    broadcastAlreadyCached(sUri, sPath);
                    bRequested = true;
                }
            }
        }
        return bRequested;
    }

    /**
     * Cancel downloading of the file specified by the remote URL.
     *
     * @param sUri The URI of the remote file to cancel downloading.
     */
    public final void cancelDownload(String sUri) {
        // Only entries that are QUEUED or DOWNLOADING lead to a CANCEL request, and any other
        // status is ignored. This method changes neither the pending set nor activeJobs; that
        // happens when a CANCELLED broadcast reaches FileDownloaderReceiver.
        if (this.currentCache != null
                && sUri != null && sUri.length() > 0) {
            CacheItem.Status status
                    = this.currentCache.getStatus(sUri);
            if (status == CacheItem.Status.QUEUED
                    || status == CacheItem.Status.DOWNLOADING) {
                // The Intent constructor takes the action, a null data URI, a context and the
                // target class, so the request goes straight to FileDownloader.
                Intent dlIntent
                        = new Intent("com.garlabex.dauziplusbellelavie.FileDownloader.action.CANCEL", null,
                        this.getApplicationContext(), FileDownloader.class);
                dlIntent.putExtra("com.garlabex.dauziplusbellelavie.extra.FROM_URI", sUri);
                dlIntent.putExtra("com.garlabex.dauziplusbellelavie.extra.TIMESTAMP", System.currentTimeMillis());
                // The current file name goes along so the downloader's CANCELLED reply can be
                // matched against currentFile.
                dlIntent.putExtra("com.garlabex.dauziplusbellelavie.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                this.startService(dlIntent);
            }
        }
    }

    /**
     * Name of the private SharedPreferences file that holds the "notfound_" plus file name flags
     * for cache files that were merged away, or reported missing during a merge load.
     */
    private static final String PREFS_NAME = "AudioCacheService";

    /**
     * Returns false for a null or empty name and for any name without a stored flag. loadAndMerge
     * uses it to skip files already merged or known to be missing.
     */
    private static boolean isNotFound(Context ctx, String sFileName) {
        boolean result = false;
        if (sFileName != null && sFileName.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + sFileName, false);
            }
        }
        return result;
    }

    /**
     * Sets the flag to true and writes it with apply, which updates the in-memory preferences at
     * once and writes to disk later. Nothing in this class ever clears the flag.
     */
    private static void markNotFound(Context ctx, String sFileName) {
        if (sFileName != null && sFileName.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + sFileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The set is created on first use, and the receivers set it back to null whenever it empties,
     * so every reader has to allow for null. As a set, it keeps one copy of each URI, so the extra
     * addPending from a DOWNLOADING broadcast after download() changes nothing.
     */
    private void addPending(String sFromUri) {
        if (this.pendingFiles == null) {
            this.pendingFiles = new ArraySet<>();
        }
        this.pendingFiles.add(sFromUri);
    }

    /**
     * Returns true whenever the device is online and the entry is marked downloaded, even before
     * the file has actually been deleted, and even when the path is empty. The real outcome
     * arrives later as a DELETED or ERROR broadcast. It returns false while offline, when the
     * entry is not downloaded, or when there is no cache.
     */
    public final boolean deleteCached(final String sUri) {
        boolean bSucceeded = false;
        if (this.currentCache != null
                && sUri != null && sUri.length() > 0) {
            if (NetworkUtils.isConnected()) {
                if (this.currentCache.isDownloaded(sUri)){
                    final String path = this.currentCache.getPath(sUri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // The deletion runs in FileDeleteTask, started with execute(path). Its
                            // callback then updates the map and broadcasts the result.
                            FileDeleteTask task = new FileDeleteTask(new
                                                                             FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onComplete(boolean bDeleted) {
                                    if (bDeleted) {
                                        // After a successful delete the entry is marked not
                                        // downloaded and its status becomes READY, so a later
                                        // download call fetches it again.
                                        currentCache.setDownloaded(sUri,
                                                false);
                                        currentCache.setStatus(sUri,
                                                CacheItem.Status.READY);
                                        broadcastDeleted(sUri, path);
                                    } else {
                                        broadcastErrorMessage(sUri,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            // The file is already gone, so only the entry is reset and no
                            // broadcast is sent.
                            this.currentCache.setDownloaded(sUri, false);
                            this.currentCache.setStatus(sUri, CacheItem.Status.READY);
                        }
                    }
                    bSucceeded = true;
                }
            }
        }
        return bSucceeded;
    }

    /**
     * Returns CacheItem.empty() rather than null after destruction, so callers need no null check.
     */
    public final CacheItem getCacheItem(String sUri) {
        if (this.currentCache != null)
            return this.currentCache.getItem(sUri);
        return CacheItem.empty();
    }

    public final boolean hasEntry(String sUri) {
        if (this.currentCache != null) {
            return this.currentCache.contains(sUri);
        }
        return false;
    }

    public final void setItemFlag(String sUri, boolean bSet) {
        if (this.currentCache != null)
            this.currentCache.setDownloaded(sUri, bSet);
    }

    /**
     * Null and empty names are ignored, and so is the name already loading, so repeated requests
     * while a load runs are dropped. loadingFile is set before the loader starts and is cleared by
     * the loader receiver when the load ends (LOADED for the current file, CANCELLED,
     * FILE_NOT_FOUND or ERROR). A queued request for the same name is cleared, since the name is
     * being loaded now.
     */
    final void loadFile(String sFileName) {
        if (sFileName != null && sFileName.length() > 0
                && !sFileName.equals(this.loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.garlabex.dauziplusbellelavie.extra.FILENAME", sFileName);
            this.loadingFile = sFileName;
            startService(intent);
            if (sFileName.equals(this.queuedFile))
                this.queuedFile = "";
        }
    }

    public final boolean isDownloaded(String sUri) {
        if (this.currentCache != null)
            return this.currentCache.isDownloaded(sUri);
        return false;
    }

    /**
     * Given a URI for the key, return the device local path of the audio file.
     *
     * @param sUri The URI from which the file is currently downloaded.
     * @return The file system path of the file specified by the URI, or an
     * empty string if there is no cache.
     */
    public final String getFilePath(String sUri) {
        // Returns the empty string, never null, when no cache exists.
        if (this.currentCache != null)
            return this.currentCache.getPath(sUri);
        return "";
    }

    /**
     * Behaves like getFilePath, with the map's temporary path instead of the final one.
     */
    public final String getTempPath(String sUri) {
        if (this.currentCache != null)
            return this.currentCache.getTempPath(sUri);
        return "";
    }

    /**
     * Returns the empty string when no cache exists.
     */
    public final String getCacheDirectory() {
        if (this.currentCache != null)
            return this.currentCache.getDirectory();
        return "";
    }

    /**
     * Sent when a requested file is already on disk. It carries the same FROM_URI and TO_PATH
     * extras as DOWNLOADED.
     */
    private void broadcastAlreadyCached(String sUri, String sPath) {
        Intent intent = new Intent();
        intent.setAction("com.garlabex.dauziplusbellelavie.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlabex.dauziplusbellelavie.extra.FROM_URI", sUri);
        intent.putExtra("com.garlabex.dauziplusbellelavie.extra.TO_PATH", sPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used when a save or load is cancelled. It carries only the cache file name.
     */
    final void broadcastCancelled(String sFileName) {
        Intent intent = new Intent();
        intent.setAction("com.garlabex.dauziplusbellelavie.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlabex.dauziplusbellelavie.extra.FILENAME", sFileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String sUri, String sPath) {
        Intent intent = new Intent();
        intent.setAction("com.garlabex.dauziplusbellelavie.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlabex.dauziplusbellelavie.extra.FROM_URI", sUri);
        intent.putExtra("com.garlabex.dauziplusbellelavie.extra.TO_PATH", sPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error that carries an empty FILE and no message. It is used for failed saves,
     * failed or missing loads, and download errors that come without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.garlabex.dauziplusbellelavie.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlabex.dauziplusbellelavie.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Despite the parameter name, the deletion callers pass a URI here, which goes out as the FILE
     * extra.
     */
    final void broadcastErrorMessage(String sFileName, String sErrorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.garlabex.dauziplusbellelavie.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlabex.dauziplusbellelavie.extra.ERROR_MESSAGE", sErrorMessage);
        intent.putExtra("com.garlabex.dauziplusbellelavie.extra.FILE", sFileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String sFileName) {
        Intent intent = new Intent();
        intent.setAction("com.garlabex.dauziplusbellelavie.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garlabex.dauziplusbellelavie.extra.FILENAME", sFileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder that wraps this instance, so bound clients call the
        // public methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Has to be set before anything can broadcast: the status callback, the broadcast helpers
        // and receiver registration below all use it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Make sure the notification channel exists
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one used in getNotificationBuilder. The channel has
            // low importance and is hidden on the lock screen, with no badge, lights or vibration.
            // Creating a channel that already exists is allowed, so running this on every onCreate
            // is fine.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has usually built a map already. It is replaced only when it is
        // null or is the shared AudioCacheMap.EMPTY instance.
        if (this.currentCache == null
                || this.currentCache == AudioCacheMap.EMPTY) {
            this.currentCache
                    = new AudioCacheMap(getDefaultCacheSize(),
                    this.mapListener);
        }
        // Link the current cache in memory to this service
        this.currentCache.statusCallback = this.serviceListener;
        // Listens for the downloader's five broadcasts. FileDownloaderReceiver turns them into
        // status changes, AudioCache broadcasts and activeJobs bookkeeping.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garlabex.dauziplusbellelavie.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garlabex.dauziplusbellelavie.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garlabex.dauziplusbellelavie.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.garlabex.dauziplusbellelavie.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garlabex.dauziplusbellelavie.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null)
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garlabex.dauziplusbellelavie.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garlabex.dauziplusbellelavie.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garlabex.dauziplusbellelavie.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                // Resetting savingFile on registration means no save counts as running, so the
                // first startSave for any name is not skipped.
                this.savingFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garlabex.dauziplusbellelavie.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garlabex.dauziplusbellelavie.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.garlabex.dauziplusbellelavie.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garlabex.dauziplusbellelavie.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                // Likewise, no load counts as running, so loadFile accepts any name at first.
                this.loadingFile = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garlabex.dauziplusbellelavie.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.garlabex.dauziplusbellelavie.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.garlabex.dauziplusbellelavie.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null)
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first. Replies to the save started below therefore no longer reach
        // this instance.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Runs after savingFile was reset above, so startSave cannot skip this save for matching
        // an earlier name. startSave also registers the map in the static cacheMaps, where it
        // stays after this instance is gone.
        this.saveIfChanged();

        // The map can still be reached through cacheMaps, so its callbacks are removed, which
        // keeps it from calling into a destroyed service.
        if (this.currentCache != null) {
            this.currentCache.statusCallback = null;
            this.currentCache.deleteListener = null;
        }

        // Finally destroy the cache
        this.currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Only calls the superclass; no cache data is dropped on low memory.
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //  The service is starting, due to a call to startService()
        String sAction = intent.getAction();
        // Dispatches on the action string. START and SET_ITEM do nothing, unknown actions fall
        // through, and every path returns START_NOT_STICKY.
        if (sAction.equals("com.garlabex.dauziplusbellelavie.AudioCache.action.START")) {
            // Nothing more to do when only starting.
        }
        else if (sAction.equals("com.garlabex.dauziplusbellelavie.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentFile. If both are empty, startSave
            // drops the request.
            String sFileName = intent.getStringExtra("com.garlabex.dauziplusbellelavie.extra.FILENAME");
            if ((sFileName == null || sFileName.length() == 0)
                    && this.currentFile != null && this.currentFile.length() > 0)
                sFileName = this.currentFile;
            // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only when
            // hasChanged is true. Example: lastChangeTime 500 and lastSaveTime 500 give no save.
            if (!intent.getBooleanExtra("com.garlabex.dauziplusbellelavie.extra.ONLY_IF_CHANGED", false)
                    || this.hasChanged())
                queueSave(sFileName);
        } else if (sAction.equals("com.garlabex.dauziplusbellelavie.AudioCache.action.LOAD_CACHE")) {
            // Falls back to currentFile the same way as SAVE_CACHE. loadFile then ignores an empty
            // name, or a name already loading.
            String sFileName = intent.getStringExtra("com.garlabex.dauziplusbellelavie.extra.FILENAME");
            if ((sFileName == null || sFileName.length() == 0)
                    && this.currentFile != null && this.currentFile.length() > 0)
                sFileName = this.currentFile;
            loadFile(sFileName);
        } else if (sAction.equals("com.garlabex.dauziplusbellelavie.AudioCache.action.SET_ITEM")) {
            // Setting an item by intent has no effect.
        }
        else if (sAction.equals("com.garlabex.dauziplusbellelavie.AudioCache.action.DOWNLOAD")) {
            // The extras map one to one onto download's parameters, and its result is ignored
            // here.
            String sUri = intent.getStringExtra("com.garlabex.dauziplusbellelavie.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.garlabex.dauziplusbellelavie.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.garlabex.dauziplusbellelavie.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra(
                    "com.garlabex.dauziplusbellelavie.extra.AUTOPLAY_INTENT");
            this.download(sUri, overwrite, autoplay, playIntent);
        } else if (sAction.equals("com.garlabex.dauziplusbellelavie.AudioCache.action.DELETE")) {
            String sUri = intent.getStringExtra("com.garlabex.dauziplusbellelavie.extra.FROM_URI");
            // Runs the same checks as the bound deleteCached call. Its result is dropped.
            this.deleteCached(sUri);
        }
        // The system does not restart the service with this intent if it kills the process.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        // Only calls the superclass; removing the task does not save or stop anything here.
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

    /**
     * Saves under currentFile only when a change happened after the last completed save started.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            queueSave(this.currentFile);
        }
    }

    /**
     * Select a matching cache by the specified filename. If the filename
     * was not found, creates a new, blank cache and requests loading it.
     *
     * @param sFileName The filename of a cache to select.
     */
    private void selectFile(String sFileName, boolean keepExisting) {
        // A name not yet in cacheMaps gets a new map that is registered right away, so getCache
        // finds it; with keepExisting, the entries in memory are merged into it. The LOADED
        // broadcast for that name later selects it again with keepExisting true.
        AudioCacheMap newCache = getCache(sFileName);
        if (newCache == null) {
            // Create a new cache since the file was not found.
            newCache = new AudioCacheMap(getDefaultCacheSize(),
                    this.mapListener);
            // Set the listener so changes are broadcast.
            newCache.statusCallback = this.serviceListener;
            // With keepExisting, the entries held in memory are carried into the new blank map
            // before it is registered and loaded.
            if (keepExisting)
                newCache.merge(this.currentCache);
            // Register the new cache map.
            putCache(sFileName, newCache);
            // Request loading the cache file.
            loadFile(sFileName);
        } else {
            // A map taken from cacheMaps may have lost its callbacks in onDestroy, so both are
            // attached again before it becomes current.
            newCache.deleteListener = this.mapListener;
            newCache.statusCallback = this.serviceListener;
            // Merge the previous cache into the selected one.
            if (keepExisting
                    && this.currentCache != null
                    && newCache != this.currentCache) {
                // The map compared against itself is skipped, so selecting the current map again
                // does not merge it into itself.
                newCache.merge(this.currentCache);
            }
        }
        // The current cache gets switched regardless, since this new cache
        // will be used in any case.
        this.currentCache = newCache;
        // Later downloads, saves and loader replies all match against this name.
        this.currentFile = sFileName;
    }

    /**
     * Ignores an empty name and the name already current. For the first name (currentFile empty),
     * the in-memory entries are merged into the selected map. Otherwise the current map is saved
     * under its old name first, then the new one is selected without merging. Example: currentFile
     * "a" and name "b" give saveCurrent for "a", then selectFile("b", false). After destruction
     * (cache null) it goes straight to selectFile with no save.
     */
    public final void setCurrentFile(String sFileName) {
        if (sFileName.length() > 0) {
            if (this.currentCache != null) {
                // No change.
                if (sFileName.equals(this.currentFile)) {
                    return;
                } else if (this.currentFile == null
                        || this.currentFile.length() <= 0) {
                    // Keep the existing cache when selecting the first file name.
                    selectFile(sFileName, true);
                    return;
                }
                saveCurrent();
            }
            selectFile(sFileName, false);
        }
    }

    /**
     * startSave also registers the map, but does nothing when this name is already being saved.
     * This line keeps the map findable through getCache even in that case.
     */
    private void saveCurrent() {
        // Putting the cache with the current filename allows the reloading of
        // the cache later.
        putCache(this.currentFile, this.currentCache);
        this.queueSave(this.currentFile);
    }

    /**
     * Both times start at 0, so a fresh service reports no change. Example: lastChangeTime 1000
     * and lastSaveTime 900 gives true. Equal times count as unchanged. lastSaveTime is the time the
     * save started, taken over when its SAVED broadcast arrives.
     */
    private boolean hasChanged() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Put the given cache map in the list of cache maps for sFileName, replacing
     * any existing map under the same key name.
     *
     * @param sFileName The name of the cache map to put or replace.
     * @param map The map to add to the list, or null to remove an existing
     *            map.
     */
    public static void putCache(String sFileName, AudioCacheMap map) {
        // Null or empty names are ignored, and a null map removes the entry. ConcurrentHashMap
        // rejects null keys and values, which these checks rule out. The table is static, so it
        // outlives each service instance.
        if (sFileName != null && sFileName.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(sFileName, map);
                } else {
                    cacheMaps.remove(sFileName);
                }
            }
        }
    }

    /**
     * Get the cache map for the given sFileName from the list of cache maps.
     *
     * @param sFileName The name of the cache map to get, or null to fail.
     * @return The map associated with sFileName, or null if there was no entry
     *          found.
     */
    public static AudioCacheMap getCache(String sFileName) {
        // Returns null for a null or empty name, when the table has not been created, or when no
        // map is stored under the name.
        if (sFileName != null && sFileName.length() > 0
                && cacheMaps != null) {
            return cacheMaps.get(sFileName);
        }
        return null;
    }

    /**
     * Requests nothing for an empty name, for a name flagged as not found, or for the current
     * file. The loader is asked to load in MERGE_AND_DELETE mode. loadingFile is not set, so these
     * loads never block or match loadFile. The LOADED reply is handled in the merge branch of
     * AudioCacheLoaderReceiver, which looks the map up with getCache under this name.
     */
    public final void loadAndMerge(String sOtherCacheFileName) {
        // Make a special request to load an old cache.
        if (sOtherCacheFileName.length() > 0
                && !AudioCacheService.isNotFound(this,
                sOtherCacheFileName)
                && !sOtherCacheFileName.equals(this.currentFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.garlabex.dauziplusbellelavie.extra.FILENAME", sOtherCacheFileName);
            intent.putExtra("com.garlabex.dauziplusbellelavie.extra.MERGE_AND_DELETE", true);
            this.startService(intent);
        }
    }

    /**
     * Always saves the current map, under whatever name is given.
     */
    private void queueSave(String sFileName) {
        this.startSave(sFileName, this.currentCache);
    }

    /**
     * Does nothing when the name, or the map, is missing, or when the name matches savingFile.
     * Example: while "a" is being saved, a save of "a" is dropped rather than queued; a save of
     * "b" starts and replaces savingFile, so the later replies for "a" are ignored by
     * AudioCacheSaverReceiver.
     */
    private void startSave(String sFileName, AudioCacheMap cache) {
        if (sFileName != null && sFileName.length() > 0
                && cache != null && !sFileName.equals(this.savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // Register the map under the file name before saving.
            putCache(sFileName, cache);
            intent.putExtra("com.garlabex.dauziplusbellelavie.extra.FILENAME", sFileName);
            this.savingFile = sFileName;
            // The start time, not the finish time, becomes lastSaveTime when SAVED arrives, so a
            // change made during the write still counts as unsaved.
            this.saveStartTime = System.currentTimeMillis();
            // On newer platforms a service started this way must call startForeground soon after
            // it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * The builder is made once and shared. Each PROGRESS broadcast changes it in place, so values
     * set there stay until overwritten: download() resets the content text, but not the progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Every call raises activeJobs, and all calls share one notification id, so concurrent
     * downloads show a single notification, which PROGRESS updates replace.
     */
    private void startForegroundWith(Notification notification) {
        ++activeJobs;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Acts only on replies whose FILENAME equals savingFile, so replies for a save that was
     * replaced are ignored. Each of the three outcomes clears savingFile and then starts any
     * queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.garlabex.dauziplusbellelavie.AudioCacheSaver.broadcast.SAVED".equals(action)){
                String sFileName =
                        intent.getStringExtra("com.garlabex.dauziplusbellelavie.extra.FILENAME");
                // Example: a save starts at 1000, a change happens at 1500 and SAVED arrives at
                // 2000. lastSaveTime becomes 1000, which is below 1500, so hasChanged stays true.
                if (sFileName != null && sFileName.equals(savingFile)) {
                    // A change made while the file was being written still counts as unsaved.
                    lastSaveTime = saveStartTime;
                    // Tell everyone this file was saved.
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.garlabex.dauziplusbellelavie.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.garlabex.dauziplusbellelavie.extra.FILENAME", sFileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Cleared after the broadcast, so a new save of the same name can start from a
                    // listener or from the queued load below.
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // The queued load starts only once no save is in progress. The name is
                        // cleared afterwards, in case loadFile skipped it.
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.garlabex.dauziplusbellelavie.AudioCacheSaver.broadcast.CANCELLED"
                    .equals(action)) {
                String sFileName =
                        intent.getStringExtra("com.garlabex.dauziplusbellelavie.extra.FILENAME");
                if (sFileName != null && sFileName.equals(savingFile)) {
                    // Tell everyone this file was cancelled.
                    broadcastCancelled(sFileName);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.garlabex.dauziplusbellelavie.AudioCacheSaver.broadcast.ERROR"
                    .equals(action)) {
                String sFileName =
                        intent.getStringExtra("com.garlabex.dauziplusbellelavie.extra.FILENAME");
                if (sFileName != null && sFileName.equals(savingFile)) {
                    // Tell everyone saving this file failed.
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }

        }
    }

    /**
     * Handles two kinds of load. A MERGE_AND_DELETE load (from loadAndMerge) takes the other
     * file's map, merges the current entries into it, makes it current under currentFile, then
     * deletes the other file and forgets its name. A plain LOADED is applied only when it is for
     * currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.garlabex.dauziplusbellelavie.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String sFileName =
                        intent.getStringExtra("com.garlabex.dauziplusbellelavie.extra.FILENAME");
                if (sFileName != null && sFileName.length() > 0) {
                    if (intent.getBooleanExtra("com.garlabex.dauziplusbellelavie.extra.MERGE_AND_DELETE",false)) {
                        boolean bMerged = false;
                        if (sFileName != null && sFileName.length() > 0
                                && !sFileName.equals(currentFile)) {
                            // If no map is stored under the loaded name, nothing changes and no
                            // LOADED broadcast is sent.
                            AudioCacheMap otherMap = AudioCacheService.getCache(sFileName);
                            if (otherMap != null) {
                                // The loaded map gets both callbacks before it becomes current, so
                                // deletions and status changes are reported from then on.
                                otherMap.deleteListener = mapListener;
                                otherMap.statusCallback = serviceListener;
                                if (currentCache != null
                                        && otherMap != currentCache) {
                                    // Merge the existing cache entries into the loaded map.
                                    otherMap.merge(currentCache);
                                }
                                // Set the current cache to the new cache, replacing
                                // the old cache.
                                currentCache = otherMap;
                                // The merged map is registered under the current file name, which
                                // does not change, so the next save writes the merged entries into
                                // the current file.
                                AudioCacheService.putCache(currentFile, currentCache);
                                // Delete the old cache file, now that it is merged.

                                File f = getFileStreamPath(sFileName);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the cache files are stored.
                                final String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    // Asynch delete any old cache file.
                                    FileDeleteTask task = new FileDeleteTask(new
                                            FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean bDeleted) {
                                        }
                                    });
                                    // The delete runs in the background, and its outcome is
                                    // ignored by the empty callback.
                                    task.execute(path);
                                }
                                // The flag makes loadAndMerge skip this name from now on, even if
                                // the delete above failed.
                                markNotFound(AudioCacheService.this, sFileName);
                                // Removing the entry means getCache no longer returns the
                                // merged-away map under its old name.
                                if (sFileName != null && sFileName.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(sFileName);
                                bMerged = true;
                            }
                        }
                        if (bMerged) {
                            // A merge counts as a change, so the next saveIfChanged writes the
                            // merged data.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(sFileName);
                        }
                    } else if (sFileName.equals(currentFile)) {
                        // selectFile finds the loaded map through getCache and merges the
                        // in-memory entries into it. loadingFile is cleared only afterwards: if
                        // selectFile finds no map, the loadFile call it makes sees the same name
                        // still loading and is dropped, which keeps it from loading the file in a
                        // loop.
                        selectFile(sFileName, true);
                        if (sFileName.equals(queuedFile))
                            queuedFile = "";
                        // Marking a change makes sure the merged entries are written back on the
                        // next saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(sFileName);
                        loadingFile = "";
                    }
                }
            } else if ("com.garlabex.dauziplusbellelavie.AudioCacheLoader.broadcast.CANCELLED"
                    .equals(action)) {
                String sFileName =
                        intent.getStringExtra("com.garlabex.dauziplusbellelavie.extra.FILENAME");
                // Only the load in progress can be cancelled, and a queued file is not loaded
                // afterwards.
                if (sFileName != null && sFileName.equals(loadingFile)) {
                    broadcastCancelled(sFileName);
                    loadingFile = "";
                    // Do not try to load the next file.
                }
            } else if ("com.garlabex.dauziplusbellelavie.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                    .equals(action)) {
                String sFileName =
                        intent.getStringExtra("com.garlabex.dauziplusbellelavie.extra.FILENAME");
                // In merge mode only the flag is set, so loadAndMerge stops asking for this file.
                // loadingFile is left alone, because merge loads never set it.
                if (intent.getBooleanExtra("com.garlabex.dauziplusbellelavie.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, sFileName);
                } else {
                    // In plain mode a missing file for the running load becomes a generic ERROR
                    // broadcast and ends the load.
                    if (sFileName != null && sFileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                        // Do not try to load the next file.
                    }
                }
            } else if ("com.garlabex.dauziplusbellelavie.AudioCacheLoader.broadcast.ERROR"
                    .equals(action)) {
                String sFileName =
                        intent.getStringExtra("com.garlabex.dauziplusbellelavie.extra.FILENAME");
                // Errors from merge loads are ignored. Only the running plain load reports an
                // error and is ended.
                if (!intent.getBooleanExtra("com.garlabex.dauziplusbellelavie.extra.MERGE_AND_DELETE",false)) {
                    if (sFileName != null && sFileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Applies the downloader's broadcasts to the current map when the reply names the current
     * cache file, or when the URI has an entry in the current map. Downloads requested under
     * another cache file are also passed to the updater when they finish, so that file records
     * them.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Was this the original cache that requested the download?
            boolean bCurrent = false;
            // The cache file name sent with the request comes back here. bCurrent is true only
            // when it still equals currentFile.
            String sFileName
                    = intent.getStringExtra("com.garlabex.dauziplusbellelavie.extra.AUDIO_CACHE_FILENAME");
            if (sFileName != null && sFileName.equals(currentFile))
                bCurrent = true;
            if ("com.garlabex.dauziplusbellelavie.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String sUri = intent.getStringExtra("com.garlabex.dauziplusbellelavie.extra.FROM_URI");
                if (sUri != null && sUri.length() > 0) {
                    // Events for a URI that came from another cache file and has no entry in the
                    // current map are ignored by this branch.
                    if (bCurrent || currentCache.contains(sUri)) {
                        String sPath = intent.getStringExtra("com.garlabex.dauziplusbellelavie.extra.TO_PATH");
                        currentCache.setStatus(sUri,
                                CacheItem.Status.DOWNLOADING);
                        // Records the URI as pending even when it was requested another way. The
                        // set ignores a URI already added by download().
                        addPending(sUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.garlabex.dauziplusbellelavie.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.garlabex.dauziplusbellelavie.extra.FROM_URI", sUri);
                        downloadingIntent.putExtra("com.garlabex.dauziplusbellelavie.extra.TO_PATH", sPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // This is a new if, not an else if: DOWNLOADING is handled above, and the chain below
            // covers DOWNLOADED, PROGRESS, CANCELLED and ERROR.
            if ("com.garlabex.dauziplusbellelavie.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String sUri = intent.getStringExtra("com.garlabex.dauziplusbellelavie.extra.FROM_URI");
                if (sUri != null && sUri.length() > 0) {
                    if (bCurrent || currentCache.contains(sUri)) {
                        String sPath = intent.getStringExtra("com.garlabex.dauziplusbellelavie.extra.TO_PATH");
                        // Both the flag and the status are set, so isDownloaded and download's
                        // cached branch see the file.
                        currentCache.setDownloaded(sUri, true);
                        currentCache.setStatus(sUri, CacheItem.Status.DOWNLOADED);
                        // The autoplay intent is sent only when asked for and present. If it has
                        // been cancelled, nothing plays and processing goes on.
                        if (intent.getBooleanExtra("com.garlabex.dauziplusbellelavie.extra.AUTOPLAY", false)) {
                            PendingIntent playIntent
                                    = intent.getParcelableExtra(
                                            "com.garlabex.dauziplusbellelavie.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) { }
                            }
                        }
                        // Worked out before the URI leaves the pending set, because isPending is
                        // false after the removal.
                        boolean bFinishJob = bCurrent || isPending(sUri);
                        if (pendingFiles != null) {
                            pendingFiles.remove(sUri);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(sUri, sPath);
                        // Example: two downloads give activeJobs 2. The first DOWNLOADED lowers it
                        // to 1 and the notification stays. The second lowers it to 0, which saves
                        // if changed and removes the foreground notification. The count is clamped
                        // so it never stays below 0.
                        if (bFinishJob) {
                            --activeJobs;
                            if (activeJobs <= 0) {
                                activeJobs = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a download requested under another cache file, the updater is asked to
                    // mark it downloaded in that file. This can run along with the branch above
                    // when the URI also has an entry in the current map.
                    if (!bCurrent) {
                        // Let the updater mark the download in the cache file that requested it.
                        String sPath = intent.getStringExtra("com.garlabex.dauziplusbellelavie.extra.TO_PATH");
                        if (sFileName != null && sFileName.length() > 0
                                && sUri != null && sUri.length() > 0
                                && sPath != null && sPath.length() > 0) {
                                Intent updateIntent
                                        = new Intent("com.garlabex.dauziplusbellelavie.AudioCacheUpdater.action.SET_DOWNLOADED",
                                        null, AudioCacheService.this
                                        .getApplicationContext(), AudioCacheUpdater.class);
                                if (intent != null) {
                                    // All the downloader's extras are copied over, so AUTOPLAY and
                                    // the autoplay intent travel with it. The three puts below
                                    // then set the file name, KEY and PATH that the updater reads.
                                    updateIntent.putExtras(intent.getExtras());
                                }
                                updateIntent.putExtra("com.garlabex.dauziplusbellelavie.extra.AUDIO_CACHE_FILENAME",
                                        sFileName);
                                updateIntent.putExtra("com.garlabex.dauziplusbellelavie.extra.KEY", sUri);
                                updateIntent.putExtra("com.garlabex.dauziplusbellelavie.extra.PATH", sPath);
                                // Started as a foreground service, so the updater must call
                                // startForeground soon after it starts.
                                ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.garlabex.dauziplusbellelavie.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String sUri = intent.getStringExtra("com.garlabex.dauziplusbellelavie.extra.FROM_URI");
                if (sUri != null && sUri.length() > 0) {
                    if (bCurrent || currentCache.contains(sUri)) {
                        // Byte counts default to 0 when they are missing.
                        long progressBytes = intent.getLongExtra("com.garlabex.dauziplusbellelavie.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.garlabex.dauziplusbellelavie.extra.TOTAL_BYTES", 0);
                        String sPath = intent.getStringExtra("com.garlabex.dauziplusbellelavie.extra.TO_PATH");
                        // Shows only the part after the last '/', or after the last '\\' if there
                        // is no slash. Example: "a/b/c.mp3" gives "c.mp3", and "c.mp3" stays as it
                        // is. A null path gives an empty text.
                        String sFile = "";
                        if (sPath != null) {
                            sFile = sPath;
                            int lastSlash = sFile.lastIndexOf('/');
                            if (lastSlash < 0)
                                lastSlash = sFile.lastIndexOf('\\');
                            if (lastSlash >= 0)
                                sFile = sFile.substring(lastSlash+1);
                        }
                        // Update the notification with the file name and progress.
                        Notification notification = getNotificationBuilder()
                                .setContentText(sFile)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the id given to startForeground, so this replaces the foreground
                        // notification. A total of 0 with a progress of 0 shows no progress bar.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.garlabex.dauziplusbellelavie.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String sUri = intent.getStringExtra("com.garlabex.dauziplusbellelavie.extra.FROM_URI");
                if (sUri != null && sUri.length() > 0) {
                    // The entry is marked CANCELLED. Only a download from the current file, or one
                    // still pending, gives back its activeJobs slot.
                    if (bCurrent || currentCache.contains(sUri)) {
                        currentCache.setStatus(sUri,
                                CacheItem.Status.CANCELLED);
                        if (bCurrent || isPending(sUri)) {
                            if (pendingFiles != null) {
                                pendingFiles.remove(sUri);
                                if (pendingFiles.isEmpty())
                                    pendingFiles = null;
                            }
                            --activeJobs;
                            if (activeJobs <= 0) {
                                activeJobs = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.garlabex.dauziplusbellelavie.FileDownloader.broadcast.ERROR".equals(action)) {
                String sUri = intent.getStringExtra("com.garlabex.dauziplusbellelavie.extra.FROM_URI");
                if (sUri != null && sUri.length() > 0) {
                    // The entry is marked ERROR. A message from the downloader goes out with the
                    // URI as FILE, and otherwise the generic ERROR broadcast is sent.
                    if (bCurrent || currentCache.contains(sUri)) {
                        currentCache.setStatus(sUri,
                                CacheItem.Status.ERROR);
                        String sErrorMessage = intent.getStringExtra("com.garlabex.dauziplusbellelavie.extra.ERROR_MESSAGE");
                        if (sErrorMessage != null && sErrorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.garlabex.dauziplusbellelavie.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.garlabex.dauziplusbellelavie.extra.ERROR_MESSAGE", sErrorMessage);
                            errorIntent.putExtra("com.garlabex.dauziplusbellelavie.extra.FILE", sUri);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else
                            broadcastError();
                        // Ends the job the same way as CANCELLED: remove the URI from the pending
                        // set, lower activeJobs, and at zero save if changed and leave the
                        // foreground.
                        if (bCurrent || isPending(sUri)) {
                            if (pendingFiles != null) {
                                pendingFiles.remove(sUri);
                                if (pendingFiles.isEmpty())
                                    pendingFiles = null;
                            }
                            --activeJobs;
                            if (activeJobs <= 0) {
                                activeJobs = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Checks the pending files list.
     * @param sFromUri The URI of an audio file recently requested for download.
     * @return True if the specified URI was pending.
     */
    final boolean isPending(final String sFromUri) {
        // False for a null URI, and whenever no URI is pending (set is null).
        return this.pendingFiles != null && sFromUri != null
                && this.pendingFiles.contains(sFromUri);
    }

    /**
     * Handles the updater's replies, keyed by KEY, after it has recorded a download in a cache
     * file that was not current.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.garlabex.dauziplusbellelavie.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String sUri
                        = intent.getStringExtra("com.garlabex.dauziplusbellelavie.extra.KEY");
                if (sUri != null && sUri.length() > 0) {
                    String sPath
                            = intent.getStringExtra("com.garlabex.dauziplusbellelavie.extra.PATH");
                    // Reads the AUTOPLAY extras from the updater's reply. For a non-current cache
                    // file this is the point where the autoplay intent is sent.
                    if (intent.getBooleanExtra("com.garlabex.dauziplusbellelavie.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent
                                = intent.getParcelableExtra(
                                        "com.garlabex.dauziplusbellelavie.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) { }
                        }
                    }
                    // A URI still pending holds an activeJobs slot, which is given back here along
                    // with the DOWNLOADED broadcast. Otherwise only the broadcast is sent.
                    if (isPending(sUri)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(sUri);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(sUri, sPath);
                        --activeJobs;
                        if (activeJobs <= 0) {
                            activeJobs = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(sUri, sPath);
                    }
                }
            }
            else if ("com.garlabex.dauziplusbellelavie.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String sUri
                        = intent.getStringExtra("com.garlabex.dauziplusbellelavie.extra.KEY");
                // Only a pending URI gives back its slot. No broadcast is sent for a cancelled
                // update.
                if (sUri != null && sUri.length() > 0 && isPending(sUri)) {
                    if (pendingFiles != null) {
                        pendingFiles.remove(sUri);
                        if (pendingFiles.isEmpty()) {
                            pendingFiles = null;
                        }
                    }
                    --activeJobs;
                    if (activeJobs <= 0) {
                        activeJobs = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.garlabex.dauziplusbellelavie.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String sUri
                        = intent.getStringExtra("com.garlabex.dauziplusbellelavie.extra.KEY");
                // Handled like CANCELLED: the slot is released for a pending URI, with no
                // broadcast.
                if (sUri != null && sUri.length() > 0 && isPending(sUri)) {
                    if (pendingFiles != null) {
                        pendingFiles.remove(sUri);
                        if (pendingFiles.isEmpty()) {
                            pendingFiles = null;
                        }
                    }
                    --activeJobs;
                    if (activeJobs <= 0) {
                        activeJobs = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

        }
    }
}
