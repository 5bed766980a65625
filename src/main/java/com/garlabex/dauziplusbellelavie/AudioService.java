/*
 * Drives a single MediaPlayer through the tracks of the Playlist it holds. A PLAY either plays an
 * index of that playlist, or it fires the load PendingIntent of another playlist and waits until
 * onPlaylistLoaded delivers it or the manager reports a failure. startTrack replaces the player
 * and prepares it asynchronously. The prepared, completion and error listeners then move it to
 * Playing, to the next track or to Stopped, and each ignores callbacks from a player that was
 * replaced. Every state change goes through setState, which copies it into the playlist,
 * broadcasts it and updates the notification; stopPlayback ends with stopSelfIfIdle.
 */
package com.garlabex.dauziplusbellelavie;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer, in the foreground while it plays.
 * Commands arrive as started intents (PLAY, PAUSE, STOP, PREVIOUS, NEXT); clients in this process
 * bind with START and call the getters through the LocalBinder. Every change is told through
 * local broadcasts (STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED,
 * ERROR), all with CATEGORY_DEFAULT. The service keeps its playlist's current index and playState
 * in step with the player, because the screens share that instance with their lists.
 * Everything except the static hooks runs on the main thread.
 */
public class AudioService extends Service {

    /**
     * The player states. The names travel as strings (extra STATE) and are stored in
     * preferences, so they must not change.
     */
    public enum PlayState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * Every action, broadcast and extra name below is built on this prefix, and so is
     * MANAGER_EXTRA_STATUS.
     */
    private static final String PREFIX = "com.garlabex.dauziplusbellelavie.";

    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    /**
     * registerManagerReceiver appends broadcast.PLAYLIST_NOT_LOADED and broadcast.ERROR to this
     * prefix to build the actions it listens for while a PLAY waits.
     */
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /**
     * The status extra of the playlist managers' broadcasts (their own prefix, without the
     * screen name).
     */
    private static final String MANAGER_EXTRA_STATUS = PREFIX + "PlaylistManager.extra.STATUS";

    /**
     * The shared cache file of AudioCacheService; a downloaded copy found there is played
     * instead of the remote file.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * The channel is created in onCreate on Android O and later with low importance, no badge, no
     * lights and no vibration.
     */
    private static final String CHANNEL_ID = "audio_player";
    /**
     * startForeground, notify and cancel all use this one id, so they always act on the same
     * notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running instance, for the static hooks. Written and read on the main thread only.
     */
    private static AudioService instance;

    /**
     * Playback errors since the last successful start. The screens reset it on every handover.
     */
    public volatile int errorCount;

    /**
     * True while a pause forced by a transient loss of audio focus may be undone when the focus
     * comes back. Any user command turns it off.
     */
    private volatile boolean autoResume;

    // Read from background threads (the screens' cache sync tasks), hence volatile.
    private volatile PlayState playState = PlayState.Stopped;
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile String nowPlayingText;
    private volatile boolean fromNetwork;
    private volatile boolean prepared;

    /**
     * Replaced on each startTrack and set to null by releasePlayer; the listeners compare their
     * argument with it to drop callbacks from a released player.
     */
    private MediaPlayer player;
    /**
     * Decides, when preparation finishes, whether the player starts or stays paused at the
     * beginning; pausing while Preparing clears it.
     */
    private boolean playWhenPrepared;
    /**
     * Taken from each PLAY and echoed in every STATE_CHANGED; the service does nothing else with
     * it.
     */
    private int playerType;
    /**
     * Fallback for getRepeatMode while there is no playlist, or while the playlist has no mode of
     * its own.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private AudioManager audioManager;
    private boolean hasAudioFocus;
    /**
     * Lets stopForeground be called only after startForeground has been called.
     */
    private boolean foreground;
    /**
     * stopSelf with this id does nothing if a newer start has arrived since then, so a command
     * that comes in at the same moment keeps the service alive.
     */
    private int lastStartId;

    /**
     * A PLAY for a playlist the service does not hold waits here until the playlist manager
     * loads it (onPlaylistLoaded) or reports that it could not.
     */
    private String pendingPlaylistId;
    /**
     * -1 while nothing waits; when a request is pending it also stands for "the current track" in
     * the index passed to playIndex.
     */
    private int pendingTrackIndex = -1;
    private String pendingTitle;
    /**
     * Registered only while a PLAY waits for its playlist; clearPendingPlay always unregisters it.
     */
    private BroadcastReceiver managerReceiver;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public final void onPrepared(MediaPlayer mp) {
            // A player that was released or replaced before it finished preparing must neither
            // start nor touch the state.
            if (mp != player) {
                return;
            }
            // Every call that needs a prepared player (position, duration, seek, pause, resume)
            // checks this flag first.
            prepared = true;
            if (playWhenPrepared) {
                startPlayer();
            } else {
                // Paused while preparing: stays paused at the start.
                updateNotification();
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public final void onCompletion(MediaPlayer mp) {
            if (mp == player) {
                // Completion from a replaced player is ignored, because the track it ended is no
                // longer the current one.
                onTrackCompleted();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public final boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == player) {
                onPlaybackError("MediaPlayer error " + what + "/" + extra);
            }
            // Handled, so no completion follows.
            return true;
        }
    };

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public final void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                // A permanent loss pauses playback and clears autoResume, so a later GAIN does not
                // restart it.
                hasAudioFocus = false;
                autoResume = false;
                if (playState == PlayState.Playing || playState == PlayState.Preparing) {
                    pausePlayback();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // autoResume is set only when this pause actually happened; a track the user had
                // already paused stays paused when focus returns.
                if (playState == PlayState.Playing || playState == PlayState.Preparing) {
                    pausePlayback();
                    autoResume = true;
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // The volume drops to 20 percent while another app speaks; the next GAIN puts it
                // back to full.
                setVolume(0.2f);
                break;

            case AudioManager.AUDIOFOCUS_GAIN:
                hasAudioFocus = true;
                setVolume(1.0f);
                // Resumes only if the state is still Paused; for example, a STOP that arrives
                // while focus is away leaves Stopped, and nothing restarts.
                if (autoResume && playState == PlayState.Paused) {
                    autoResume = false;
                    resumePlayback();
                }
                break;

            default:
                break;
            }
        }
    };

    // ------------------------------------------------------------------------------------------
    // Static hooks for the playlist managers (called on their worker threads)

    /**
     * A playlist manager read a playlist file. A PLAY waiting for this playlist id now plays;
     * otherwise a fresh copy of the playlist the service holds is adopted, keeping the current
     * item. Null is ignored. Safe on any thread; the work is posted to the main thread.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        if (loaded == null) {
            return;
        }
        // Posting to the main looper runs the handling in sequence with the commands and the
        // player listeners, which all run on that thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public final void run() {
                // instance is read when the task runs, so a service destroyed in the meantime
                // leaves it null and the playlist is dropped.
                AudioService service = instance;
                if (service != null) {
                    service.handlePlaylistLoaded(loaded);
                }
            }
        });
    }

    /**
     * A playlist manager expanded a playlist. The argument names the playlist by its id; a
     * non-empty list with the service's playlist id that still holds the current item is adopted.
     * Safe on any thread; the work is posted to the main thread.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        if (expanded == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public final void run() {
                AudioService service = instance;
                if (service != null) {
                    // This goes straight to adoptFreshPlaylist, so an expanded playlist never
                    // satisfies a PLAY that is waiting for its playlist.
                    service.adoptFreshPlaylist(expanded);
                }
            }
        });
    }

    // ------------------------------------------------------------------------------------------
    // Service lifecycle

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so that the static hooks can reach this service as soon as it exists.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Channels exist only from Android O; before that, NotificationCompat ignores the channel
        // id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Each bind returns a new binder that wraps this service. Binding (START, or a PLAY intent
     * reused to bind) starts nothing by itself.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Kept for stopSelfIfIdle, which may also run later from the manager receiver or from a
        // playlist load.
        lastStartId = startId;
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // playTrackAt sends no PLAYER_TYPE; 0 is the default.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            autoResume = false;
            pausePlayback();
        } else if (ACTION_STOP.equals(action)) {
            // STOP also gives up a PLAY that is waiting for its playlist; otherwise the pending id
            // would keep stopSelfIfIdle from stopping the service.
            clearPendingPlay();
            stopPlayback();
        } else if (ACTION_NEXT.equals(action)) {
            autoResume = false;
            skip(true);
        } else if (ACTION_PREVIOUS.equals(action)) {
            autoResume = false;
            skip(false);
        }
        // Stays started only while there is something to play or a PLAY is waiting.
        stopSelfIfIdle();
        // If the process is killed, the system does not recreate the service, so playback never
        // restarts on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The waiting request, the player and the audio focus are all released before the
        // notification is removed.
        clearPendingPlay();
        releasePlayer();
        abandonAudioFocus();
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
        // The state is reset without setState, so no STATE_CHANGED goes out; screens that share
        // the playlist still see Stopped through its field.
        playState = PlayState.Stopped;
        currentItem = null;
        nowPlayingText = null;
        Playlist list = playlist;
        if (list != null) {
            list.playState = PlayState.Stopped;
        }
        // Cleared only when it still points to this service, so a newer instance keeps its
        // reference.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    // ------------------------------------------------------------------------------------------
    // Public API used by the screens

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Never null; Stopped for a fresh service.
     */
    public PlayState getPlayState() {
        return playState;
    }

    /**
     * The playlist the service plays from, or null.
     */
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Adopts p as it is, its current index included; playback goes on undisturbed. p takes the
     * player's state when it holds the current track (or is the same playlist), else Stopped. A
     * different playlist that is left is set to Stopped. p may be null.
     */
    public void setPlaylist(Playlist p) {
        Playlist old = playlist;
        if (p == old) {
            return;
        }
        AudioItem item = currentItem;
        if (p != null) {
            // For example, with "a.mp3" playing and p a refreshed copy that contains it, p takes
            // the current state; an unrelated list, or any list while nothing is loaded, gets
            // Stopped.
            boolean holdsCurrent = item != null && (p.isSamePlaylist(old) || p.indexOfUri(item.uri) >= 0);
            p.playState = holdsCurrent ? playState : PlayState.Stopped;
        }
        // The playlist being left is set to Stopped only if it is a different playlist, not
        // another copy of the one being adopted.
        if (old != null && (p == null || !old.isSamePlaylist(p))) {
            old.playState = PlayState.Stopped;
        }
        playlist = p;
        // A new playlist changes the activity that the notification opens, so an active
        // notification is rebuilt.
        if (playState != PlayState.Stopped) {
            // The notification opens the screen of the playlist.
            updateNotification();
        }
    }

    /**
     * The item being prepared, played or paused; null when stopped.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null && playState != PlayState.Stopped;
    }

    /**
     * The title line of the current track, or null when there is none.
     */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Milliseconds, or -1 when nothing is prepared.
     */
    public int getCurrentPosition() {
        MediaPlayer mp = player;
        // Before the player is prepared, getCurrentPosition is not reliable, so the prepared flag
        // answers -1 without asking the player.
        if (mp == null || !prepared) {
            return -1;
        }
        try {
            return mp.getCurrentPosition();
        } catch (IllegalStateException e) {
            return -1;
        }
    }

    /**
     * Milliseconds, or -1 when unknown (nothing prepared, or a live stream).
     */
    public int getDuration() {
        MediaPlayer mp = player;
        AudioItem item = currentItem;
        if (mp == null || !prepared || item == null || item.trackType.isLiveStream()) {
            return -1;
        }
        try {
            int duration = mp.getDuration();
            // A zero or negative duration from the player also comes back as -1.
            return duration > 0 ? duration : -1;
        } catch (IllegalStateException e) {
            return -1;
        }
    }

    /**
     * Seeks the prepared track and broadcasts POSITION_CHANGED. Does nothing when nothing is
     * prepared or the track is a live stream.
     */
    public void seekTo(int millis) {
        MediaPlayer mp = player;
        AudioItem item = currentItem;
        if (mp == null || !prepared || item == null || item.trackType.isLiveStream()) {
            return;
        }
        // A negative target is clamped to 0; a target past the end goes to the player as it is.
        int position = Math.max(0, millis);
        try {
            mp.seekTo(position);
        } catch (IllegalStateException e) {
            return;
        }
        // The broadcast is sent only after the player has accepted the seek.
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * True only while audio is advancing.
     */
    public boolean isPlaying() {
        return playState == PlayState.Playing;
    }

    public boolean isPaused() {
        return playState == PlayState.Paused;
    }

    public boolean isStopped() {
        return playState == PlayState.Stopped;
    }

    /**
     * True when the current track plays from the network rather than from an asset, a local file
     * or a downloaded copy.
     */
    public boolean isStreaming() {
        return currentItem != null && fromNetwork;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (mode == null) {
            return;
        }
        repeatMode = mode;
        // The mode is stored both here and on the playlist, so it survives while there is no
        // playlist, and the playlist carries it to the screens.
        Playlist list = playlist;
        if (list != null) {
            list.repeatMode = mode;
        }
    }

    /**
     * Never null: the playlist's mode, else the last one set (OFF at first).
     */
    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        if (list != null && list.repeatMode != null) {
            return list.repeatMode;
        }
        return repeatMode;
    }

    /**
     * Never null: the playlist's mode, else SEQUENTIAL.
     */
    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        if (list != null && list.shuffleMode != null) {
            return list.shuffleMode;
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The screens turn this off whenever the user takes control.
     */
    public void setAutoResume(boolean on) {
        autoResume = on;
    }

    // ------------------------------------------------------------------------------------------
    // Commands

    /**
     * TRACK_INDEX -1 means the current track, else the first. With a PLAYLIST_ID the service
     * does not hold, the playlist is loaded first through PLAYLIST_LOAD_INTENT.
     */
    private void handlePlay(Intent intent) {
        // A missing TRACK_INDEX is -1, which playIndex reads as the current track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        Playlist list = playlist;
        // For example, if the service holds "A" and the request names "B", the load path runs; a
        // missing or empty id plays from whatever playlist is held.
        if (playlistId != null && playlistId.length() > 0 && (list == null || !playlistId.equals(list.id))) {
            requestPlaylist(intent, playlistId, index);
            return;
        }
        // A direct command replaces any PLAY still waiting for its playlist.
        clearPendingPlay();
        playIndex(index);
    }

    private void requestPlaylist(Intent intent, String playlistId, int index) {
        clearPendingPlay();
        // Without the load intent there is no way to get the playlist, so the request fails at
        // once with ERROR.
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent == null) {
            broadcastError(getString(R.string.audio_error_playlist_not_loaded));
            return;
        }
        // Set before the send, so that a loaded playlist or a failure broadcast arriving later
        // finds this request to match against.
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingTitle = intent.getStringExtra(EXTRA_TITLE);
        // With no prefix, nothing is registered, and only a successful load can end the wait.
        registerManagerReceiver(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX));
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A load intent that can no longer be sent ends the wait at once with the same error.
            clearPendingPlay();
            broadcastError(getString(R.string.audio_error_playlist_not_loaded));
        }
    }

    private void playIndex(int requested) {
        Playlist list = playlist;
        if (list == null || list.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        int index = requested;
        // For example, a stored current index of 7 in a list of 5 is not valid and gives 0.
        if (index == -1) {
            index = list.getCurrentIndex();
            if (!list.isValidIndex(index)) {
                index = 0;
            }
        }
        // An index out of range is ignored.
        if (!list.isValidIndex(index)) {
            return;
        }
        AudioItem item = list.getItem(index);
        if (item == null) {
            return;
        }
        AudioItem current = currentItem;
        // The same uri counts as the same track even in a fresh copy of the list; only the cursor
        // moves, and the player is not restarted.
        if (current != null && playState != PlayState.Stopped && item.matches(current)) {
            // The track already loaded: a pause resumes, playing or preparing goes on.
            list.setCurrentIndex(index);
            if (playState == PlayState.Paused) {
                resumePlayback();
            } else {
                // Sending the unchanged state again broadcasts STATE_CHANGED, so the screens
                // redraw with the new current index.
                setState(playState);
            }
            return;
        }
        startTrack(index);
    }

    private void skip(boolean forward) {
        Playlist list = playlist;
        if (list == null || list.size() == 0) {
            return;
        }
        // Puts the cursor back on the playing track first, so that next or previous moves from the
        // track actually heard.
        syncCurrentIndex();
        // next is given MANUAL, so the playlist can tell a user's skip from an automatic advance;
        // previous takes no reason.
        boolean moved = forward ? list.next(Playlist.AdvanceReason.MANUAL) : list.previous();
        if (!moved) {
            return;
        }
        int index = list.getCurrentIndex();
        // While stopped, a skip only moves the cursor and starts nothing.
        if (playState == PlayState.Stopped) {
            // Only the cursor moves; the broadcast makes the screen redraw its list.
            setState(PlayState.Stopped);
            return;
        }
        if (list.isValidIndex(index)) {
            startTrack(index);
        }
    }

    private void pausePlayback() {
        if (playState == PlayState.Playing) {
            MediaPlayer mp = player;
            if (mp != null && prepared) {
                try {
                    mp.pause();
                } catch (IllegalStateException e) {
                    // The state below still says paused.
                }
            }
            setState(PlayState.Paused);
        } else if (playState == PlayState.Preparing) {
            // Preparation goes on, but the player stays at the start when it completes, because
            // onPrepared sees playWhenPrepared false.
            playWhenPrepared = false;
            setState(PlayState.Paused);
        }
    }

    private void resumePlayback() {
        // Nothing to resume without a paused current item and a player; a stopped service ignores
        // this call.
        if (playState != PlayState.Paused || currentItem == null || player == null) {
            return;
        }
        if (prepared) {
            startPlayer();
        } else {
            // The player is still preparing, so it is marked to start when ready and the state
            // goes back to Preparing.
            playWhenPrepared = true;
            setState(PlayState.Preparing);
        }
    }

    /**
     * Stopped: the player is released, the position and the title are cleared.
     */
    private void stopPlayback() {
        // The player is released first, so no late callback can arrive after the state reads
        // Stopped.
        releasePlayer();
        currentItem = null;
        nowPlayingText = null;
        fromNetwork = false;
        playWhenPrepared = false;
        autoResume = false;
        abandonAudioFocus();
        setState(PlayState.Stopped);
        broadcastNowPlayingText();
        // Lets the service end once nothing plays and no PLAY is waiting.
        stopSelfIfIdle();
    }

    // ------------------------------------------------------------------------------------------
    // Player

    private void startTrack(int index) {
        Playlist list = playlist;
        AudioItem item = list != null ? list.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The previous player is released before the new one exists, so there is only ever one
        // player.
        releasePlayer();
        list.setCurrentIndex(index);
        currentItem = item;
        // Set before STATE_CHANGED(Preparing), whose receivers read it.
        nowPlayingText = titleOf(item);
        fromNetwork = false;
        // A fresh track always starts when prepared; only a pause during preparation clears this.
        playWhenPrepared = true;
        setState(PlayState.Preparing);
        Intent trackChanged = newBroadcast(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(trackChanged);
        broadcastNowPlayingText();
        // Focus is requested before preparing; startPlayer asks again only if it is not held.
        requestAudioFocus();

        MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        // setWakeMode needs the WAKE_LOCK permission, so the player holds the CPU awake only when
        // that permission is granted.
        if (checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
            mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        }
        // The listeners are attached before prepareAsync, so neither the prepared event nor an
        // early error can be missed.
        mp.setOnPreparedListener(preparedListener);
        mp.setOnCompletionListener(completionListener);
        mp.setOnErrorListener(errorListener);
        try {
            setDataSource(mp, item, list);
            mp.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // A source that cannot be opened or prepared goes through the same path as a player
            // error: counted, Stopped, then ERROR.
            onPlaybackError(e.getMessage());
        }
    }

    /**
     * Assets open from the playlist's asset folder; a remote file plays from its downloaded copy
     * when the shared cache has one, else from its address; streams and other uris as they are.
     */
    private void setDataSource(MediaPlayer mp, AudioItem item, Playlist list) throws IOException {
        if (item.isAsset()) {
            String folder = list.audioFolder;
            // For example, folder "songs" and uri "a.mp3" give "songs/a.mp3"; with no folder, the
            // uri is used as the asset path.
            String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
            AssetFileDescriptor afd = getAssets().openFd(path);
            try {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // The player keeps what it needs from the descriptor once setDataSource returns,
                // so the asset descriptor is closed right away.
                afd.close();
            }
            fromNetwork = false;
            return;
        }
        // Only finite remote files are looked up in the cache; streams are never downloaded.
        if (item.isRemote() && !item.trackType.isLiveStream()) {
            String cachedPath = getCachedPath(item.uri);
            if (cachedPath != null) {
                mp.setDataSource(cachedPath);
                fromNetwork = false;
                return;
            }
        }
        // fromNetwork is true only for http(s) addresses; content: and android.resource: uris need
        // the Context overload, while anything else goes to the player as a string.
        fromNetwork = item.hasWebUri();
        if (item.uri.startsWith("content:") || item.uri.startsWith("android.resource:")) {
            mp.setDataSource(this, Uri.parse(item.uri));
        } else {
            mp.setDataSource(item.uri);
        }
    }

    /**
     * The downloaded copy of uri, or null when the cache has none on disk.
     */
    private static String getCachedPath(String uri) {
        // Only the registered map is read; if the cache is not loaded, the remote address is
        // played even when a copy exists on disk.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        if (cache != null && cache.isDownloaded(uri)) {
            String path = cache.getPath(uri);
            // An entry whose file is gone, or that has an empty path, falls back to the network.
            if (path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void startPlayer() {
        MediaPlayer mp = player;
        if (mp == null) {
            return;
        }
        // Focus may have been given up while paused, so it is asked for again before every start.
        requestAudioFocus();
        try {
            mp.start();
        } catch (IllegalStateException e) {
            onPlaybackError(e.getMessage());
            return;
        }
        // The count resets only once audio actually starts, not when a track is merely prepared.
        errorCount = 0;
        setState(PlayState.Playing);
    }

    /**
     * End of track: the playlist advances by its repeat and shuffle modes; at the end of the
     * list (repeat off) or after a live stream ends, playback stops.
     */
    private void onTrackCompleted() {
        Playlist list = playlist;
        AudioItem item = currentItem;
        // Advancing needs a playlist, a finite track, the playing item found in the list, and next
        // returning true; if any of these fails, playback stops.
        if (list != null && item != null && !item.trackType.isLiveStream() && syncCurrentIndex()
                && list.next(Playlist.AdvanceReason.AUTOMATIC)) {
            int index = list.getCurrentIndex();
            if (list.isValidIndex(index)) {
                startTrack(index);
                return;
            }
        }
        stopPlayback();
    }

    /**
     * A playback error: counted, the player goes Stopped, then ERROR carries the message.
     */
    private void onPlaybackError(String detail) {
        // The count is raised before the state changes, so receivers of STATE_CHANGED already see
        // the new count.
        errorCount++;
        AudioItem item = currentItem;
        String message = getString(R.string.audio_error_playback, item != null ? titleOf(item) : "");
        if (detail != null && detail.length() > 0) {
            Log.w("AudioService", message + ": " + detail);
        }
        // Stopped is broadcast before ERROR, so a screen handling the error already sees the
        // player stopped.
        stopPlayback();
        broadcastError(message);
    }

    private void releasePlayer() {
        MediaPlayer mp = player;
        // The field is cleared and the listeners detached before release, so nothing from this
        // player reaches the service again.
        player = null;
        prepared = false;
        if (mp != null) {
            mp.setOnPreparedListener(null);
            mp.setOnCompletionListener(null);
            mp.setOnErrorListener(null);
            mp.release();
        }
    }

    private void setVolume(float volume) {
        MediaPlayer mp = player;
        if (mp != null) {
            try {
                mp.setVolume(volume, volume);
            } catch (IllegalStateException e) {
                // Not in a state that takes a volume.
            }
        }
    }

    /**
     * The current index is moved back onto the playing item if the playlist's cursor was moved
     * elsewhere. False when the playing item is not in the playlist.
     */
    private boolean syncCurrentIndex() {
        Playlist list = playlist;
        AudioItem item = currentItem;
        if (list == null) {
            return false;
        }
        // With no current item there is nothing to realign, so this counts as success and the
        // cursor stays where it is.
        if (item == null || item.matches(list.getItem(list.getCurrentIndex()))) {
            return true;
        }
        int index = list.indexOfUri(item.uri);
        if (index < 0) {
            return false;
        }
        list.setCurrentIndex(index);
        return true;
    }

    // ------------------------------------------------------------------------------------------
    // Playlists from the managers

    private void handlePlaylistLoaded(Playlist loaded) {
        // A load that answers the waiting PLAY replaces the held playlist outright, even when the
        // ids differ.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            // The index is found before clearPendingPlay, which would reset the pending index and
            // title.
            int index = findTrack(loaded, pendingTrackIndex, pendingTitle);
            clearPendingPlay();
            // The playlist is adopted before playIndex, which reads it from the field.
            setPlaylist(loaded);
            playIndex(index);
            stopSelfIfIdle();
            return;
        }
        // Any other load only refreshes the held playlist when the ids are the same.
        adoptFreshPlaylist(loaded);
    }

    /**
     * The track at index, or, when its title differs from the one the request named, the first
     * track with that title (a refreshed feed may have moved it).
     */
    private static int findTrack(Playlist list, int index, String title) {
        // For example, if index 3 holds "B" but the request named "A", and "A" is found at 5, the
        // result is 5; if no track has that title, it stays 3.
        if (title == null || title.length() == 0) {
            return index;
        }
        AudioItem item = list.getItem(index);
        if (item != null && title.equals(item.title)) {
            return index;
        }
        int count = list.size();
        for (int i = 0; i < count; i++) {
            AudioItem other = list.getItem(i);
            if (other != null && title.equals(other.title)) {
                return i;
            }
        }
        return index;
    }

    /**
     * Takes a fresh copy of the playlist the service holds (same id), pointing it at the current
     * item. A copy that lacks the playing item, or is empty, is ignored.
     */
    private void adoptFreshPlaylist(Playlist fresh) {
        Playlist list = playlist;
        // Ignored when nothing is held, when it is the same instance, when it is empty, or when
        // the id differs.
        if (list == null || fresh == list || fresh.size() == 0 || fresh.id == null || !fresh.id.equals(list.id)) {
            return;
        }
        AudioItem playing = currentItem;
        // When nothing plays, the item under the held cursor is kept, so the cursor survives the
        // refresh.
        AudioItem keep = playing != null ? playing : list.getCurrentItem();
        if (keep != null) {
            int index = fresh.indexOfUri(keep.uri);
            if (index >= 0) {
                fresh.setCurrentIndex(index);
            } else if (playing != null) {
                return;
            }
        }
        // The copy takes the live state only while something is loaded; a stopped service gives it
        // Stopped.
        fresh.playState = playing != null ? playState : PlayState.Stopped;
        playlist = fresh;
    }

    private void registerManagerReceiver(String managerPrefix) {
        unregisterManagerReceiver();
        if (managerPrefix == null || managerPrefix.length() == 0) {
            return;
        }
        final String notLoadedAction = managerPrefix + "broadcast.PLAYLIST_NOT_LOADED";
        final String errorAction = managerPrefix + "broadcast.ERROR";
        IntentFilter filter = new IntentFilter(notLoadedAction);
        filter.addAction(errorAction);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        managerReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts that arrive after the wait has ended are ignored.
                if (pendingPlaylistId == null) {
                    return;
                }
                if (errorAction.equals(intent.getAction())) {
                    // Only a failed load ends the wait; errors of other jobs do not.
                    String status = intent.getStringExtra(MANAGER_EXTRA_STATUS);
                    // For example, an ERROR whose STATUS is "ERROR_LOADING" ends the wait, while
                    // one with any other status does not.
                    if (!"ERROR_LOADING".equals(status) && !"CANCELLED_LOADING".equals(status)) {
                        return;
                    }
                }
                clearPendingPlay();
                broadcastError(getString(R.string.audio_error_playlist_not_loaded));
                stopSelfIfIdle();
            }
        };
        // The receiver stays registered until clearPendingPlay, a new request, or onDestroy
        // removes it.
        broadcastManager.registerReceiver(managerReceiver, filter);
    }

    private void unregisterManagerReceiver() {
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    private void clearPendingPlay() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        pendingTitle = null;
        unregisterManagerReceiver();
    }

    // ------------------------------------------------------------------------------------------
    // State, broadcasts, notification

    /**
     * Sets the state in the service and its playlist, broadcasts STATE_CHANGED and updates the
     * notification.
     */
    private void setState(PlayState state) {
        playState = state;
        Playlist list = playlist;
        if (list != null) {
            // The playlist shares the state, so screens that read only the playlist stay in step.
            list.playState = state;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
        updateNotification();
    }

    private void broadcastNowPlayingText() {
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void stopSelfIfIdle() {
        // For example, Paused with nothing waiting keeps the service started; Stopped with a PLAY
        // waiting for its playlist keeps it too.
        if (playState == PlayState.Stopped && pendingPlaylistId == null) {
            stopSelf(lastStartId);
        }
    }

    /**
     * In the foreground while preparing or playing; a paused player keeps a dismissible
     * notification; a stopped one has none.
     */
    private void updateNotification() {
        switch (playState) {
        case Preparing:
        case Playing:
            // Calling startForeground again with the same id only replaces the notification, so
            // each state change refreshes it.
            startForeground(NOTIFICATION_ID, buildNotification());
            foreground = true;
            break;

        case Paused:
            if (foreground) {
                // Leaving the foreground with false keeps the notification, which notify then
                // rebuilds as dismissible.
                stopForeground(false);
                foreground = false;
            }
            if (notificationManager != null) {
                notificationManager.notify(NOTIFICATION_ID, buildNotification());
            }
            break;

        default:
            if (foreground) {
                stopForeground(true);
                foreground = false;
            }
            if (notificationManager != null) {
                notificationManager.cancel(NOTIFICATION_ID);
            }
            break;
        }
    }

    private Notification buildNotification() {
        int stateText;
        switch (playState) {
        case Preparing:
            stateText = R.string.audio_player_state_preparing;
            break;

        case Paused:
            stateText = R.string.audio_player_state_paused;
            break;

        default:
            stateText = R.string.audio_player_state_playing;
            break;
        }
        String title = nowPlayingText;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title != null && title.length() > 0 ? title : getString(R.string.no_track))
                .setContentText(getString(stateText))
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(playState != PlayState.Paused)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        PendingIntent contentIntent = createContentIntent();
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        return builder.build();
    }

    /**
     * Opens the playing screen: the playlist id is the class name of the activity that owns it.
     */
    private PendingIntent createContentIntent() {
        Playlist list = playlist;
        if (list == null || list.id == null || list.id.length() == 0) {
            return null;
        }
        Intent intent = new Intent();
        // The playlist id is used as the activity class name; an id that names no activity in this
        // app gives an intent that starts nothing.
        intent.setClassName(this, list.id);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Tells the opened screen that it came from the notification.
        intent.putExtra("fromNotification", true);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android M the PendingIntent is marked immutable, so no other app can change it
            // when it is sent.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // on each rebuild.
        return PendingIntent.getActivity(this, 0, intent, flags);
    }

    private void requestAudioFocus() {
        if (!hasAudioFocus && audioManager != null) {
            // Uses the stream-based request for focus on the music stream with full gain; the
            // grant is recorded only in hasAudioFocus.
            int result = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            // Playback goes ahead either way.
            hasAudioFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
    }

    private void abandonAudioFocus() {
        if (hasAudioFocus && audioManager != null) {
            audioManager.abandonAudioFocus(focusListener);
        }
        // Cleared even when nothing was held, so the next start requests focus again.
        hasAudioFocus = false;
    }

    /**
     * The title line for an item: its title, else its uri.
     */
    private static String titleOf(AudioItem item) {
        // For example, an untitled item shows its uri, such as "a.mp3".
        return item.title.length() > 0 ? item.title : item.uri;
    }
}
