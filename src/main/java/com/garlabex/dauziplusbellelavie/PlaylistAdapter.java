/*
 * Rows are drawn from one held Playlist and read through getItem, which turns a null list or a bad
 * index into a null item, so a missing playlist gives zero rows and empty menus. onBindViewHolder
 * styles the current index and builds the status line from the playlist's play state and the cache
 * entry. The same two checks, isCurrent and getPlayState, drive addRowActions. A row's menu comes
 * from a long press through the ViewHolder, which calls the screen's listener before
 * addRowActions, so screen items always precede the row actions.
 */
package com.garlabex.dauziplusbellelavie;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row per track: the title, the description, the player
 * state on the current row and the download state from the shared cache. Each row opens its own
 * context menu: the screen adds its items, then the row adds the player and download actions
 * (groups 11 to 19, item id = the row position) that apply to it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Told the position of a tapped row; it can be RecyclerView.NO_POSITION (-1).
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Adds the screen's own items to a row's context menu.
     */
    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    // Context menu groups handled by the screens' onContextItemSelected.
    static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    /**
     * The groups run 11 to 19 and every row action uses the row position as its item id, so a
     * handler can pick the action from the group and the track from getItem(item id).
     */
    static final int GROUP_DOWNLOAD = 12;
    static final int GROUP_CANCEL_DOWNLOAD = 13;
    static final int GROUP_PLAY = 14;
    static final int GROUP_RESUME = 15;
    static final int GROUP_PAUSE = 16;
    static final int GROUP_STOP = 17;
    static final int GROUP_RESTART = 18;
    static final int GROUP_DELETE_DOWNLOAD = 19;

    /**
     * The shared cache file of AudioCacheService.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * Used only to resolve the status strings when a row is bound.
     */
    private final Context context;
    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * Inflated for every holder; row_title must exist because titleView is used without a null
     * check, while the other two views may be missing.
     */
    private final int rowLayout;
    /**
     * The only mutable field, replaced by setPlaylist; each reader copies it to a local once so
     * its null check and its use see the same list.
     */
    private Playlist playlist;

    /**
     * @param playlist may be null (no rows)
     * @param rowLayout the row layout, holding TextViews row_title, row_description and row_status
     */
    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist, @LayoutRes int rowLayout) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * The track at position, or null for an invalid position or no playlist.
     */
    public AudioItem getItem(int position) {
        // Reading the field once keeps the null check, the index check and the lookup on one list.
        Playlist list = playlist;
        if (list == null || !list.isValidIndex(position)) {
            return null;
        }
        return list.getItem(position);
    }

    /**
     * Swaps the playlist (null allowed) and redraws.
     */
    public void setPlaylist(Playlist p) {
        playlist = p;
        // A full notify is used because the new list may differ in size and in every row.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        Playlist list = playlist;
        return list == null ? 0 : list.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself; the parent is
        // passed only for layout params.
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // A recycled row for an invalid position is cleared so it does not keep another track's
        // text.
        if (item == null) {
            holder.titleView.setText("");
            setText(holder.descriptionView, "");
            setText(holder.statusView, "");
            return;
        }
        boolean current = isCurrent(position);
        // An empty title falls back to the track URI, so the title line is never blank for a valid
        // item.
        holder.titleView.setText(item.title.length() > 0 ? item.title : item.uri);
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // The activated state lets the row background mark the current track.
        holder.itemView.setActivated(current);
        setText(holder.descriptionView, item.description);

        // For the current track that is playing and downloaded, this gives the playing text, " ·
        // ", then the downloaded text. A non-current track with no cache entry gives "", so
        // setText hides the status view.
        StringBuilder status = new StringBuilder();
        if (current) {
            status.append(context.getString(getStateText(getPlayState())));
        }
        int cacheText = getCacheText(getCacheItem(item));
        // Zero means the cache has nothing to show for this track.
        if (cacheText != 0) {
            if (status.length() > 0) {
                status.append(" \u00b7 ");
            }
            status.append(context.getString(cacheText));
        }
        setText(holder.statusView, status.toString());
    }

    /**
     * A null view is skipped for layouts without that TextView; null or empty text sets GONE so
     * the row collapses instead of leaving a blank line.
     */
    private static void setText(TextView view, String text) {
        if (view != null) {
            view.setText(text);
            view.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isCurrent(int position) {
        Playlist list = playlist;
        // The position check keeps NO_POSITION (-1) from reaching isCurrentIndex.
        return list != null && position >= 0 && list.isCurrentIndex(position);
    }

    /**
     * The playlist's player state; the player keeps it up to date while it plays this list.
     */
    private AudioService.PlayState getPlayState() {
        Playlist list = playlist;
        AudioService.PlayState state = list != null ? list.playState : null;
        // A missing playlist or an unset state both count as Stopped.
        return state != null ? state : AudioService.PlayState.Stopped;
    }

    private static int getStateText(AudioService.PlayState state) {
        switch (state) {
        case Preparing:
            return R.string.audio_player_state_preparing;

        case Playing:
            return R.string.audio_player_state_playing;

        case Paused:
            return R.string.audio_player_state_paused;

        // Stopped and any other state fall back to the plain current-row label, so the current row
        // always shows some status.
        default:
            return R.string.audio_row_current;
        }
    }

    /**
     * The cache entry of a track, or null when no cache is loaded.
     */
    private static CacheItem getCacheItem(AudioItem item) {
        // The cache is fetched by file name on every call; while it is not loaded, no download
        // status or download actions appear.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        return cache != null ? cache.getItem(item.uri) : null;
    }

    private static int getCacheText(CacheItem cacheItem) {
        if (cacheItem == null) {
            return 0;
        }
        // A downloaded entry shows as downloaded whatever its status.
        if (cacheItem.downloaded) {
            return R.string.audio_row_downloaded;
        }
        switch (cacheItem.status) {
        case QUEUED:
            return R.string.audio_row_queued;

        case DOWNLOADING:
            return R.string.audio_row_downloading;

        case ERROR:
            return R.string.audio_row_download_failed;

        // Any other status shows nothing.
        default:
            return 0;
        }
    }

    /**
     * Adds the row actions that apply to the track at position.
     */
    private void addRowActions(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        boolean current = isCurrent(position);
        AudioService.PlayState state = getPlayState();
        // Only the current row can be active or paused, so every other row gets Play and no Pause
        // or Stop. Example: the current row while Playing gets Pause and Stop, and Restart if it
        // is not a live stream.
        boolean active = current && (state == AudioService.PlayState.Playing || state == AudioService.PlayState.Preparing);
        boolean paused = current && state == AudioService.PlayState.Paused;
        CacheItem cacheItem = getCacheItem(item);
        // Remote audio files only: not live streams, nor podcast feeds not yet expanded.
        boolean downloadable = item.isRemote() && !item.trackType.isLiveStream()
                && item.trackType != AudioItem.TrackType.PODCAST;
        boolean downloaded = cacheItem != null && cacheItem.downloaded;
        // ERROR is not counted as downloading, so after a failed download the row offers Download
        // again rather than Cancel.
        boolean downloading = cacheItem != null
                && (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING);

        // Exactly one of Resume, Play or nothing is added: paused gives Resume, active gives
        // neither, and otherwise Play.
        if (paused) {
            menu.add(GROUP_RESUME, position, 0, R.string.audio_context_menu_resume);
        } else if (!active) {
            menu.add(GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
        }
        if (active) {
            menu.add(GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
        }
        if (active || paused) {
            menu.add(GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
        }
        // Restart is offered while playing or paused, or when the cache entry's value is positive.
        // Example: a non-current track with a value of 1200 gets Play and Restart.
        if (!item.trackType.isLiveStream() && (active || paused || (cacheItem != null && cacheItem.value > 0))) {
            menu.add(GROUP_RESTART, position, 0, R.string.audio_context_menu_restart);
        }
        // Download is offered only when no copy exists and none is queued or running; the three
        // download cases exclude each other.
        if (downloadable && !downloaded && !downloading) {
            menu.add(GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
        }
        if (downloaded) {
            menu.add(GROUP_DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * One row. A tap goes to the click listener; a long press opens the row's context menu.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * descriptionView and statusView may be null when the layout lacks them; setText handles
         * that.
         */
        final TextView titleView;
        final TextView descriptionView;
        final TextView statusView;

        ViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.row_title);
            descriptionView = view.findViewById(R.id.row_description);
            statusView = view.findViewById(R.id.row_status);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public final void onClick(View v) {
                    if (clickListener != null) {
                        // getAdapterPosition can be NO_POSITION during a layout change, and it is
                        // passed on as it is.
                        clickListener.onItemClick(getAdapterPosition());
                    }
                }
            });
            view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

                @Override
                public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    int position = getAdapterPosition();
                    // The menu stays empty for a row that is no longer bound to a position.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    if (contextMenuListener != null) {
                        // Screen items are added first, so they appear above the row actions.
                        contextMenuListener.onCreateItemContextMenu(menu, position);
                    }
                    addRowActions(menu, position);
                }
            });
        }
    }
}
