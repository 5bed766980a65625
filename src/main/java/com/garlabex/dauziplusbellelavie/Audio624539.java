/*
 * Shows one audio playlist as a scrolling list under a play bar with play, pause, previous, next,
 * shuffle and repeat controls, and drives playback through a bound audio service and a bound cache
 * service. onStart binds both services and registers local broadcast receivers, and onStop undoes
 * each of those steps, so every start connects afresh. Audio service broadcasts update the seek
 * bar, time labels and title. Playlist manager broadcasts replace the playlist field after a load
 * or expand, with the list itself passed through the manager's static current-playlist slot rather
 * than the intent. Shuffle and repeat modes live in shared preferences and are copied onto both
 * the activity's and the service's playlist. Context menu choices set tracks as system sounds
 * after permission checks, share text, show track info dialogs or drive cache downloads.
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

/********************************************************************
 *
 * An activity that lists the tracks of an audio playlist
 * and controls their playback.
 *
 */
public class Audio624539 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{

    // track info stuff
    volatile String lastBadHtml;
    /**
     * Item whose track info is being fetched. The track info menu choice sets it, onPrepareDialog
     * reads it to pick a loader, onSaveInstanceState keeps it across recreation, and it is cleared
     * once loading finishes, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Loader started by onPrepareDialog for the pending item; cancelled when the progress dialog
     * is cancelled or the activity is destroyed, and nulled when results arrive.
     */
    TrackInfoTask infoTask;
    private View trackInfoView;
    /**
     * True while the track info dialog is up. The dialog's OK and cancel handlers clear it, and
     * the dialog views are only refilled when it is set.
     */
    boolean showingTrackInfo;
    /**
     * The track info fields below are what the info dialog displays; onSaveInstanceState stores
     * each of them so a recreated activity can rebuild the dialog text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the description area, captured on save and reapplied by a posted
     * scroll when the views are refilled.
     */
    int trackInfoScrollY;

    // toolbar settings
    private int controlsBackground;

    // activity status
    private boolean retainingInstance;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several
     * branches compare it with the no-track string to decide whether the title shows a real track
     * and may be overwritten or blanked.
     */
    private String statusText;
    /**
     * Records a refresh animation request made before the options menu exists; onCreateOptionsMenu
     * starts the animation once it has found the refresh item.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set when the playlist is expandable,
     * and the menu drops the item otherwise.
     */
    private boolean needRefreshAction;
	private Playlist playlist;
    /**
     * True when the track resource arrays call for expansion by the playlist manager; it decides
     * whether onStop saves the list and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    private static boolean autoShowProgress = true;

    // play controls
    private MenuItem refreshItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    // list view
    protected RecyclerView recyclerView;
    /**
     * Permission request carried across the rationale dialog, the system prompt or the settings
     * screen; -1 means none. With pendingItemId it tells the result callbacks which sound type to
     * set and for which row.
     */
    private int pendingRequestCode = -1;
    /**
     * Row position for the pending request, read back by onRequestPermissionsResult and
     * onActivityResult; -1 means none.
     */
    private int pendingItemId = -1;
    protected LinearLayoutManager layoutManager;

	// other stuff...
	private Toast toast = null;
    /**
     * Refreshed from podcast preferences in every onStart.
     */
    private PlayerStyle playerStyle = PlayerStyle.STREAM;
    private CacheListener pendingAction;
    /**
     * Display rotation captured at creation.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. Whichever of
     * onServiceConnected or refreshList first has both a playlist and a service acts on it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    // context menu and share options
    private boolean ringtoneAllowed = false;
    /**
     * Each of these flags gates one context menu entry when the menu is built, and the matching
     * handler checks the same flag again before acting.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean showShareAction = false;
    /**
     * Visibility the blinker applies on its next tick; the tick flips it afterwards, so the label
     * alternates.
     */
    private boolean currentTimeVisible = false;

	// color theme support
	private int activeColor = 0xDFFFFFFF;
	/**
	 * Both colors start at the same value and are replaced in applyThemeColors; the active color
	 * marks a shuffle or repeat mode that is on, the inactive one a mode that is off.
	 */
	private int inactiveColor = 0xDFFFFFFF;

	// index of the label used when sharing
	int sourceId = -1;

	/**
	 * Static, so one helper is shared by every instance of this activity.
	 */
	private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();

	/**
	 * A BroadcastReceiver that listens for messages from
	 * AudioService and updates the player controls accordingly.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Every broadcast is dropped unless the service is playing this activity's list, so the
		 * bar never mirrors another playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
            if (!isPlayingThisList())
                return;

			if ("com.garlabex.dauziplusbellelavie.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.garlabex.dauziplusbellelavie.extra.STATE");
				// valueOf throws IllegalArgumentException for a name outside PlayState and
				// NullPointerException when the extra is missing.
				AudioService.PlayState playState = AudioService.PlayState.valueOf(state);
				switch (playState)
				{
					case Stopped:
						// onStop nulls seekBar, so it is looked up again before being reset to
						// zero.
						if (seekBar == null)
							seekBar = findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						// hide pauseButton, show playButton
						updatePlayPauseButtons(false);
						// reset text blinking
						showCurrentTime();
                        // Blanks the title only while it shows a track; the no-track message is
                        // left as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
						break;
					case Preparing:
                        // Preparing takes its title from the service so the new track name appears
                        // before playback begins.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
						// hide playButton, show pauseButton
						updatePlayPauseButtons(true);
						// reset text blinking
						showCurrentTime();
						// Reuses the field as it stands; unlike the Stopped branch, no lookup is
						// done here.
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Playing:
						// update seek bar
						updateSeekBar();
						// ensure view mode is correct
						updatePlayPauseButtons(true);
						// reset text blinking
						showCurrentTime();
						break;
					case Paused:
						// show playButton and hide pauseButton
						updatePlayPauseButtons(false);
						// begin text blinking
						if (currentTimeBlinker != null)
							currentTimeBlinker.start();
						break;
					default:
						break;
				}
                // Rows draw play state, so they are redrawn after every state change of this list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
			else if ("com.garlabex.dauziplusbellelavie.broadcast.POSITION_CHANGED".equals(action))
			{
                if (seekBar != null)
                {
                    // The reported position goes both to the bar and, formatted by TimeFormat, to
                    // the time label; with no seek bar nothing is updated.
                    int pos = intent.getIntExtra("com.garlabex.dauziplusbellelavie.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
			}
			else if ("com.garlabex.dauziplusbellelavie.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String s = intent.getStringExtra("com.garlabex.dauziplusbellelavie.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track message. Non-empty text is blanked when the
				// service is stopped and the title already shows something other than no-track,
				// which matches the Stopped branch so a stale title does not come back.
				if (s == null || s.length() == 0)
					s = getString(R.string.no_track);
				else if (audioService != null &&
                         audioService.getPlayState() == AudioService.PlayState.Stopped &&
                         statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					s = "";
				}
				setTrackTitle(s);
			}
			else if ("com.garlabex.dauziplusbellelavie.broadcast.TRACK_CHANGED".equals(action))
			{
                // ignored
			}
			else if ("com.garlabex.dauziplusbellelavie.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.garlabex.dauziplusbellelavie.extra.ERROR_MESSAGE");
				// A missing message leaves the title unchanged; otherwise the error text replaces
				// it and is stored in statusText.
				if (message != null)
                    setTrackTitle(message);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
            String action = intent.getAction();
            if ("com.garlabex.dauziplusbellelavie.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.garlabex.dauziplusbellelavie.SetRingtoneService.ERROR".equals(action))
            {
            }
		}
	}

	/**
	 * Receives results from the playlist manager service. The loaded or expanded list is read from
	 * the manager's static current playlist, so the receiver only learns from the intent which
	 * step finished.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
            if ("com.garlabex.dauziplusbellelavie.Audio624539.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This must be worked out before the playlist field is replaced, because isSamePlaylist
                // compares against the old list. A service that has no playlist yet counts as
                // playing this one.
                boolean playingThisList =
                        (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // get repeat and shuffle mode from prefs
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Modes are read before the field changes, while getRepeatMode and getShuffleMode
                // can still fall back to the old list.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // set locally
                Playlist p = Audio624539_PlaylistManager.getCurrentPlaylist();
                // A null current playlist leaves the field, the list and the service untouched.
                if (p != null)
                {
                    playlist = p;
                    // transfer repeat and shuffle modes to local playlist
                    playlist.repeatMode = repeatMode;
                    // Saved preferences win over the modes stored with the loaded list, so a
                    // toggle made before loading finished is kept.
                    playlist.shuffleMode = shuffleMode;
                    // Hands the new list to the service while keeping the service's current track
                    // selected in it.
                    applyPlaylistToService(playlist);
                    // refresh display
                    refreshList();
                    // repeat and shuffle
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // save the loaded playlist
                    savePlaylist();
                    // apply changes
                    if (playingThisList)
                    {
                        // Only when the service was on this list, or had none, does it switch to
                        // the new object; a service playing another list keeps that list.
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    // show player state
                    updateSeekBar();
                    // Restarts the paused blink, since replacing the list and updating the bar
                    // stops showing the paused state.
                    if (audioService != null && isPlayingThisList() &&
                        audioService.getPlayState() == AudioService.PlayState.Paused)
                    {
                        if (currentTimeBlinker != null)
                            currentTimeBlinker.start();
                    }
                }
            }
            else if ("com.garlabex.dauziplusbellelavie.Audio624539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the saved file did not load, the list is rebuilt by expansion instead.
                expandPlaylist();
            }
            else if ("com.garlabex.dauziplusbellelavie.Audio624539.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as a load, except no save here, since the expand request asked the
                // manager to save after expanding, and the refresh animation is ended.
                boolean playingThisList =
                        (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // get repeat and shuffle mode from prefs
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio624539_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    // transfer repeat and shuffle modes to local playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    // refresh display
                    refreshList();
                    // repeat and shuffle
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // apply changes
                    if (playingThisList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // Runs even when no playlist came back, so the spinner ends after every expand
                // result.
                stopRefreshAnimation();
            }
            else if ("com.garlabex.dauziplusbellelavie.Audio624539.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // nothing to do
            }
            else if ("com.garlabex.dauziplusbellelavie.Audio624539.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra key carries a different prefix from the action; valueOf throws
                // for a name outside PlaylistStatus.
                String s = intent.getStringExtra("com.garlabex.dauziplusbellelavie.PlaylistManager.extra.STATUS");
                if (s != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch(status)
                    {
                        // Only a failed expansion needs handling here, to end the refresh
                        // animation; other statuses are ignored.
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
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
			// The rows show the cache state, so they are redrawn when it changes.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

    /**
     * Reconciles the cache service's entries with the files on disk and with what the audio
     * service is playing, on a background thread, then redraws the list if any entry changed. The
     * creator must set activity before execute, and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio624539 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Stays false when there is no playlist or cache service, so the list is not redrawn.
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Both checks are taken once per run; every item in this pass sees the same
                // values.
                boolean cacheReadable = NetworkUtils.isCacheReadable();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // remember what item is playing
                    boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list is playing, an empty item stands in for the current one so
                    // no row matches as active.
                    AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int n = activity.playlist.size();
                    // Checking isCancelled on each pass lets the cancel from onStop end a long
                    // scan early.
                    for(int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean active = item.matches(currentItem);
                        // Rows with no cache entry skip the file checks but may still get a play
                        // state below when they are the active track.
                        if (activity.cacheService.hasEntry(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // A downloaded flag with an unreadable cache or a missing file is
                            // cleared, so the row no longer claims a local copy.
                            if (cacheItem.downloaded)
                            {
                                // apparently downloaded
                                if (!(cacheReadable && activity.isCachedFileAvailable(cacheItem.path)))
                                {
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                            {
                                // apparently downloaded
                                if (cacheReadable && activity.isCachedFileAvailable(cacheItem.path))
                                {
                                    // mark it as present and accounted for
                                    activity.cacheService.setItemFlag(uri, true);
                                }
                                else
                                {
                                    // set state to no cache
                                    activity.cacheService.setItemState(uri, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.Status state = cacheItem.status;
                            // A queued entry is pushed to download again when downloads are
                            // allowed, but only for remote items that are not live streams.
                            if (downloadAllowed && state == CacheItem.Status.QUEUED)
                            {
                                // ensure it's downloading
                                if (item.isRemote() && !item.trackType.isLiveStream())
                                    activity.cacheService.startDownload(item.uri);
                            }
                            else if ((state == CacheItem.Status.PLAYING ||
                                      state == CacheItem.Status.STREAMING) && (!playingThisList || !active))
                            {
                                // finished now!
                                activity.cacheService.setItemState(uri, CacheItem.Status.STOPPED);
                                // An entry still marked playing or streaming that is not the
                                // active track of the playing list is marked stopped.
                                changed = true;
                            }
                        }
                        // The active track's entry follows the service: streaming, playing or
                        // paused. When the service is in none of those states, continue skips
                        // setting changed.
                        if (playingThisList && active)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setItemState(uri, CacheItem.Status.STREAMING);
                                else
                                    activity.cacheService.setItemState(uri, CacheItem.Status.PLAYING);
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemState(uri, CacheItem.Status.PAUSED);
                            }
                            else
                                continue;
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without an audio service only the file checks run; play states in the
                    // entries are left alone.
                    int n = activity.playlist.size();
                    for(int i = 0; i < n && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (!activity.cacheService.hasEntry(uri))
                            continue;
                        CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                        if (cacheItem.downloaded)
                        {
                            if (cacheReadable && activity.isCachedFileAvailable(cacheItem.path))
                                continue;
                            activity.cacheService.setItemFlag(uri, false);
                        }
                        else
                        {
                            if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                                continue;
                            if (cacheReadable && activity.isCachedFileAvailable(cacheItem.path))
                                activity.cacheService.setItemFlag(uri, true);
                            else
                                activity.cacheService.setItemState(uri, CacheItem.Status.NONE);
                        }
                        changed = true;
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object o)
        {
            // doInBackground returns an autoboxed boolean, so the cast cannot fail.
            boolean changed = (Boolean)o;
            // A cancelled task does not redraw, since onStop may already have torn the screen
            // down.
            if (!isCancelled())
            {
                if (changed)
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
    /**
     * Sync task from the latest cache connection; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcast manager used for every receiver registered in onStart and unregistered in
     * onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set when the audio connection comes up and nulled in onDestroy; every use checks it for null
     * first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

	// service connections
	private boolean serviceBound = false;
    /**
     * Set from bindService's return value in onStart and cleared on disconnect or in onStop, where
     * it decides whether to unbind.
     */
    private boolean cacheBound;
    /**
     * Set whenever bindService is called for the audio service. onServiceConnected does not clear
     * it; onStop clears it together with serviceBound, and onStart skips binding while either is
     * set.
     */
    private boolean bindPending = false;
	/**
	 * Brings the screen in line with the service once bound: refreshes the bar, adopts or installs
	 * the playlist, plays any pending autoplay track and redraws the shuffle and repeat
	 * indicators.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName compName, IBinder binder)
		{
			LocalBinder audioBinder = (LocalBinder)binder;
			// The service comes from the binder's serviceReference; later steps check audioService
			// for null before using it.
			audioService = (AudioService)audioBinder.serviceReference.get();
			serviceBound = true;
            // insure correct track is shown, playing mode, etc.
			updateSeekBar();
            if (audioService != null && isPlayingThisList())
            {
                if (audioService.getPlayState() == AudioService.PlayState.Paused)
                {
                    // A service already paused on this list gets the blinking time at once.
                    if (currentTimeBlinker != null)
                        currentTimeBlinker.start();
                }
            }
            // auto play selected track upon connect?
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a non-empty list keeps it; a service with no list or an empty one
                // receives the activity's list.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // When the service holds an equivalent list, the activity adopts the service's
                    // instance so both share one object. setShuffleMode uses hasSameOrder to
                    // avoid shuffling it twice.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // From here on, changes to the activity's list, such as shuffle or current
                        // index, act on the service's own object.
                        playlist = servicePlaylist;
                        // already have playlist
                        audioService.errorCount = 0;
                        // Auto resume is turned off on each path that hands the service a list
                        // from this screen.
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // set service playlist if it doesn't have one yet
                    audioService.setPlaylist(playlist);
                    // The error count is reset whenever the service gets a list from this screen.
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }
                // begin playback
                if (autoPlayTrack >= 0)
                {
                    // seek to specific track and play from there
                    playTrackAt(autoPlayTrack);
                    // Both autoplay requests are cleared once acted on, so refreshList does not
                    // start the same track again.
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    // play from start
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            // repeat and shuffle
            updateShuffleIndicator(getShuffleMode());
            // Modes are redrawn after the list choice above, since getRepeatMode and
            // getShuffleMode may fall back to the list or the service.
            updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only serviceBound changes; audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder)
        {
            // The cache service is taken from the binder before the flag is set and any cache work
            // begins.
            cacheService = (AudioCacheService)((LocalBinder)binder).serviceReference.get();
            cacheBound = true;
            // The working file is set first, then the repository file is merged in, so the sync
            // task below reads a merged view.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge(CACHE_REPOSITORY_FILE);
            // A new sync task is started on each connect; onStop cancels the previous one.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio624539.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName component)
        {
            cacheBound = false;
            // A disconnect also forgets any pending cache action.
            pendingAction = null;
        }
    };

    /**
     * Set false in onCreate and by every path that consumes it; when true, refreshList or
     * onServiceConnected play the first track once the list and service are both present.
     */
    private boolean autoPlayFirst;

	// blinker
	private BlinkHelper currentTimeBlinker = new BlinkHelper(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
                // Each tick applies the stored visibility and then flips it, so the label
                // alternates between shown and hidden while paused.
                currentTimeView.setVisibility(currentTimeVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeVisible = !currentTimeVisible;
			}
		}
	});

	// seek handler
	private SeekBar seekBar;
	/**
	 * Main-thread handler used to post track info results and error runnables; it is final and
	 * created with the activity, so it is never null.
	 */
	private final Handler handler = new Handler();
	/**
	 * Moves the seek bar and current time label once per second. It reschedules itself on the seek
	 * bar only while the service reports playing, so after a pause or stop the loop ends after at
	 * most one more tick.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null || seekBar == null)
				return;
			int pos = audioService.getCurrentPosition();
			// A position of -1 means the service has none to report; the label then reads 0:00.
			if (pos != -1)
			{
				// update play position
				seekBar.setProgress(pos);
				// update text
				setCurrentTime(TimeFormat.format(pos));
			}
			else
			{
				seekBar.setProgress(pos);
				setCurrentTime("0:00");
			}
			// if track is still playing, update one sec later
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
	};

	/**
	 * Swaps the refresh menu item for a progress layout. Before onCreateOptionsMenu has found the
	 * item, it only records the request, and the menu code starts the animation later.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else
		{
			// start once the refresh action exists
			startProgressWhenReady = true;
		}
	}

	/**
	 * Restores the plain refresh item and drops any recorded request, so a later menu build does
	 * not restart it.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, null);
		startProgressWhenReady = false;
	}

	/**
	 * Aligns the whole play bar with the service. When the service plays this list it enables the
	 * bar, sets its maximum to the duration, shows position, total time and title, and starts the
	 * updater while playing; otherwise it disables and zeroes everything and shows the no-track
	 * title.
	 */
	private void updateSeekBar()
	{
		// Looked up on every call, because onStop nulls the field.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
		if (audioService != null && isPlayingThisList())
		{
			seekBar.setEnabled(true);
			if (audioService.hasCurrentTrack())
			{
				seekBar.setMax(audioService.getDuration());
				// The service's title is written only when no real title is on screen. playTrackAt
				// nulls titleView to force this write for a newly chosen track.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());
				int pos = audioService.getCurrentPosition();
				String time;
				if (pos != -1)
				{
					seekBar.setProgress(pos);
					time = TimeFormat.format(pos);
				}
				else
				{
					seekBar.setProgress(0);
					time = "0:00";
				}
				setCurrentTime(time);
				int duration = audioService.getDuration();
				// A duration of -1 means unknown and shows as 0:00.
				setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else
			{
				seekBar.setProgress(0);
			}
			// A new listener is set on each call and replaces the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
				{
					// Only drags by the user seek. When another list is playing, the label still
					// follows the thumb but the service is not asked to seek.
					if (fromUser && audioService != null)
					{
						if (isPlayingThisList())
							audioService.seekTo(progress);
						setCurrentTime(TimeFormat.format(progress));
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
			// Buttons follow the service's real state; the method ends here so the idle reset
			// below is skipped.
			updatePlayPauseButtons(audioService.isPlaying());
			return;
		}
		// Idle path: no service, or the service is playing another list.
		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		updatePlayPauseButtons(false);
		setCurrentTime("0:00");
		setTotalTime("0:00");
		setTrackTitle(getString(R.string.no_track));
		showCurrentTime();
		// Rows are redrawn so none of them keeps showing a play state.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * Puts the current playlist in the manager's static slot and starts the manager's SAVE action;
	 * the intent only carries the file name, so the slot is filled before the service starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.garlabex.dauziplusbellelavie.Audio624539.PlaylistManager.action.SAVE", null,
				this, Audio624539_PlaylistManager.class);
		intent.putExtra("com.garlabex.dauziplusbellelavie.PlaylistManager.extra.FILENAME",
				"Audio624539_playlist.json");
		Audio624539_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stops blinking and leaves the label visible; nothing happens unless both the blinker and the
	 * view exist.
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
	 * Builds the "listening to" text for the given item.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Example: title Song, artist A, no album, year 1999 gives Song (A, 1999); only a
				// year gives Song (1999). With none of the three, the title stays bare.
				if (hasArtist || hasAlbum || hasYear)
				{
					String s = title + " (";
					if (hasArtist)
					{
						s = s + artist;
						if (hasAlbum)
							s = s + ", " + album;
						if (hasYear)
							s = s + ", " + year;
					}
					else if (hasAlbum)
					{
						s = s + album;
						if (hasYear)
							s = s + ", " + year;
					}
					else if (hasYear)
					{
						s = s + year;
					}
					title = s + ")";
				}
				// Items with a web URI get it appended after a space, as in Song (A) followed by
				// the URI.
				text = item.hasWebUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else
			{
				// Without a title the URI stands in; with neither, the text stays empty.
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					text = item.uri;
			}
		}
		// Even a null item yields the listening_to text, formatted around an empty string.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Asks the manager to load the saved JSON and passes maxAgeMillis for its age check. onCreate
	 * passes 86400000 ms, one day, normally and 0 when track info state is being restored;
	 * onRestart also passes one day.
	 */
	private void loadPlaylistFile(long maxAgeMillis)
	{
		Intent intent = new Intent("com.garlabex.dauziplusbellelavie.Audio624539.PlaylistManager.action.LOAD", null,
				this, Audio624539_PlaylistManager.class);
		intent.putExtra("com.garlabex.dauziplusbellelavie.PlaylistManager.extra.FILENAME",
				"Audio624539_playlist.json");
		intent.putExtra("com.garlabex.dauziplusbellelavie.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track selected in it.
	 */
	private void applyPlaylistToService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// When the service's list is not equal to the activity's current list, the new
				// list must be the same playlist as the service's, or nothing is handed over. The
				// service's current track is then carried into the new list: its own index is used
				// when it still points at the service's current item, otherwise the item is found
				// in the new list by identity and then by URI.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
								index = newPlaylist.indexOfUri(current.uri);
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's current index as it
					// was.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The play state is copied whenever the service has a list, even when the two
				// lists were equal.
				newPlaylist.playState = audioService.getPlayState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * SEQUENTIAL and unknown modes reset the icon and use the inactive color. SHUFFLE only
	 * recolors and keeps whatever icon was set before.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button == null)
			return;
		switch (mode)
		{
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Sets the mode on the activity's list and on the service's list, shuffling each when turning
	 * shuffle on. The service list is shuffled only when its order differs from the activity's
	 * after that first shuffle, which covers both fields holding one object. The mode is saved
	 * under PLAYLIST_MODE, which getShuffleMode reads first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// With no activity list, the service list is shuffled whenever shuffle is turned on.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
				servicePlaylist.shuffle();
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getSettings();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the next getShuffleMode already reads the new
				// value.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * OFF uses the plain icon in the inactive color; ONE_TRACK switches to the single-track icon;
	 * ALL_TRACKS uses the plain icon in the active color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView view = findViewById(R.id.indicator_repeat);
		if (view == null)
			return;
		switch (mode)
		{
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Sets the repeat mode on the service and on the activity's list, redraws the indicator and
	 * saves the mode under REPEAT_MODE; a null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSettings();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing by
	 * back goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service is on this list, so a service playing another list leaves play showing here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingThisList();
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	private void resetPendingRequest()
	{
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	/**
	 * Three outcomes. With the storage permission already held, the track is set at once and the
	 * pending request cleared. When a rationale is due, a dialog comes first and its OK opens the
	 * system prompt. Otherwise the prompt opens directly. The last two finish in
	 * onRequestPermissionsResult.
	 */
	private void requestStoragePermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		// onRequestPermissionsResult and onActivityResult read it back to find which track to set.
		pendingItemId = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						// The dialog answers later, so the request code is read back from the
						// field rather than the argument.
						if (which == DialogInterface.BUTTON_POSITIVE)
							ActivityCompat.requestPermissions(Audio624539.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
						else
							resetPendingRequest();
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						resetPendingRequest();
					}
				});
				return;
			}
			// The outcome arrives in onRequestPermissionsResult, which reads the position from
			// pendingItemId.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		// Request codes map to sound types: ringtone, notification or alarm; any other code sets
		// nothing.
		switch (requestCode)
		{
			case STORAGE_PERMISSION_REQUEST_RINGTONE:
				setTrackAs(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case STORAGE_PERMISSION_REQUEST_NOTIFICATION:
				setTrackAs(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case STORAGE_PERMISSION_REQUEST_ALARM:
				setTrackAs(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		resetPendingRequest();
	}

	/**
	 * One Toast is created lazily and reused, so a new message replaces the one showing.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Sends the user to the system write-settings screen for this package. onActivityResult checks
	 * again and, once allowed, continues with the storage permission step for the same row.
	 */
	private void requestSettingsPermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingItemId = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				if (which == DialogInterface.BUTTON_POSITIVE)
				{
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.garlabex.dauziplusbellelavie"));
					startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST);
				}
				else
					resetPendingRequest();
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				resetPendingRequest();
			}
		});
	}

	/**
	 * The view is looked up lazily; with no such view the call does nothing.
	 */
	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Colors the player controls; -1 takes the color from the toolbar theme.
	 */
	private void applyThemeColors(int color)
	{
		// With -1 the active color comes from the toolbar theme's foreground; when the theme
		// attribute is absent, activeColor keeps its current value.
		if (color == -1)
		{
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
				activeColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemeContext(this, themeId));
		}
		else
		{
			activeColor = color;
		}
		// The inactive color starts equal to the active one and is replaced by the theme's
		// secondary color when a toolbar theme exists.
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemeContext(this, themeId), activeColor);
		ImageView play = findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView title = findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(activeColor);
		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(activeColor);
		ImageView prev = findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView next = findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(activeColor);
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the row index is valid, the item
	 * is not a live stream, and for ringtones that the device has a phone radio. Each failure
	 * shows a toast and stops; otherwise SetRingtoneService gets the item, the playlist's audio
	 * folder and the sound type.
	 */
	private void setTrackAs(int position, int type)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.trackType.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (!canMakeCalls() && type == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.garlabex.dauziplusbellelavie.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.garlabex.dauziplusbellelavie.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
		intent.putExtra("com.garlabex.dauziplusbellelavie.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * The view is looked up lazily; with no such view the call does nothing.
	 */
	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Marks index current in the activity's list, gives the list to the service and starts the
	 * service's play action with TRACK_INDEX. The item is looked up through the adapter, so
	 * nothing plays while the list has no adapter or that row has no item.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.garlabex.dauziplusbellelavie.extra.TRACK_INDEX", index);
			startService(intent);
			// Nulling the title view makes updateSeekBar write the service's title for the new
			// track.
			titleView = null;
			// When not yet bound, it binds with the same play intent and returns;
			// onServiceConnected then refreshes the bar.
			if (!serviceBound)
			{
				bindPending = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
				return;
			}
			updateSeekBar();
		}
	}

	private void setTrackTitle(String title)
	{
		// The text is stored even when no title view exists, so later comparisons still see it.
		statusText = title;
		if (titleView == null)
			titleView = findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	private String getSoundTypeName(int type)
	{
		int resId;
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				// Only the three RingtoneManager types used in this screen are accepted; any other
				// value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Puts a playlist built without tracks, carrying asset path, modes and id, into the manager's
	 * static slot, then asks the manager to fill it from the resource arrays and save it. The
	 * answer comes back as PLAYLIST_EXPANDED or ERROR to the playlist receiver, which stops the
	 * animation started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.garlabex.dauziplusbellelavie.Audio624539.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio624539_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.assetPath = "Audio624539/playlist_1072310_612866_624539";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio624539_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.garlabex.dauziplusbellelavie.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio624539_track_files);
		intent.putExtra("com.garlabex.dauziplusbellelavie.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio624539_track_titles);
		intent.putExtra("com.garlabex.dauziplusbellelavie.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio624539_track_descriptions);
		intent.putExtra("com.garlabex.dauziplusbellelavie.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio624539_track_types);
		intent.putExtra("com.garlabex.dauziplusbellelavie.PlaylistManager.extra.FILENAME",
				"Audio624539_playlist.json");
		intent.putExtra("com.garlabex.dauziplusbellelavie.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first call and later only swaps its playlist, then restores the saved
	 * scroll position. With both a list and a service it acts on a pending autoplay request.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio624539));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListState();
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads stopped OR (paused AND another list). A
				// service that is playing, or paused on this list, is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !same)
					playTrackAt(autoPlayTrack);
				// Cleared whether or not the track was started, so the request is used only once.
				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending first-track request there is nothing more to do.
				if (!autoPlayFirst)
					return;
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !same)
					playTrackAt(0);
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * A fixed preferences file for shuffle and repeat modes, separate from the activity's own
	 * preferences that hold scroll state.
	 */
	private SharedPreferences getSettings()
	{
		return getSharedPreferences("com.garlabex.dauziplusbellelavie.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Falls back to the playlist, then the service, then OFF only when getSavedRepeatMode returns
	 * null, which happens only when getSettings does; a missing key already yields OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same fallback order as getRepeatMode, ending at SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences prefs = getSettings();
		// valueOf throws if the stored text is not a RepeatMode name.
		return (prefs != null) ?
				Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences prefs = getSettings();
		return (prefs != null) ?
				Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Scrolls to the first row saved by saveListState, or to row 0 when none was saved.
	 */
	private void restoreListState()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	private void saveListState()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, as with an empty list, and is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						// Play state and current index are stored alongside the scroll position.
						editor.putString("playerState", playlist.playState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isCachedFileAvailable(String path)
	{
		// A missing path or an empty one counts as unavailable; otherwise the cache service maps
		// the path to a file whose existence is checked.
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}

	private boolean isPlayingThisList()
	{
		// The test most of the screen runs before reflecting service state: both must exist and
		// the service's list must be the same playlist as this one.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Before Android M no runtime check exists, so writing settings counts as allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean canMakeCalls()
	{
		TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// An absent telephony service counts as able to call; only a reported phone type of NONE
		// blocks ringtones.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	protected final void setToolbarColors(int backgroundColor, int foregroundColor)
	{
		// A background of -1 leaves the controls background unchanged; the foreground goes through
		// applyThemeColors, where -1 means theme colors.
		if (backgroundColor != -1)
		{
			controlsBackground = backgroundColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(controlsBackground);
		}
		applyThemeColors(foregroundColor);
	}

	/**
	 * Group ids encode the action and item ids the row position; onContextItemSelected switches on
	 * the group and reads the row from the item id. Group 6 is track info and groups 1 to 4 are
	 * ringtone, notification, alarm and share.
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
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio, matching the check in setTrackAs.
			if (ringtoneAllowed && canMakeCalls())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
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

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions come from rows that no longer map to an item and are ignored.
		if (position < 0)
			return;
		playTrackAt(position);
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio624539_activity_title);
	}

	@Override
	protected final boolean shouldShowAds()
	{
		return adHelper.shouldShow(this, "none");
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

	@Override
	public void onBackPressed()
	{
        super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play resumes the current track of this list, or row 0 without a list; the
				// service gets this list first, so play also switches away from another list.
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.garlabex.dauziplusbellelavie.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.garlabex.dauziplusbellelavie.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			// While the service plays this list, previous and next go to the service; otherwise
			// only the activity's list cursor moves and the rows redraw.
			if (isPlayingThisList())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisList())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between the two shuffle modes and shows a toast naming the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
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

	/********************************************************************
	 *
	 * Creates this activity
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Inflates the play controls from a stub, wires the click listeners, sets up the list,
		// restores saved state, then obtains a playlist either through the manager or by building
		// it from the resource arrays.
		super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio624539_activity_title);

        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null)
                controlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prev = findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setOnClickListener(this);
        }
        final ImageButton next = findViewById(R.id.next);
        if (next != null)
        {
            next.setOnClickListener(this);
        }
        final ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setOnClickListener(this);
        }
        final ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setOnClickListener(this);
        }

        // get recycler view
        recyclerView = findViewById(R.id.recycler);
        // set to fixed size for adapters that do not change their content size
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager to order items in a row
        layoutManager = new LinearLayoutManager(this);
        // The layout manager is kept in a field because saveListState and restoreListState use it.
        recyclerView.setLayoutManager(layoutManager);

		// pick the label index used when sharing
		if (sourceId == -1)
		{
			sourceId = SourceInfo.getDefaultId(this);
		}

		// initialize other instance variables
        boolean restoringTrackInfo = false;

        // Restores track info, status text and menu state written by onSaveInstanceState; the
        // services and the playlist come back through binding and loading, not through the bundle.
        if (savedInstanceState != null)
        {
            // restore whether we're showing track info
            showingTrackInfo =
                savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            // A dialog that was showing, or a load that was pending, means the track info dialog
            // will be rebuilt.
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            // restore item from which track info is being fetched
            pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null)
                restoringTrackInfo = true;
            // restore track info
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            // restore current status text
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null)
            {
                // Puts the saved status text back before any service broadcast arrives.
                setTrackTitle(statusText);
            }
            // restore state of refresh button
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            // restore explode state
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // autoplay instructions...?
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent, meaning no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayFirst = false;

        // load playlist...
        if (!Audio624539_PlaylistManager.isLoadingOrExpanding(this))
        {
            // When no manager job is running, this instance decides how to get the playlist.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio624539_track_types, R.array.Audio624539_track_files);
            if (playlistExpandable)
            {
                // Expandable lists first try the saved file; the manager answers with
                // PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to an expansion.
                needRefreshAction = true;
                // check saved playlist file
                loadPlaylistFile(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Lists that need no expansion are built here from the resource arrays with the
                // saved modes and shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.assetPath = "Audio624539/playlist_1072310_612866_624539";
                Playlist.Builder resourceBuilder = builder.addTracks(this, R.array.Audio624539_track_files,
                        R.array.Audio624539_track_titles, R.array.Audio624539_track_descriptions,
                        R.array.Audio624539_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else
        {
            // A manager job from an earlier instance is running and its broadcast will deliver the
            // list. A fresh start recomputes the flags; a recreated activity keeps the restored
            // ones.
            if (savedInstanceState == null)
            {
                boolean expandable = Playlist.isExpandable(this,
                        R.array.Audio624539_track_types, R.array.Audio624539_track_files);
                playlistExpandable = expandable;
                needRefreshAction = expandable;
            }
            // ensure proper state if expanding...
            if (Audio624539_PlaylistManager.isExpanding(this))
            {
                // An expansion in progress shows the refresh animation, deferred until the menu
                // exists.
                startRefreshAnimation();
            }
        }

        // volume controls media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into its layout slot.
        LinearLayout contentLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentLayout);

        // remember the current rotation
        WindowManager window = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null)
        {
            // The rotation is read once, when a display is available.
            lastRotation = display.getRotation();
        }

		// -1 asks for colors from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public void onDestroy()
	{
        // A running info loader is cancelled so it does not report into a destroyed activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
		super.onDestroy();
	}

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row position set when the context menu was built; -1 goes
        // straight to the base class.
        int id = item.getItemId();
        if (id != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                case 1: // set as ringtone
                {
                    if (ringtoneAllowed)
                    {
                        // When settings may not be written yet, the settings screen comes first
                        // and leads on to the storage step; otherwise the storage step runs
                        // directly.
                        if (canWriteSettings())
                        {
                            requestStoragePermission(STORAGE_PERMISSION_REQUEST_RINGTONE, id);
                        }
                        else
                        {
                            requestSettingsPermission(STORAGE_PERMISSION_REQUEST_RINGTONE, id);
                        }
                    }
                    break;
                }
                case 2: // set as notification
                {
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(STORAGE_PERMISSION_REQUEST_NOTIFICATION, id);
                        }
                        else
                        {
                            requestSettingsPermission(STORAGE_PERMISSION_REQUEST_NOTIFICATION, id);
                        }
                    }
                    break;
                }
                case 3: // set as alarm
                {
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(STORAGE_PERMISSION_REQUEST_ALARM, id);
                        }
                        else
                        {
                            requestSettingsPermission(STORAGE_PERMISSION_REQUEST_ALARM, id);
                        }
                    }
                    break;
                }
                case 4: // share
                {
                    if (shareAllowed)
                    {
                        // Share text is built from the row's item; with no list or no item a toast
                        // is shown and nothing is shared.
                        Intent share = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null)
                            {
                                String s = getNowPlayingText(audioItem);
                                // Falls back to the source label when the built text is empty.
                                if (s.length() == 0)
                                {
                                    s = getString(R.string.listening_to,
                                            SourceInfo.getName(this, sourceId));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, s);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (share != null)
                            startActivity(share);
                    }
                    break;
                }
                case 6: // track info
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            // Only records the item and opens the progress dialog; onPrepareDialog
                            // starts the matching loader.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // For remote, non-live items, builds a play intent for the audio service with row
                // index, playlist id, manager prefix, title and a PendingIntent that reloads the
                // saved playlist. That play intent is wrapped in a PendingIntent and handed to the
                // cache service to fire after the download. Without a bound cache service, the
                // same request goes out as a DOWNLOAD intent.
                case PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY:
                {
                    // download and play
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            if (audioItem.isRemote() && !audioItem.trackType.isLiveStream())
                            {
                                // Fresh request codes keep each PendingIntent distinct from
                                // earlier ones built from an equal intent.
                                int requestCode = IdGenerator.nextId();
                                {
                                    Playlist p = playlist;
                                    String title = audioItem.title;
                                    Intent intent = new Intent("com.garlabex.dauziplusbellelavie.audio.action.PLAY", null, this, AudioService.class);
                                    intent.putExtra("com.garlabex.dauziplusbellelavie.extra.TRACK_INDEX", id);
                                    intent.putExtra("com.garlabex.dauziplusbellelavie.extra.PLAYER_TYPE", 0);
                                    if (p != null)
                                    {
                                        intent.putExtra("com.garlabex.dauziplusbellelavie.extra.PLAYLIST_ID", p.id);
                                    }
                                    intent.putExtra("com.garlabex.dauziplusbellelavie.extra.PLAYLIST_MANAGER_PREFIX", Audio624539_PlaylistManager.getPrefix());
                                    if (title != null && !title.isEmpty())
                                        intent.putExtra("com.garlabex.dauziplusbellelavie.extra.TITLE", title);
                                    Intent loadIntent = Audio624539_PlaylistManager.createLoadIntent(this, "Audio624539_playlist.json");
                                    intent.putExtra("com.garlabex.dauziplusbellelavie.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                    if (pendingIntent != null)
                                    {
                                        // have cache service?
                                        if (cacheService != null)
                                        {
                                            cacheService.download(audioItem.uri, false, true, pendingIntent);
                                        }
                                        else
                                        {
                                            Intent downloadIntent = new Intent("com.garlabex.dauziplusbellelavie.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.garlabex.dauziplusbellelavie.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.garlabex.dauziplusbellelavie.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.garlabex.dauziplusbellelavie.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(downloadIntent);
                                        }
                                    }
                                    else
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                // Remote, non-live items are downloaded through the bound cache service, or by a
                // DOWNLOAD intent when it is not bound; AUTOPLAY is false here.
                case PlaylistAdapter.GROUP_DOWNLOAD:
                {
                    // what this menu item does depends on if stream is playable
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            if (audioItem.isRemote() && !audioItem.trackType.isLiveStream())
                            {
                                Intent intent = null;
                                if (cacheService == null)
                                {
                                    intent = new Intent("com.garlabex.dauziplusbellelavie.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.garlabex.dauziplusbellelavie.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.garlabex.dauziplusbellelavie.extra.AUTOPLAY", false);
                                }
                                if (intent != null)
                                    startService(intent);
                                else
                                    cacheService.startDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs a bound cache service; otherwise the choice does nothing.
                case PlaylistAdapter.GROUP_CANCEL_DOWNLOAD:
                {
                    // cancel download
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                                cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Play and resume both start the row through playTrackAt.
                case PlaylistAdapter.GROUP_PLAY:
                case PlaylistAdapter.GROUP_RESUME:
                {
                    // play now
                    playTrackAt(id);
                    break;
                }
                // Pause acts only on the current row of the list the service is playing; other
                // rows are ignored.
                case PlaylistAdapter.GROUP_PAUSE:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isSame && playlist.isCurrentIndex(id))
                        {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Stop follows the same rule as pause.
                case PlaylistAdapter.GROUP_STOP:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isSame && playlist.isCurrentIndex(id))
                        {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // On the playing row, the service seeks to 0 and the cache's stored value is reset
                // when the cache service is bound. On any other row, only the cache value is
                // reset, which needs the cache service. The rows redraw when something was reset.
                case PlaylistAdapter.GROUP_RESTART:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean set = false;
                        if (isSame && playlist.isCurrentIndex(id))
                        {
                            // rewind
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setItemValue(playlist.getUri(id), 0);
                            set = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setItemValue(playlist.getUri(id), 0);
                            set = true;
                        }
                        if (set)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Deletes through the bound cache service, or by a DELETE intent when it is not
                // bound.
                case PlaylistAdapter.GROUP_DELETE_DOWNLOAD:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            Intent intent = null;
                            if (cacheService == null)
                            {
                                intent = new Intent("com.garlabex.dauziplusbellelavie.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.garlabex.dauziplusbellelavie.extra.FROM_URI", audioItem.uri);
                            }
                            if (intent != null)
                                startService(intent);
                            else if (cacheService != null)
                                cacheService.deleteCached(audioItem.uri);
                        }
                    }
                    break;
                }
                default:
                {
                    return super.onContextItemSelected(item);
                }
            }
            // Each handled group reports true, even when its checks meant nothing was done.
            return true;
        }
        else
        {
            return super.onContextItemSelected(item);
        }
    }

	@Override
	protected Dialog onCreateDialog(int what)
	{
		// Managed dialogs: a progress dialog while track info loads, and the track info dialog
		// itself.
		switch(what)
        {
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the loader and forgets the pending item,
                // but only while a loader is running.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;
            }
            case DIALOG_SHOW_TRACK_INFO:
            {
                // The view is kept in a field so updateTrackInfoViews can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            }
        }
		return super.onCreateDialog(what);
	}

    /**
     * Writes the track info fields into the track info dialog's views.
     */
	void updateTrackInfoViews()
	{
            // Each section, artist, album, year, stream status and description, shows heading,
            // divider and text together when its field is non-empty and hides all three otherwise.
            if (trackInfoView != null)
            {
                TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    String s = trackInfoTitle;
                    // An empty or missing title shows the placeholder string instead.
                    if (s == null || s.length() <= 0)
                        s = getString(R.string.track_has_no_title);
                    titleTextView.setText(s);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    // show it
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // hide it
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    // show it
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // hide it
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    // show it
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // hide it
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    // show it
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // hide it
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    // show it
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // restore scroll distance
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after layout, when the description already
                            // has its height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    // hide it
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
	}

    /**
     * Prepares to show a particular dialog.
     */
	@Override
	protected void onPrepareDialog(int what, Dialog dialog)
	{
		// Managed dialogs are reused, so this runs on every show: it refills the info dialog, and
		// for the progress dialog it starts the loader for the pending item.
		super.onPrepareDialog(what, dialog);
        if (what == DIALOG_SHOW_TRACK_INFO)
        {
            // individual text views...
            if (showingTrackInfo && trackInfoView != null)
                updateTrackInfoViews();
        }
        else if (what == DIALOG_GETTING_TRACK_INFO)
        {
            if (pendingItem != null)
            {
                if (pendingItem.trackType.isLiveStream())
                {
                    // live stream...
                    final AudioItem item = pendingItem;
                    // A URI equal to lastBadHtml skips the fetch and shows the item's own info
                    // with empty track info.
                    if (isDifferentFromLast(item.uri))
                    {
                        pendingItem = item;
                        AudioErrorCallback callback = new AudioErrorCallback(this, item);
                        infoTask = new HtmlLoader(callback);
                        infoTask.execute(item.uri);
                    }
                    else
                    {
                        // show the item's own info
                        onTrackInfoLoaded(item, TrackInfo.empty());
                    }
                }
                else
                {
                    AudioItem item = pendingItem;
                    pendingItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    // Assets are read through a file descriptor; other items are loaded by their
                    // URI.
                    if (item.isAsset())
                    {
                        infoTask = new AssetInfoLoader(callback);
                        // open asset and get audio metadata
                        AssetFileDescriptor afd;
                        try
                        {
                            String resourceName = item.uri;
                            // Asset items live under the playlist folder. For example, folder
                            // "music" and uri "a.mp3" open "music/a.mp3".
                            // A dialog restored after recreation comes before the playlist has loaded.
                            String folder = playlist != null ? playlist.audioFolder : "Audio624539/playlist_1072310_612866_624539";
                            // Asset items sit under the playlist folder; an empty folder leaves
                            // the URI as the asset name.
                            if (folder != null && !"".equals(folder))
                                resourceName = folder + "/" + resourceName;
                            afd = getAssets().openFd(resourceName);
                            infoTask.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // A failed open clears the pending state and posts a runnable that
                            // shows generic info for the item.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            // show generic track info
                            if (handler != null)
                            {
                                handler.post(new ResetTrackRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        infoTask = new TrackInfoLoader(callback);
                        infoTask.execute(item.uri);
                    }
                }
            }
            else
            {
                // A progress dialog with no pending item posts the error runnable instead of
                // loading.
                if (handler != null)
                    handler.post(new TrackInfoErrorRunnable(this));
            }
        }
	}

	/**
	 * Builds the options menu: share shown as an action only when showShareAction is set, refresh
	 * kept only when needRefreshAction is set. A deferred refresh animation starts once the item
	 * is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            // Dropping the reference makes startRefreshAnimation only record the request.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
		return super.buildOptionsMenu(inflater, menu);
	}

	/**
	 * Ticks the submenu entries that match the current shuffle and repeat modes; repeat OFF and
	 * unknown modes tick the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null)
		{
			SubMenu sub = mi.getSubMenu();
			if (sub != null)
			{
				int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem setting = sub.findItem(itemId);
				if (setting != null)
					setting.setChecked(true);
			}
		}
		mi = menu.findItem(R.id.repeat_mode);
		if (mi != null)
		{
			SubMenu sub = mi.getSubMenu();
			if (sub != null)
			{
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem setting = sub.findItem(itemId);
				if (setting != null)
					setting.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/********************************************************************
	 *
	 * Handles menu item selections
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        int itemId = item.getItemId();
		boolean handled = false;
		switch(itemId)
		{
			case R.id.goto_current_track:
                // This entry only shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
			case R.id.refresh:
			{
                // The scroll position is saved first, so restoreListState returns to it once the
                // expanded list is shown.
                saveListState();
                expandPlaylist();
                handled = true;
                break;
			}
			case R.id.share:
			{
				String nowPlaying = "";
                // Sharing prefers the service's title plus the URI when shown. Next it uses the
                // playlist's current item, and as a last resort the label chosen by
                // sourceId.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, s);
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasWebUri())
					{
						if (nowPlaying.length() > 0)
							nowPlaying += " ";
						nowPlaying += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					AudioItem audioItem = playlist.getCurrentItem();
					nowPlaying = getNowPlayingText(audioItem);
				}
				if (nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.listening_to, SourceInfo.getName(this, sourceId));
                }
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(share);
				handled = true;
				break;
			}
			// handled stays false for both shuffle items, so the base class also receives them.
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				// Repeat items take effect only when a playlist exists; otherwise they fall
				// through to the base class.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.stop:
			{
				// Stop is reported as handled even without a service.
				if (audioService != null)
				{
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

    /**
     * Blanks the track info fields and forgets the pending load.
     */
	void clearTrackInfo()
	{
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
		trackInfoScrollY = 0;
		infoTask = null;
		pendingItem = null;
	}

    /**
     * Rewrites the open track info dialog from the fields.
     */
	void refreshTrackInfoDialog()
	{
		// Refills the dialog only while it is showing and its view exists.
		if (showingTrackInfo && trackInfoView != null)
			updateTrackInfoViews();
	}

    /**
     * Fills in the track info dialog with the given info, which may be
     * empty, and shows it.
     *
     * @param item
     * @param trackInfo
     */
	void onTrackInfoLoaded(final AudioItem item, final TrackInfo trackInfo)
	{
        // Pending state is cleared at once; the dialog work runs in a runnable posted to the main
        // handler.
        infoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastInfo = "";
					// The shared empty TrackInfo is compared by identity. Only a real result adds
					// the stream title, after two line separators, and the status lines: online or
					// offline, current and unique listeners, peak, maximum and bitrate.
					if (trackInfo != null && trackInfo != TrackInfo.empty())
					{
                        final String lineSeparator = System.getProperty("line.separator");
                        String title = item.title;
                        if (trackInfo.getStreamTitle().length() > 0)
                            title += lineSeparator + lineSeparator + trackInfo.getStreamTitle();
                        trackInfoTitle = title;
                        // shoutcast-specific: concatenate listener info and bitrate
                        shoutcastInfo =
                            ((trackInfo.status != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + lineSeparator +
                            getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					else
					{
                        trackInfoTitle = item.title;
					}
					// add metadata
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are always blanked, and the description comes from
                    // the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog so onPrepareDialog fills the views.
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
				}
			});
		}
	}

    /**
     * Returns true if the given uri has not been marked as a bad
     * html url, else false.
     *
     * @param uri
     * @return
     */
	private boolean isDifferentFromLast(String uri)
	{
		// A null URI counts as not different, so live streams without a URI show their own info.
		return uri != null && !uri.equals(lastBadHtml);
	}

    /**
     * Bundle keys for onSaveInstanceState and the restore in onCreate; a renamed key loses that
     * value after recreation.
     */
    private static final String STATE_STATUS_TEXT = "StatusText";

    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";


    /**
     * Repository file merged into the cache service's working file when the cache connection comes
     * up.
     */
    private static final String CACHE_REPOSITORY_FILE = "Audio624539_cache.dat";

    /**
     * The three storage request codes double as the switch keys mapping a request to ringtone,
     * notification or alarm.
     */
    private static final int STORAGE_PERMISSION_REQUEST_RINGTONE = 1;

    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    /**
     * Dialog ids for showDialog and the managed-dialog callbacks.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final int STORAGE_PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int STORAGE_PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int SETTINGS_PERMISSION_REQUEST = 50;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Permission is checked again on return; the storage step then continues for the same row,
        // and a refusal clears the pending request.
        if (requestCode == SETTINGS_PERMISSION_REQUEST)
        {
            // check again for permission...
            boolean granted = canWriteSettings();
            if (granted)
            {
                if (pendingRequestCode != -1 && pendingItemId != -1)
                {
                    requestStoragePermission(pendingRequestCode, pendingItemId);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The row comes from pendingItemId, not from the result; a denied or empty result sets
        // nothing.
        switch (requestCode)
        {
            case STORAGE_PERMISSION_REQUEST_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAs(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case STORAGE_PERMISSION_REQUEST_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAs(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case STORAGE_PERMISSION_REQUEST_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAs(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Does not call the base implementation.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onStop()
	{
		super.onStop();
        // Expandable lists are saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio624539_PlaylistManager.isSavingOrExpanding(this))
        {
            // if our playlist needed dynamic expansion, save it to file
            savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
		// Unbinds even when only a bind is pending, so a connection still being made is released.
		if (serviceBound || bindPending)
		{
			unbindService(audioConnection);
			serviceBound = false;
            bindPending = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
		}
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
		}
        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
		}
        // Views cached by lazy lookups are dropped; later calls find them again.
        titleView = null;
        seekBar = null;
        // end refresh animation
        stopRefreshAnimation();
	}

	/********************************************************************
	 *
	 * Activity lifecycle method.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		// Saves scroll position, play state and current index each time the screen is paused.
		saveListState();
		// retainingInstance is set true by onRetainCustomNonConfigurationInstance and cleared
		// here.
		retainingInstance = false;
	}

	/********************************************************************
	 *
	 * Resumes this activity.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
    protected void onRestart()
	{
		super.onRestart();
        // Expandable lists are brought up to date on restart: an EXPANDED status starts a new
        // expansion, and a SAVED status reloads the file with a one-day maximum age.
        if (playlistExpandable)
        {
            AdManager.resetSession();
            final PlaylistStatus status = Audio624539_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                // start refresh
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // check age of file again, reload playlist if necessary
                loadPlaylistFile(86400000L);
            }
        }
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining this instance.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

        // The pending item is stored only while a load is outstanding; onCreate restarts the info
        // flow when it finds one.
        if (pendingItem != null)
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        outState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the view only while the info dialog is showing; otherwise
        // the stored value is not written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
	}

    /**
     * Binds the audio service with a START intent and the cache service, registers the four local
     * receivers, then refreshes the play bar. Each step is skipped when it is already done, so
     * repeated starts do not bind or register twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerStyle = PodcastPreferences.getPlayerStyle(this);
        // connect to audio service
        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            Intent intent = new Intent("com.garlabex.dauziplusbellelavie.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("com.garlabex.dauziplusbellelavie.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // The flag takes bindService's return value, so a failed bind leaves it false for the
            // next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // listen for messages
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garlabex.dauziplusbellelavie.broadcast.STATE_CHANGED");
            filter.addAction("com.garlabex.dauziplusbellelavie.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garlabex.dauziplusbellelavie.broadcast.POSITION_CHANGED");
            filter.addAction("com.garlabex.dauziplusbellelavie.broadcast.TRACK_CHANGED");
            filter.addAction("com.garlabex.dauziplusbellelavie.broadcast.ERROR");
            // Each filter carries the default category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (cacheReceiver == null)
        {
            // Cache status changes and cache loads both redraw the list.
            IntentFilter filter = new IntentFilter("com.garlabex.dauziplusbellelavie.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.garlabex.dauziplusbellelavie.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garlabex.dauziplusbellelavie.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garlabex.dauziplusbellelavie.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garlabex.dauziplusbellelavie.Audio624539.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garlabex.dauziplusbellelavie.Audio624539.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garlabex.dauziplusbellelavie.Audio624539.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garlabex.dauziplusbellelavie.Audio624539.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garlabex.dauziplusbellelavie.Audio624539.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // get playing state and info
        updateSeekBar();
    }
}
