/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, one intent at a
 * time. Each outcome is reported through a LocalBroadcastManager broadcast and recorded as a
 * PlaylistStatus in SharedPreferences, so other components can check progress through the static
 * helpers without binding to the service. The static currentPlaylist is shared across intents: a
 * successful load sets it, an expand reads and replaces it, and a save writes it out, so an expand
 * needs a prior load or setCurrentPlaylist. Cancellation arrives through onStartCommand on the
 * main thread, which sets flags that onHandleIntent checks after its work.
 */
package com.garlabex.dauziplusbellelavie;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio624538_PlaylistManager extends IntentService {

	/**
	 * onHandleIntent dispatches on these action strings, and onStartCommand also checks
	 * ACTION_CANCEL.
	 */
	private static final String ACTION_EXPAND = "com.garlabex.dauziplusbellelavie.Audio624538.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.garlabex.dauziplusbellelavie.Audio624538.PlaylistManager.action.SAVE";
	private static final String ACTION_LOAD = "com.garlabex.dauziplusbellelavie.Audio624538.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.garlabex.dauziplusbellelavie.Audio624538.PlaylistManager.action.CANCEL";

    /**
     * setStatus persists the status name under this key, and readStatus reads it back from the
     * same preferences file.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * These are sent only through LocalBroadcastManager, so receivers must register with the local
     * manager to get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.garlabex.dauziplusbellelavie.Audio624538.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.garlabex.dauziplusbellelavie.Audio624538.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.garlabex.dauziplusbellelavie.Audio624538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.garlabex.dauziplusbellelavie.Audio624538.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.garlabex.dauziplusbellelavie.Audio624538.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so getActionPrefix does not
     * match them.
     */
    private static final String EXTRA_FILENAME = "com.garlabex.dauziplusbellelavie.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.garlabex.dauziplusbellelavie.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.garlabex.dauziplusbellelavie.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garlabex.dauziplusbellelavie.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garlabex.dauziplusbellelavie.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garlabex.dauziplusbellelavie.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.garlabex.dauziplusbellelavie.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.garlabex.dauziplusbellelavie.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.garlabex.dauziplusbellelavie.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * These fields are written on the worker thread and read in onStartCommand and onDestroy on
	 * the main thread, hence volatile; loader and expander hold the most recently created object
	 * so a cancel can reach it.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * The field is static so the playlist outlives a single intent and service instance and can be
	 * reached through the static accessors.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The name is used for the worker thread; UNKNOWN is held in memory only until the first
	 * setStatus persists a value.
	 */
	public Audio624538_PlaylistManager() {
		super("Audio624538_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so any successfully read file is
     * accepted; a load intent without this extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent i = new Intent(ACTION_LOAD, null, context, Audio624538_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return i;
    }

    /**
     * Returns the playlist only on the FRESH path, which also notifies AudioService; a stale,
     * missing or unreadable file gives null with a matching status. If the read is cancelled or
     * fails without throwing, null is returned and the status stays at the LOADING set by the
     * caller.
     */
    private Playlist loadPlaylist(final String filename, final long maxJsonAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before the read, so the time spent reading does not count
                // toward the file's age.
                final long nowMillisecs = System.currentTimeMillis();
                loader.read(this, filename);
                if (! (loader.isCancelled() || loader.hasFailed())) {
                    // Example: saved at 1,000 and now 5,000 gives age 4,000, accepted when the max
                    // is at least 4,000. A negative age, meaning a timestamp after now, is treated
                    // as STALE unless the max is 0 or less.
                    final long jsonAgeMillisecs = nowMillisecs - loader.savedAtMillis;
                    if (maxJsonAgeMillisecs <= 0
                            || (jsonAgeMillisecs >= 0l
                            && jsonAgeMillisecs <= maxJsonAgeMillisecs)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file is reported as NOT_FOUND rather than ERROR_LOADING, and the
                // caller passes this status on in the PLAYLIST_NOT_LOADED broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Works from any context, even when the service is not running, because it reads only the
     * persisted value. It returns UNKNOWN if nothing was stored, and valueOf throws
     * IllegalArgumentException if the stored string is not an enum name.
     */
    static PlaylistStatus readStatus(final ContextWrapper w) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = w.getSharedPreferences("com.garlabex.dauziplusbellelavie.Audio624538.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * This prefix is shared by every action and broadcast string above, so a receiver can match on
     * it.
     */
    public static String getActionPrefix() {
        return "com.garlabex.dauziplusbellelavie.Audio624538.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
     * without writing; otherwise the status moves from SAVING to SAVED or ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // loader now holds a writer; onDestroy leaves it alone while the status is SAVING, so
            // a write in progress is not marked cancelled.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveStatus( final String key, final PlaylistStatus val) {
        final SharedPreferences prefs = getSharedPreferences("com.garlabex.dauziplusbellelavie.Audio624538.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, val.name());
                editor.commit();
            }
        }
    }

    /**
     * The extra carries the current status, so callers set the status first; filename and playlist
     * id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper w) {
        return readStatus(w) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper w) {
        final PlaylistStatus s = readStatus(w);
        return s == PlaylistStatus.LOADING
                || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper w) {
        final PlaylistStatus s = readStatus(w);
        return s == PlaylistStatus.SAVING
                || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so they depend on onCreate having run, which
        // the service lifecycle ensures before any intent is handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled only while it is reading or parsing and no save is in
        // progress; an expander is cancelled only while it is running or building.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isReading() || loader.isParsing())) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null
                && (expander.isRunning() || expander.isBuilding())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent i) {
        // Runs on the single worker thread, so intents are handled one after another in the order
        // they arrived.
        if (i != null) {
            final String action = i.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load, including the filename check.
                setStatus(PlaylistStatus.LOADING);
                final String filename = i.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than 86,400,000 ms (one day) are treated as
                // stale.
                final long maxJsonAgeMillisecs = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist;
                if (filename == null || "".equals(filename)) {
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxJsonAgeMillisecs);
                    // The cancel flag from onStartCommand, or a cancelled loader or expander,
                    // discards even a loaded playlist and reports CANCELLED_LOADING.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent intent = new Intent();
                            intent.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so a receiver
                            // calling getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            intent.putExtra(EXTRA_FILENAME, filename);
                            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(intent);
                        }
                    } else {
                        // This branch covers stale, not-found and IO-error loads, plus a read
                        // cancelled or failed without an exception (status LOADING); EXTRA_STATUS
                        // tells the receiver which one it was.
                        final Intent intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(EXTRA_STATUS, status.name());
                        intent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(intent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot is taken so the rest of the expand works on one playlist even if the
                // static field is reassigned meanwhile.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    Playlist playlist = null;
                    final String oldPlaylistId = playlistToExpand.id;
                    // Each missing id defaults to 0, which is not a valid resource for
                    // getStringArray, so callers must supply all four ids.
                    final int filesResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = i.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the flag is set and the filename is not the empty
                    // string; a null filename passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (! "".equals(filename)) && i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else if (playlistToExpand == null) {
                        playlist = null;
                    } else {
                        final Resources res = getResources();
                        if (res == null) {
                            playlist = null;
                        } else {
                            // The new playlist keeps the old id, name, title, creator, description
                            // and image, with tracks added from the four resource string arrays.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                final String[] fileNames = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.title = playlistToExpand.title;
                                expander.creator = playlistToExpand.creator;
                                expander.description = playlistToExpand.description;
                                expander.imageName = playlistToExpand.imageName;
                                playlist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that lands while build is running takes precedence over a built
                    // playlist, which is then dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before currentPlaylist is replaced and the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent intent = new Intent();
                            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(intent);
                        }
                        if (saveAfterExpanding) {
                            // Saving moves the persisted status on to SAVED or ERROR_SAVING, so
                            // after a saved expansion isExpanding and the status no longer show
                            // EXPANDED.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }

                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If no playlist has been loaded or set, currentPlaylist is null and savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, i.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a loader or
     * expander that onHandleIntent is still working on. stopSelf ends the service and leads to
     * onDestroy.
     */
    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        if (i != null) {
            final String action = i.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(i, flags, startId);
    }
}
