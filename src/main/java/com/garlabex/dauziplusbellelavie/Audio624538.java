/*
 * Runs an audio playlist screen: it shows the tracks in a list with play, pause, seek, shuffle and
 * repeat controls, and drives playback through a bound AudioService. The playlist is either built
 * at once from resource arrays or loaded, expanded and saved by Audio624538_PlaylistManager, whose
 * results come back as local broadcasts to PlaylistManagerReceiver. Player state flows the other
 * way: AudioService broadcasts reach AudioServiceReceiver, which updates the seek bar, time
 * labels, title and list rows, while progressRunnable polls the position once a second during
 * playback. onStart binds AudioService and AudioCacheService and registers the receivers, and
 * onStop undoes all of it, so service and cache fields can be null between those calls and every
 * use checks them. The row context menu adds track info dialogs, download and cache actions,
 * sharing, and setting a track as a ringtone, notification or alarm sound after the needed
 * permissions are granted.
 */
package com.garlabex.dauziplusbellelavie;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio624538 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    private static boolean isFirstLaunch = true;
    /**
     * Static, so every instance of this activity asks the same helper; shouldShowAds passes it
     * this activity and "none".
     */
    private static AndromoActivity.AdHelper adGate = new AndromoActivity.AdHelper();
    /**
     * Set by setToolbarColors only when a real color arrives and then painted on the
     * music_controls bar.
     */
    private int backgroundColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is not found yet. It is
     * saved under "StatusText", and several methods compare it with the no_track string to decide
     * whether a title may be replaced or cleared.
     */
    private String trackTitleText;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can outlive
     * a disconnect; serviceBound is the flag that tells whether the binding is live.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop; null means not registered,
     * which lets onStart register it exactly once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from a successful bindService in onStart or from onServiceConnected; onStop unbinds
     * only when it is true, and a disconnect clears it.
     */
    private boolean cacheBound;
    /**
     * Non-null only after the cache connection arrives. Download, delete and cancel actions call
     * it directly when present and otherwise send intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * Receives the result broadcasts of SetRingtoneService; same register-in-onStart,
     * unregister-in-onStop lifecycle as the other receivers.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Receives load, save, expand and error broadcasts of the playlist manager, which is how a
     * loaded or expanded playlist reaches this activity.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started on each cache service connection and cancelled in onStop, so it never runs past the
     * cache binding that created it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. Reset to 0 for each newly loaded track,
     * saved under TrackInfoScrollY and applied by a posted scrollTo after layout.
     */
    int trackInfoScrollY;
    /**
     * This and the following trackInfo fields hold the text of the track info dialog;
     * onPrepareDialog hides any section whose value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is saved under
     * GettingTrackInfo, so a recreated activity reopens dialog 3 and starts the load again; it is
     * cleared when the load ends or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info loader; cancelling the progress dialog or destroying the activity cancels
     * it through this field.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream page that failed with a lasting error; isDifferentFromLast stops
     * it being fetched again. Volatile, so a write from the loader callback on any thread is
     * visible to the thread that later reads it.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need expanding by the playlist manager. It decides whether
     * onCreate loads through the manager or builds the playlist directly, and whether onStop saves
     * and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * A request to start the first track once both the playlist and the service are present;
     * honoured only when no autoPlayTrackIndex is set, and cleared after use by the connection
     * callback or refreshList.
     */
    private boolean autoPlayPending;
    private boolean isRetaining;
    /**
     * Set in onCreate from the layout; many methods call recyclerView.getAdapter() without a null
     * check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager mLayoutManager;
    /**
     * The refresh menu item, found only when needRefreshAction is true; while it is null,
     * startRefreshProgress defers the spinner through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner request made before the options menu existed; onCreateOptionsMenu honours it, and
     * it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; set for expandable playlists in onCreate
     * and restored from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while track info dialog 2 is showing; cleared by its OK button or by cancelling.
     * Restored in onCreate, where it also makes the playlist load ignore cached age.
     */
    boolean showingTrackInfo;
    /**
     * This activity's playlist. Replaced by the loaded or expanded playlist from the manager, or
     * by the service's own instance when the service already plays the same playlist.
     */
    private Playlist playlist;
    private CacheListener pendingAction;
    /**
     * The seek bar and the three views below are found lazily by findViewById and cached; onStop
     * drops seekBar and trackTitleView so they are looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Cached play and pause buttons, wired in onCreate and toggled by updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means unset; onCreate replaces it with SourceInfo.getDefaultId, whose name is the share
     * text fallback.
     */
    int sourceId = -1;
    /**
     * Request code and list position of a set-as-sound action waiting for a permission or settings
     * result; -1 means nothing is pending, and every finishing path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    private PlayerStyle playerStyle = PlayerStyle.STREAM;
    /**
     * Lazily created on the first showToast and reused afterwards.
     */
    private Toast toast = null;
    /**
     * Tint for enabled controls and active mode indicators; applyThemeColor replaces this default
     * during onCreate.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for shuffle and repeat indicators when their mode is off; applyThemeColor derives it
     * from activeColor.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound is set when the connection arrives, bindRequested when bindService is called.
     * onStart binds only when both are false, and onStop unbinds when either is true, so a bind
     * still in flight is also released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These four flags gate both the context menu entries and their handlers for groups 1 to 4;
     * they start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean showShareAction = false;
    /**
     * The visibility the blinker applies on its next tick.
     */
    private boolean currentTimeVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread; loader callbacks post
     * their dialog work through it so that work runs there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * once, by whichever of the service connection and refreshList first sees both a playlist and
     * the service.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Picks up the audio service and reconciles its playlist with this activity's before any
     * pending autoplay runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the service rather than the service itself; the
            // steps below still check audioService for null.
            audioService = (AudioService)((LocalBinder)binder).serviceReference.get();
            serviceBound = true;
            // Refreshes the controls first, so they show the service's current track even before
            // the playlists are reconciled.
            updatePlayerUi();
            // Restores the blinking time label when the service is already paused on this
            // playlist.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayState() == AudioService.PlayState.Paused)
            {
                startBlink();
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // When the service already plays this playlist, its instance is adopted so the
                    // current index and play state match what is audible, and the adapter is
                    // pointed at it.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else
                {
                    // The service has no playlist or an empty one, so it gets this activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit index wins over autoPlayPending; both are cleared after use so
                // autoplay fires once.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else
                if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Marks the binding live and hands the cache service its data file names before the
            // sync task reads cache entries.
            audioCacheService = (AudioCacheService)((LocalBinder)binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio624538_cache.dat");
            // A fresh task for every connection, since an AsyncTask can be executed only once; it
            // reads this activity's fields through its activity field.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio624538.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Drops the pending action, which belonged to the lost cache connection.
            pendingAction = null;
        }
    };

    // Toggles the current time label while playback is paused
    private BlinkHelper currentTimeBlinker = new BlinkHelper(new Runnable() {

        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // INVISIBLE keeps the label's space, so the row does not shift while blinking.
                currentTimeView.setVisibility(currentTimeVisible ? View.VISIBLE : View.INVISIBLE);
                // Flipping after each apply makes successive runs alternate between visible and
                // invisible.
                currentTimeVisible = !currentTimeVisible;
            }
        }
    });

    // Updates the seek bar once a second while playing
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // A position of -1 means the service has none; the bar gets -1, which a
                    // SeekBar clamps to its minimum of 0, and the label shows 0:00.
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reposting only while playing lets the loop end by itself on pause or stop;
                    // updatePlayerUi starts it again.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Swaps the refresh item's icon for a spinner layout. Before onCreateOptionsMenu has run, the
     * item is null, so the request is remembered and replayed there.
     */
    private void startRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh item's icon if the menu exists and drops any deferred spinner request.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes every player control from the service. When the service plays this playlist the
     * seek bar is enabled with the track's duration as max and current position as progress;
     * otherwise every control is reset and the title shows no_track. Nothing happens when the
     * layout has no seek bar.
     */
    private void updatePlayerUi()
    {
        // Looked up again on each call because onStop drops the cached view.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when missing or showing the no_track placeholder,
                    // so an error message or stream text set by the receiver is not overwritten.
                    if (trackTitleView == null || trackTitleText == null || trackTitleText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String text;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        text = TimeFormat.format(position);
                    } else
                    {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int duration = audioService.getDuration();
                    // Example: a duration of 185000 ms is formatted by TimeFormat; a duration of
                    // -1 shows 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else
                {
                    seekBar.setProgress(0);
                }
                // Installed on each call and replaces the previous listener.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only user drags are acted on. The seek reaches the service only when it
                        // plays this playlist, but the label follows the thumb either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                // Returns so the reset steps below apply only when the service is absent or plays
                // another playlist.
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            showCurrentTime();
            // Rows are redrawn so none still shows a playing or paused state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager service to write the playlist to Audio624538_playlist.json. The
     * playlist goes through the manager's static setter before startService, so it is in place
     * when the service handles the SAVE action; the outcome arrives as a PLAYLIST_SAVED or ERROR
     * broadcast.
     */
    private void saveCurrentPlaylist()
    {
        Intent intent = new Intent("com.garlabex.dauziplusbellelavie.Audio624538.PlaylistManager.action.SAVE", null, this, Audio624538_PlaylistManager.class);
        intent.putExtra("com.garlabex.dauziplusbellelavie.PlaylistManager.extra.FILENAME", "Audio624538_playlist.json");
        Audio624538_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Ends the paused-state blinking and leaves the time label visible.
     */
    private void showCurrentTime()
    {
        if (currentTimeBlinker != null && currentTimeView != null)
        {
            currentTimeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text for one track. A non-empty title gets the non-empty album, artist and
     * year in brackets, separated by commas, and a web URI is appended after a space; with no
     * title the URI alone is used. Example: title Song, album empty, artist Ann, year 1999 gives
     * "Song (Ann, 1999)". The text is always wrapped in the listening_to string, even when it is
     * empty.
     */
    private String describeTrack(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Brackets are added only when at least one of album, artist and year is present;
                // a bare title stays as it is.
                if (hasAlbum || hasArtist || hasYear)
                {
                    String details = title + " (";
                    if (hasAlbum)
                    {
                        details = details + album;
                        if (hasArtist)
                        {
                            details = details + ", " + artist;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    } else
                    if (!hasArtist)
                    {
                        if (hasYear)
                        {
                            details = details + year;
                        }
                    } else
                    {
                        details = details + artist;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // title is non-empty on this path, so a web URI is always separated from it by a
                // space.
                text = item.hasWebUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, accepting it only if it is no
     * older than maxAge milliseconds; 86400000 is 24 × 60 × 60 × 1000, one day, and 0 forces a
     * reload. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.garlabex.dauziplusbellelavie.Audio624538.PlaylistManager.action.LOAD", null, this, Audio624538_PlaylistManager.class);
        intent.putExtra("com.garlabex.dauziplusbellelavie.PlaylistManager.extra.FILENAME", "Audio624538_playlist.json");
        intent.putExtra("com.garlabex.dauziplusbellelavie.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream from its status page. With real info the stream
     * title goes two line breaks below the item title, and the listener counts and bitrate form
     * the shoutcast section, one value per line. Artist, album and year are cleared so those
     * sections hide.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo info)
    {
        String shoutcast;
        // Compared by reference with TrackInfo.empty(), the value passed when a page marked bad is
        // skipped.
        if (info != null && info != TrackInfo.empty())
        {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + separator + separator + info.getStreamTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the HtmlLoader listener. The task fields are cleared at once, while the dialog
     * swap is posted to handler so it runs on the main thread: the progress dialog is removed and
     * the info dialog shown from the top.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackInfo info)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Shuffle keeps its current drawable and gets the active tint; sequential and any other mode
     * reset the drawable and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            switch (mode)
            {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;

            case SHUFFLE:
                color = activeColor;
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this activity's playlist and to the service's, then updates the icon,
     * stores the mode under PLAYLIST_MODE and shows the message. The service's playlist is
     * reshuffled only when its order differs from this playlist's, so an instance shared after the
     * connection callback, already shuffled above, is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before getShuffleMode can
                // read it back.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Off shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the active tint applied at the end of the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            int color;
            switch (mode)
            {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;

            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;

            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;

            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service, this playlist, the icon and the stored REPEAT_MODE value in that order,
     * then shows the message when one is given; menu calls pass null and show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener that tells them apart by the which argument; back or
     * an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible, the other GONE. Pause shows only while this
     * activity's playlist is playing.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the name
     * is resolved to a path by the cache service and checked on disk.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null URI counts as not different, so it is never fetched.
     */
    private boolean isDifferentFromLast(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Saves the pending request first, so the rationale dialog and onRequestPermissionsResult can
     * find it. Without the storage permission it either explains and asks or asks at once; with
     * it, the request code is mapped to a ringtone type and applied immediately.
     */
    private void setAsSoundWithPermission(int requestCode, int itemId)
    {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        // Anything but PERMISSION_GRANTED needs a request first.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                            return;

                        // Only the positive button keeps the pending fields, for
                        // onRequestPermissionsResult.
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio624538.this, new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            }, pendingRequestCode);
                            return;

                        default:
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                            return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
                return;
            }
            // The request code doubles as the permission request code, so
            // onRequestPermissionsResult can tell ringtone, notification and alarm apart; the
            // pending fields stay set for it.
            ActivityCompat.requestPermissions(this, new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, requestCode);
            return;
        }
        // Request codes 1, 2 and 3 become RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and
        // TYPE_ALARM.
        switch (requestCode)
        {
        case 1:
            setItemAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            setItemAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            setItemAsSound(itemId, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }
        // Cleared after a direct set, whether or not the code matched a type.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Hands newPlaylist to the service while keeping its place in playback. If the service holds a
     * playlist that is not the same as this activity's but counts as the same playlist as
     * newPlaylist, the current index is carried over. If it holds some other playlist, the method
     * returns and the service keeps that one. Callers assign playlist before calling, so isEqualTo
     * compares against newPlaylist itself.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's own index is trusted only when it points at the item being
                    // played. Otherwise the playing item is looked up in newPlaylist, first as an
                    // item and then by URI; example: the service plays a track that sits at
                    // position 2 of newPlaylist, so the index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else
                        {
                            index = -1;
                        }
                    }
                    // When no valid index was found, newPlaylist keeps its own current index.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state goes with the playlist whenever the service had one, even when
                // isEqualTo matched.
                newPlaylist.playState = audioService.getPlayState();
            }
            // Runs whether or not the service had a playlist, and resets its error count for the
            // new list.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // One Toast is reused, so a new message replaces the one showing instead of queueing.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Saves the pending request and asks the user to allow system settings writes. The positive
     * button opens this package's write-settings screen with request code 50, whose result
     * onActivityResult handles; the other paths drop the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId)
    {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                    return;

                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.garlabex.dauziplusbellelavie"));
                    startActivityForResult(intent, 50);
                    return;

                default:
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                    return;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * Looks the label up lazily and ignores the text when the layout lacks it.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * A color of -1 means take the foreground color from the toolbar theme; when that attribute is
     * missing, activeColor keeps its previous value. The inactive tint is a secondary color
     * derived from the active one, or equals it when the theme is missing. Shuffle and repeat get
     * the inactive tint here; updateModeIcons later sets the right one for the current mode.
     */
    private void applyThemeColor(int color)
    {
        if (color == -1)
        {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0)
            {
                color = ThemeUtils.getForegroundColor(ThemeUtils.createThemeContext(this, themeRes));
                activeColor = color;
            }
        } else
        {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemeContext(this, themeRes), activeColor);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(activeColor);
        }
        TextView currentView = findViewById(R.id.time_current);
        if (currentView != null)
        {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = findViewById(R.id.time_total);
        if (totalView != null)
        {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the position holds an
     * item, the item is not a live stream and, for a ringtone, that the device has telephony. Each
     * failure ends with a long toast; success hands the item, folder and type to
     * SetRingtoneService, which reports back through SetRingtoneReceiver.
     */
    private void setItemAsSound(int position, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null)
                {
                    if (item.trackType.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.garlabex.dauziplusbellelavie.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.garlabex.dauziplusbellelavie.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.garlabex.dauziplusbellelavie.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundLabel(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Same lazy lookup as setTotalTimeText.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the index before setPlaylist, so the service receives the playlist already pointing at
     * the chosen track. Nothing is sent when the adapter has no item at that position or the
     * service is missing. The title view is dropped so the next update looks it up again.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            // The play action and class come from the service itself, and the index travels as
            // TRACK_INDEX.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.garlabex.dauziplusbellelavie.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            // audioService can still be set after a disconnect; the play intent is then reused to
            // bind.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            // When bound, the controls update right away; after a bind, the connection callback
            // updates them instead.
            updatePlayerUi();
        }
    }

    /**
     * Stores the text before touching the view, so it survives a missing view and is saved by
     * onSaveInstanceState.
     */
    private void setTrackTitle(String text)
    {
        trackTitleText = text;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Accepts only RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other
     * value, including request code 3, throws IllegalArgumentException, so request codes must be
     * mapped before they reach here.
     */
    private String getSoundLabel(int type)
    {
        int labelRes;
        if (type != RingtoneManager.TYPE_ALARM)
        {
            switch (type)
            {
            case RingtoneManager.TYPE_RINGTONE:
                labelRes = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelRes = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else
        {
            labelRes = R.string.alarm_sound;
        }
        return getString(labelRes);
    }

    /**
     * Asks the playlist manager to build the playlist from the track resource arrays and save it
     * afterwards. The manager is seeded with a playlist holding the asset path, current modes and
     * this class's name as id, but no tracks. The spinner starts here and stops on
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        // Uses the application context, so the intent does not hold this activity.
        Intent intent = new Intent("com.garlabex.dauziplusbellelavie.Audio624538.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio624538_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.assetPath = "Audio624538/playlist_1072310_612866_624538";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio624538_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.garlabex.dauziplusbellelavie.PlaylistManager.extra.FILES_RES_ID", R.array.Audio624538_track_files);
        intent.putExtra("com.garlabex.dauziplusbellelavie.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio624538_track_titles);
        intent.putExtra("com.garlabex.dauziplusbellelavie.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio624538_track_descriptions);
        intent.putExtra("com.garlabex.dauziplusbellelavie.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio624538_track_types);
        intent.putExtra("com.garlabex.dauziplusbellelavie.PlaylistManager.extra.FILENAME", "Audio624538_playlist.json");
        intent.putExtra("com.garlabex.dauziplusbellelavie.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter once, with this activity as click and context menu listener, or swaps
     * the playlist into the existing one, then restores the scroll position. A pending autoplay
     * starts only when the service is stopped, or paused on a different playlist, so a track
     * already playing or paused here is not restarted.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio624538));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: this reads isStopped() || (isPaused() &&
                // !samePlaylist); example: service playing another playlist gives false and no
                // autoplay.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrackAt(autoPlayTrackIndex);
                }
                // The index is cleared even when playback was not started, so it fires at most
                // once.
                autoPlayTrackIndex = -1;
            } else
            {
                if (!autoPlayPending)
                {
                    // Nothing is pending, so the flag needs no clearing.
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Puts the bar and the time label back to zero without touching the total time or the title.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Named file for the shuffle and repeat modes, separate from getPreferences, which holds the
     * list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.garlabex.dauziplusbellelavie.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadRepeatMode supplies OFF when no mode is stored, so the playlist and service fallbacks
     * apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            } else
            if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            } else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: the stored mode, then the playlist's, then the service's, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            } else
            if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            } else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void startBlink()
    {
        if (currentTimeBlinker != null)
        {
            currentTimeBlinker.start();
        }
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences preferences = getPrefs();
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences preferences = getPrefs();
        return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the row saved under listIndex in this activity's private preferences, defaulting
     * to the top.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int position = preferences.getInt("listIndex", 0);
            if (mLayoutManager != null)
            {
                mLayoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's play state name and current index
     * when a playlist exists.
     */
    private void saveListPosition()
    {
        if (mLayoutManager != null)
        {
            // NO_POSITION, meaning no row is fully visible, is stored as 0.
            int position = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
            {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads each mode through the fallback chain, so icons match what a toggle would read.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Compares by isSamePlaylist rather than identity; false when either the service or the
     * playlist is missing.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony()
    {
        // A missing TelephonyManager is treated as having telephony.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checked first by setItemAsSound, before any playlist lookup.
     */
    private static boolean isExternalStorageMounted()
    {
        // Read-only media does not count.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * -1 for the background leaves the bar's color unchanged; the foreground goes to
     * applyThemeColor, where -1 means take it from the theme.
     */
    @Override
    protected final void setToolbarColors(int background, int foreground)
    {
        if (background != -1)
        {
            backgroundColor = background;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColor(foreground);
    }

    /**
     * Each entry's group id names the action and its item id carries the row position;
     * onContextItemSelected reads both back. The info entry is added only when the row has an
     * item, and the ringtone entry also requires telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrackAt(position);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio624538_activity_title);
    }

    @Override
    protected final boolean shouldShowAds()
    {
        return adGate.shouldShow(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAdLayout()
    {
        super.refreshAdLayout();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Code 50 is the return from the write-settings screen. If writing is now allowed the pending
     * request continues to the storage permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingItemId != -1)
                {
                    setAsSoundWithPermission(pendingRequestCode, pendingItemId);
                }
            } else
            {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop become service intents. Previous and next go to the service only when
     * it plays this playlist; otherwise they just move this playlist's index and redraw the rows,
     * so the next play starts there.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist the index defaults to 0.
                intent.putExtra("com.garlabex.dauziplusbellelavie.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.garlabex.dauziplusbellelavie.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else
        if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else
        if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else
        if (id == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else
            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else
            if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between its two modes; repeat below cycles OFF, ONE_TRACK,
            // ALL_TRACKS and back to OFF.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else
        if (id == R.id.indicator_repeat)
        {
            switch (getRepeatMode())
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    /**
     * Dispatches context menu choices. Item id -1 goes to the superclass. Group 6 opens progress
     * dialog 3, and onPrepareDialog then starts the info load for pendingTrackInfoItem. Every
     * handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemId = menuItem.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(itemId);
                if (item != null)
                {
                    pendingTrackInfoItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 pass the write-settings check first and then the storage permission. The
        // request code 1, 2 or 3 is mapped later to a RingtoneManager type.
        switch (groupId)
        {
        // Example: ringtone on row 5 with settings writable calls setAsSoundWithPermission(1, 5);
        // otherwise the write-settings dialog runs first and onActivityResult resumes it.
        case 1:
            if (ringtoneAllowed)
            {
                if (canWriteSettings())
                {
                    setAsSoundWithPermission(1, itemId);
                } else
                {
                    requestWriteSettingsPermission(1, itemId);
                }
            }
            break;

        case 2:
            if (notificationAllowed)
            {
                if (canWriteSettings())
                {
                    setAsSoundWithPermission(2, itemId);
                } else
                {
                    requestWriteSettingsPermission(2, itemId);
                }
            }
            break;

        case 3:
            if (alarmAllowed)
            {
                if (canWriteSettings())
                {
                    setAsSoundWithPermission(3, itemId);
                } else
                {
                    requestWriteSettingsPermission(3, itemId);
                }
            }
            break;

        case 4:
            if (shareAllowed)
            {
                // The chooser is started only when a share intent was built; a missing playlist or
                // item shows a toast instead.
                Intent intent = null;
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null)
                    {
                        String text = describeTrack(item);
                        String shareText = text.length() == 0 ? getString(R.string.listening_to, SourceInfo.getName(this, sourceId)) : text;
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null)
                {
                    startActivity(intent);
                }
            }
            break;

        case PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY:
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(itemId);
                if (item != null && item.isRemote() && !item.trackType.isLiveStream())
                {
                    // A fresh request code keeps this PendingIntent from matching an earlier one,
                    // since PendingIntents with equal intents and request code share one token and
                    // extras alone do not tell them apart.
                    int requestCode = IdGenerator.nextId();
                    Playlist currentPlaylist = playlist;
                    String title = item.title;
                    Intent playIntent = new Intent("com.garlabex.dauziplusbellelavie.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.garlabex.dauziplusbellelavie.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.garlabex.dauziplusbellelavie.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null)
                    {
                        playIntent.putExtra("com.garlabex.dauziplusbellelavie.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.garlabex.dauziplusbellelavie.extra.PLAYLIST_MANAGER_PREFIX", Audio624538_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                    {
                        playIntent.putExtra("com.garlabex.dauziplusbellelavie.extra.TITLE", title);
                    }
                    // Besides the index, playlist id and manager prefix, the play intent carries a
                    // PendingIntent that reloads the saved playlist file.
                    Intent loadIntent = Audio624538_PlaylistManager.createLoadIntent(this, "Audio624538_playlist.json");
                    playIntent.putExtra("com.garlabex.dauziplusbellelavie.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (pendingIntent != null)
                    {
                        // A bound cache service takes the download directly; otherwise the
                        // DOWNLOAD action is started with autoplay set and the play PendingIntent
                        // attached.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(item.uri, false, true, pendingIntent);
                        } else
                        {
                            Intent downloadIntent = new Intent("com.garlabex.dauziplusbellelavie.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.garlabex.dauziplusbellelavie.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.garlabex.dauziplusbellelavie.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.garlabex.dauziplusbellelavie.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        break;
                    }
                    // Reached only when PendingIntent.getService returned null.
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
            }
            break;

        case PlaylistAdapter.GROUP_DOWNLOAD:
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(itemId);
                if (item != null && item.isRemote() && !item.trackType.isLiveStream())
                {
                    // Without a bound cache service the download goes through the DOWNLOAD action
                    // with autoplay off.
                    if (audioCacheService == null)
                    {
                        Intent intent = new Intent("com.garlabex.dauziplusbellelavie.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.garlabex.dauziplusbellelavie.extra.FROM_URI", item.uri);
                        intent.putExtra("com.garlabex.dauziplusbellelavie.extra.AUTOPLAY", false);
                        startService(intent);
                        break;
                    }
                    audioCacheService.startDownload(item.uri);
                }
            }
            break;

        case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD:
            // Cancelling needs the bound cache service; without it nothing happens.
            if (playlist != null && audioCacheService != null)
            {
                AudioItem item = playlist.getItem(itemId);
                if (item != null)
                {
                    audioCacheService.cancelDownload(item.uri);
                }
            }
            break;

        case PlaylistAdapter.GROUP_PLAY:
        case PlaylistAdapter.GROUP_RESUME:
            playTrackAt(itemId);
            break;

        case PlaylistAdapter.GROUP_PAUSE:
            // Pause and stop act only when the service plays this playlist and the chosen row is
            // its current track.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
                audioService.errorCount = 0;
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;

        case PlaylistAdapter.GROUP_STOP:
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
                audioService.errorCount = 0;
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        // For the current track of this playlist the service seeks to 0; for any row the cache's
        // stored value for its URI is reset to 0 when the cache service is bound. Rows redraw only
        // if something changed.
        case PlaylistAdapter.GROUP_RESTART:
            if (audioService != null && playlist != null)
            {
                boolean changed = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                    {
                        audioCacheService.setItemValue(playlist.getUri(itemId), 0);
                    }
                    changed = true;
                } else
                if (audioCacheService != null)
                {
                    audioCacheService.setItemValue(playlist.getUri(itemId), 0);
                    changed = true;
                }
                if (changed)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        case PlaylistAdapter.GROUP_DELETE_DOWNLOAD:
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(itemId);
                if (item != null)
                {
                    // Without a bound cache service the deletion goes through the DELETE action.
                    if (audioCacheService == null)
                    {
                        Intent intent = new Intent("com.garlabex.dauziplusbellelavie.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.garlabex.dauziplusbellelavie.extra.FROM_URI", item.uri);
                        startService(intent);
                        break;
                    }
                    audioCacheService.deleteCached(item.uri);
                }
            }
            break;

        default:
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up the screen in order: inflate the controls, wire the buttons, create the list,
     * restore saved state, read the autoplay extra, then choose the playlist source. An expandable
     * playlist is loaded through the manager unless it is already loading or expanding, in which
     * case only the flags and spinner are restored; a plain one is built at once from the resource
     * arrays.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio624538_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout file instead of taking
            // a replacement id.
            stub.setInflatedId(View.NO_ID);
            // If nothing was inflated the stub is hidden.
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain the recycler; there is no null check here.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        if (sourceId == -1)
        {
            sourceId = SourceInfo.getDefaultId(this);
        }
        boolean restoringTrackInfo;
        // Also true when an info load was in flight, since dialog 3 will reopen and restart it.
        if (bundle != null)
        {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key must match the one written in onSaveInstanceState exactly.
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            trackTitleText = bundle.getString("StatusText");
            if (trackTitleText != null)
            {
                setTrackTitle(trackTitleText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // Autoplay of the first track is not requested on a fresh create.
        autoPlayPending = false;
        if (!Audio624538_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio624538_track_types, R.array.Audio624538_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Reload at once when restoring track info, otherwise accept a playlist up to a day old
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else
            {
                // Built directly from the four resource arrays; refreshList attaches it, and
                // autoplay waits for the service if it is not yet connected.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.assetPath = "Audio624538/playlist_1072310_612866_624538";
                Playlist.Builder tracks = builder.addTracks(this, R.array.Audio624538_track_files, R.array.Audio624538_track_titles, R.array.Audio624538_track_descriptions, R.array.Audio624538_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else
        {
            if (bundle == null)
            {
                // A fresh start while the manager is busy recomputes the flags; after recreation
                // they came from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio624538_track_types, R.array.Audio624538_track_files);
            }
            if (Audio624538_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // -1 takes the control colors from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the indeterminate progress dialog shown
     * while info loads. A created dialog is reused until removeDialog, and onPrepareDialog fills
     * it before each show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialogInterface, int which)
                {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialogInterface)
                {
                    showingTrackInfo = false;
                }
            }).create();
            break;

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialogInterface)
                {
                    // Cancelling dialog 3 stops the loader and forgets the item, so no info dialog
                    // follows.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * The share item becomes an always-visible action only when showShareAction is set, and the
     * refresh item exists only for expandable playlists; a spinner requested before the menu
     * existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshProgress();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.buildOptionsMenu(menuInflater, menu);
    }

    /**
     * Cancels any info load and drops the service reference before the superclass tears down.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list position first, so refreshList restores it after expansion. Shuffle
     * choices apply the mode but report not handled, so super.onOptionsItemSelected also receives
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled;
        switch (menuItem.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.share:
            // Share text prefers the service's now playing text plus its current item's web URI;
            // without a service track it describes this playlist's current item; if still empty it
            // names the source.
            String text = "";
            if (audioService != null && audioService.hasCurrentTrack())
            {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.hasWebUri())
                {
                    if (text.length() > 0)
                    {
                        text = text + " ";
                    }
                    text = text + current.uri;
                }
            } else
            if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                text = describeTrack(playlist.getCurrentItem());
            }
            String shareText = text.length() == 0 ? getString(R.string.listening_to, SourceInfo.getName(this, sourceId)) : text;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the scroll position on every pause, so returning to the screen restores it.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        isRetaining = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the right loader for dialog 3. Live
     * streams fetch their status page with HtmlLoader unless that page failed lastingly before;
     * other tracks read tags from the asset with AssetInfoLoader or from the URI with
     * TrackInfoLoader.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Sections with a null or empty value are hidden together with their heading and
            // divider. Non-empty ones are shown.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    // An empty title shows track_has_no_title instead.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll restore is tied to a shown description, since that is the
                        // section that can overflow.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Restore the scroll position once the layout is done
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else
        if (id == 3)
        {
            // With no pending item there is nothing to load, so the progress dialog is removed on
            // the next loop turn.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                if (item.trackType.isLiveStream())
                {
                    if (isDifferentFromLast(item.uri))
                    {
                        pendingTrackInfoItem = item;
                        HtmlLoader.ResultListener listener = new HtmlLoader.ResultListener() {

                            @Override
                            public void onTrackInfoLoaded(TrackInfo info)
                            {
                                showTrackInfoDialog(item, info);
                            }

                            @Override
                            public void onError(String uri, int errorKind)
                            {
                                // Only a lasting error marks the page as bad; a passing one is
                                // tried again.
                                if (errorKind == HtmlLoader.ERROR_HTTP || errorKind == HtmlLoader.ERROR_NOT_SHOUTCAST)
                                    lastBadHtml = uri;
                            }
                        };
                        HtmlLoader htmlLoader = new HtmlLoader(listener);
                        trackInfoTask = htmlLoader;
                        htmlLoader.execute(new String[] {
                            item.uri
                        });
                        return;
                    }
                    // The page failed lastingly before, so the dialog opens at once with only the
                    // title and description.
                    showTrackInfoDialog(item, TrackInfo.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                TrackMetadataListener listener = new TrackMetadataListener() {

                    @Override
                    public void onMetadataLoaded(final String title, final String artist, final String album, final String year)
                    {
                        // Clears the task fields here and posts the dialog swap to handler, as
                        // showTrackInfoDialog does.
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    // A non-empty title from the tags wins over the playlist
                                    // title.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset())
                {
                    AssetInfoLoader assetLoader = new AssetInfoLoader(listener);
                    trackInfoTask = assetLoader;
                    try
                    {
                        String uri = item.uri;
                        String folder = playlist.audioFolder;
                        // Example: folder audio and URI a.mp3 give audio/a.mp3; with no folder the
                        // URI is used as the asset name.
                        String assetName = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetLoader.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(assetName)
                        });
                        return;
                    }
                    catch (IOException e)
                    {
                        // openFd failed, so the load is abandoned and the progress dialog removed
                        // without showing any info.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Neither live nor asset, so tags are read from the URI.
                TrackInfoLoader fileLoader = new TrackInfoLoader(listener);
                trackInfoTask = fileLoader;
                fileLoader.execute(new String[] {
                    item.uri
                });
                return;
            }
            if (handler != null)
            {
                handler.post(new Runnable() {

                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes, read through the
     * same fallbacks the toggles use.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode)
                {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 map to RingtoneManager TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and
     * TYPE_ALARM (4). The pending fields are cleared for every code, including those passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setItemAsSound(pendingItemId, 1);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setItemAsSound(pendingItemId, 2);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setItemAsSound(pendingItemId, 4);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Reloads an expandable playlist on return: a status of EXPANDED expands again from the
     * resources, SAVED loads the saved file if it is under a day old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.resetSession();
            PlaylistStatus status = Audio624538_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Flags a configuration-change retention before the superclass builds its object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key here must match the one onCreate reads. The dialog's scroll offset is read live
     * from its scroll view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (pendingTrackInfoItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", trackTitleText);
    }

    /**
     * Binds the audio service with a START intent unless a bind is live or pending, binds the
     * cache service, registers the three local receivers once each, and refreshes the controls.
     * Each step is undone in onStop.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerStyle = PodcastPreferences.getPlayerStyle(this);
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.garlabex.dauziplusbellelavie.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.garlabex.dauziplusbellelavie.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // Records whether the bind succeeded, so onStop unbinds only a real binding.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garlabex.dauziplusbellelavie.broadcast.STATE_CHANGED");
            filter.addAction("com.garlabex.dauziplusbellelavie.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garlabex.dauziplusbellelavie.broadcast.POSITION_CHANGED");
            filter.addAction("com.garlabex.dauziplusbellelavie.broadcast.TRACK_CHANGED");
            filter.addAction("com.garlabex.dauziplusbellelavie.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garlabex.dauziplusbellelavie.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garlabex.dauziplusbellelavie.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garlabex.dauziplusbellelavie.Audio624538.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garlabex.dauziplusbellelavie.Audio624538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garlabex.dauziplusbellelavie.Audio624538.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garlabex.dauziplusbellelavie.Audio624538.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garlabex.dauziplusbellelavie.Audio624538.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls even before the connection arrives; the connection callback
        // refreshes them again.
        updatePlayerUi();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers, drops
     * cached views and stops the spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio624538_PlaylistManager.isSavingOrExpanding(this))
        {
            saveCurrentPlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.garlabex.dauziplusbellelavie.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.garlabex.dauziplusbellelavie.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded playlist replaces this one but
     * keeps the current shuffle and repeat modes, is synced into the service and attached to the
     * list; a failed load falls back to expanding from the resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.garlabex.dauziplusbellelavie.Audio624538.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced: the service is updated only if it
                // exists and holds no playlist or the same playlist as the old one. && binds
                // tighter than ||.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio624538_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // Writes the loaded playlist back with the modes just applied.
                    saveCurrentPlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayState() == AudioService.PlayState.Paused)
                    {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.garlabex.dauziplusbellelavie.Audio624538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            if ("com.garlabex.dauziplusbellelavie.Audio624538.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio624538_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // Stops the spinner even when the manager returned no playlist.
                stopRefreshProgress();
                return;
            }
            if ("com.garlabex.dauziplusbellelavie.Audio624538.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.garlabex.dauziplusbellelavie.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws IllegalArgumentException for a status that is not a
                    // PlaylistStatus name; only ERROR_EXPANDING is acted on.
                    switch (PlaylistStatus.valueOf(status))
                    {
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors the service's state into the controls. Every broadcast is ignored while the service
     * plays another playlist, so this screen never shows another playlist's progress.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.garlabex.dauziplusbellelavie.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.garlabex.dauziplusbellelavie.extra.STATE");
                // valueOf throws if the STATE extra is missing or not a PlayState name.
                switch (AudioService.PlayState.valueOf(state))
                {
                // Preparing shows the pause button and zeroes the progress while the track loads.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    showCurrentTime();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    showCurrentTime();
                    // A real title is cleared on stop, while the no_track placeholder is left
                    // alone.
                    if (trackTitleText != null && !trackTitleText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    updatePlayerUi();
                    updatePlayPauseButtons(true);
                    showCurrentTime();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    // The current-time label blinks while paused. The other states call
                    // showCurrentTime, which stops the blinking and shows the label.
                    startBlink();
                    break;

                default:
                    break;
                }
                // Rows are redrawn after every state change so their play indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.garlabex.dauziplusbellelavie.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing extra reads as position 0.
                    int position = intent.getIntExtra("com.garlabex.dauziplusbellelavie.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }
            if ("com.garlabex.dauziplusbellelavie.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.garlabex.dauziplusbellelavie.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the placeholder. Non-empty text is blanked while the service
                // is stopped and the title shows something other than the placeholder.
                if (text != null && text.length() != 0)
                {
                    if (audioService != null && audioService.getPlayState() == AudioService.PlayState.Stopped && trackTitleText != null && !trackTitleText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                } else
                {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if ("com.garlabex.dauziplusbellelavie.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.garlabex.dauziplusbellelavie.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache state of every track in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * through it on the background thread.
         */
        Audio624538 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // With a service present, each track's cache entry has its downloaded flag checked
            // against the file on disk, queued downloads are restarted when allowed, stale PLAYING
            // or STREAMING states become STOPPED, and the current track's state is set from the
            // player. Without a service only the downloaded flags are checked. Returns whether
            // anything changed.
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean cacheReadable = NetworkUtils.isCacheReadable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist plays, current is AudioItem.empty(); isCurrent is then
                    // used only together with playingThis.
                    AudioItem current = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;
                            boolean isCurrent = track.matches(current);
                            if (activity.audioCacheService.hasEntry(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    // A flag says downloaded but the cache is unreadable or the
                                    // file is gone, so the flag is cleared.
                                    if (!(cacheReadable && activity.isCachedFileAvailable(cacheItem.path)))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else
                                if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    if (cacheReadable && activity.isCachedFileAvailable(cacheItem.path))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                if (downloadAllowed && status == CacheItem.Status.QUEUED)
                                {
                                    if (track.isRemote() && !track.trackType.isLiveStream())
                                    {
                                        activity.audioCacheService.startDownload(track.uri);
                                    }
                                } else
                                if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!playingThis || !isCurrent))
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThis && isCurrent)
                            {
                                CacheItem.Status newStatus;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else
                                    {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        // A current track that is neither playing nor paused keeps
                                        // its status.
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setItemState(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // No service, so play states are left alone and only downloaded flags are
                    // reconciled with the files.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasEntry(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    if (cacheReadable && activity.isCachedFileAvailable(cacheItem.path))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else
                                {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (cacheReadable && activity.isCachedFileAvailable(cacheItem.path))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed to Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // onStop cancels the task, so a cancelled run does not touch the list; otherwise rows
            // redraw only when a cache entry changed.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
