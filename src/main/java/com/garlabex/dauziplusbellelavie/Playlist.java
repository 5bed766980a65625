/*
 * Holds a fixed list of audio tracks with a movable cursor and shuffle and repeat rules, and
 * saves, restores or rebuilds such lists. Builder makes one from a screen's string-array
 * resources; PlaylistFile writes it as JSON through a temporary file and reads it back;
 * PlaylistExpander fetches podcast feeds and replaces each feed entry by its episodes. Every path
 * ends in the private constructor, which trims uris, resolves track types and freezes the lists.
 * Cursor moves in next and previous go through playOrder, which shuffles on demand in SHUFFLE
 * mode.
 */
package com.garlabex.dauziplusbellelavie;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * An ordered list of tracks with a cursor (the current index), a play order for shuffling and the
 * shuffle and repeat modes. Positions are list positions and never change: shuffling only changes
 * the order next() and previous() walk in.
 *
 * The tracks are fixed when the playlist is made and kept in unmodifiable lists, so size() and
 * getItem() may be called from any thread (CacheSyncTask reads them in the background). The
 * cursor and the play order are guarded by this object's lock.
 */
public class Playlist {

    private static final String TAG = "Playlist";

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * How the playlist came to be: AUTOMATIC ones are built by the screen from its resource
     * arrays, directly or through the playlist manager.
     */
    public enum LoadMode {
        AUTOMATIC
    }

    /**
     * Why the cursor moves on: MANUAL for a user's skip, AUTOMATIC for the end of a track.
     */
    public enum AdvanceReason {
        MANUAL,
        AUTOMATIC
    }

    /**
     * The identity of the playlist: the owning activity's class name. Playlists with the same id
     * are the same playlist, however they were built.
     */
    public String id;

    /**
     * Built playlists take the asset folder as their name; the expander hands it on as the
     * expanded playlist's audioFolder.
     */
    public String name;

    public String title;
    public String creator;
    public String description;
    public String imageName;

    /**
     * The asset folder that ASSET tracks are opened from, as audioFolder + "/" + uri. Empty when
     * there is none.
     */
    public String audioFolder;

    /**
     * The tracks as four parallel lists of the same length (uri, title, description and the type
     * in lower case). They are unmodifiable and agree with getItem().
     */
    public final List<String> files;
    public final List<String> titles;
    public final List<String> descriptions;
    public final List<String> trackTypes;

    public LoadMode loadMode = LoadMode.AUTOMATIC;

    /**
     * Setting SHUFFLE does not shuffle by itself; callers call shuffle() next. next() shuffles on
     * demand if they did not.
     */
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    public volatile RepeatMode repeatMode = RepeatMode.OFF;

    /**
     * The player's state for this playlist, kept up to date by the player service. Never null.
     */
    public volatile AudioService.PlayState playState = AudioService.PlayState.Stopped;

    /**
     * The AudioItems built from the same entries as the four string lists; indexOf, the equality
     * checks and the JSON writer all go through this list.
     */
    private final List<AudioItem> items;

    /**
     * -1 when no track is current.
     */
    private volatile int currentIndex = -1;

    /**
     * The shuffled play order: a permutation of the positions, or null until shuffle() runs.
     * Guarded by this.
     */
    private int[] shuffleOrder;

    /**
     * One generator shared by all playlists; java.util.Random may be used from several threads,
     * and shuffle calls it under the playlist's lock.
     */
    private static final Random RANDOM = new Random();

    /**
     * Entries of the lists past the end of files are ignored, and missing ones read as "". Each
     * type is parsed with its uri, so the stored types are always one of the four names.
     */
    private Playlist(final String id, final String name, final String audioFolder,
                     final List<String> files, final List<String> titles,
                     final List<String> descriptions, final List<String> trackTypes) {
        // Missing ids and names become "", so isSamePlaylist can call id.equals on a freshly built
        // playlist without a null check.
        this.id = nonNull(id);
        this.name = nonNull(name);
        this.audioFolder = nonNull(audioFolder);
        this.title = "";
        this.creator = "";
        this.description = "";
        this.imageName = "";
        // The count comes from files alone: with files ["x.mp3"] and titles ["a", "b", "c"] only
        // "a" is kept, and a missing titles list gives "".
        final int n = files != null ? files.size() : 0;
        final List<String> uris = new ArrayList<String>(n);
        final List<String> names = new ArrayList<String>(n);
        final List<String> texts = new ArrayList<String>(n);
        final List<String> types = new ArrayList<String>(n);
        final List<AudioItem> tracks = new ArrayList<AudioItem>(n);
        for (int i = 0; i < n; i++) {
            // Only the uri is trimmed; titles and descriptions keep their spacing.
            final String uri = nonNull(at(files, i)).trim();
            final String trackTitle = nonNull(at(titles, i));
            final String trackDescription = nonNull(at(descriptions, i));
            // parse gets the raw type and the trimmed uri; its one result feeds both the stored
            // name and the AudioItem, so the two always agree.
            final AudioItem.TrackType type = AudioItem.TrackType.parse(at(trackTypes, i), uri);
            uris.add(uri);
            names.add(trackTitle);
            texts.add(trackDescription);
            types.add(typeName(type));
            tracks.add(new AudioItem(uri, trackTitle, trackDescription, type));
        }
        // The lists were freshly filled above, so later changes to the caller's lists do not reach
        // the playlist.
        this.files = Collections.unmodifiableList(uris);
        this.titles = Collections.unmodifiableList(names);
        this.descriptions = Collections.unmodifiableList(texts);
        this.trackTypes = Collections.unmodifiableList(types);
        this.items = Collections.unmodifiableList(tracks);
    }

    /**
     * True when any entry of the arrays is a podcast feed, which only the playlist manager can
     * expand. Note the order: types first, then files. Missing arrays give false.
     */
    public static boolean isExpandable(final Context context, final int typesResId, final int filesResId) {
        // A null context answers false before any resource is read.
        if (context == null) {
            return false;
        }
        final Resources res = context.getResources();
        final String[] types = readArray(res, typesResId);
        final String[] files = readArray(res, filesResId);
        // The loop runs over types, so files entries past the end of types are never looked at,
        // and a missing file entry reaches parse as null.
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.TrackType.parse(types[i], at(files, i)) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /**
     * Null for an invalid index.
     */
    public AudioItem getItem(final int index) {
        // Bounds come first, so -1 or a stale index gives null rather than an exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * Null for an invalid index.
     */
    public String getUri(final int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Null when no track is current.
     */
    public AudioItem getCurrentItem() {
        // currentIndex is read once; a concurrent move yields the old or the new item, never an
        // exception.
        return getItem(currentIndex);
    }

    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * -1 clears the cursor. Other values outside the list are ignored.
     */
    public synchronized void setCurrentIndex(final int index) {
        // Invalid values are dropped silently, so toPlaylist can pass a saved index straight in: 5
        // on a three-track list leaves the cursor at -1.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(final int index) {
        // The index >= 0 test keeps -1 from matching an empty cursor.
        return index >= 0 && index == currentIndex;
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * The first position holding an item equal to the given one (see AudioItem.areSame), else -1.
     */
    public int indexOf(final AudioItem item) {
        if (item != null) {
            for (int i = 0; i < items.size(); i++) {
                // Matching uses AudioItem.equals on each stored item.
                if (item.equals(items.get(i))) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The first position whose item has this uri, else -1.
     */
    public int indexOfUri(final String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                // An exact, case-sensitive match against the trimmed uri stored at build time.
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Makes a new random play order. No item moves and the current item stays current; it goes
     * first in the new order, so next() plays every other track before coming back to it.
     */
    public synchronized void shuffle() {
        final int n = items.size();
        final int[] order = new int[n];
        // Starts from the identity order; the backward loop then swaps each slot i with a random
        // slot j in 0..i, which gives every permutation the same chance.
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        for (int i = n - 1; i > 0; i--) {
            final int j = RANDOM.nextInt(i + 1);
            final int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // Example: n = 4, current 2 and shuffled order [3, 2, 0, 1]: track 2 sits at position 1,
        // swaps with position 0, and the order becomes [2, 3, 0, 1].
        final int current = currentIndex;
        if (isValidIndex(current)) {
            final int pos = positionOf(order, current);
            order[pos] = order[0];
            order[0] = current;
        }
        // With no tracks the order is an empty array, which playOrder accepts because its length
        // matches.
        shuffleOrder = order;
    }

    /**
     * Moves the cursor to the next track of the play order (the shuffled one in SHUFFLE mode).
     * With no current track it goes to the first. An AUTOMATIC advance in ONE_TRACK mode keeps the
     * current track. At the end, ALL_TRACKS wraps to the start; otherwise the cursor stays and the
     * result is false. A MANUAL skip moves on even in ONE_TRACK mode.
     */
    public synchronized boolean next(final AdvanceReason reason) {
        final int n = items.size();
        if (n == 0) {
            return false;
        }
        final int current = currentIndex;
        // Repeating one track applies only to automatic advances with a valid cursor; with no
        // current track even ONE_TRACK moves to the first.
        if (reason == AdvanceReason.AUTOMATIC
                && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(current)) {
            return true;
        }
        // May call shuffle() in SHUFFLE mode when no order exists yet; the lock is already held
        // and Java locks are reentrant.
        final int[] order = playOrder(true);
        // -1 when no track is current, since no position of the order holds -1.
        final int pos = positionOf(order, current);
        final int nextPos;
        // Example in list order with n = 3: current 1 moves to 2; current 2 is last, so OFF and
        // ONE_TRACK return false and ALL_TRACKS moves to 0.
        if (pos < 0) {
            nextPos = 0;
        } else if (pos + 1 < n) {
            nextPos = pos + 1;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            nextPos = 0;
        } else {
            return false;
        }
        // The order maps a play position back to a list position, which becomes the cursor.
        currentIndex = order[nextPos];
        return true;
    }

    /**
     * Moves the cursor back along the play order. With no current track it goes to the first. At
     * the start, ALL_TRACKS wraps to the end; otherwise the cursor stays and the result is false.
     */
    public synchronized boolean previous() {
        final int n = items.size();
        if (n == 0) {
            return false;
        }
        final int[] order = playOrder(true);
        // Unlike next, previous takes no reason, so ONE_TRACK never holds the cursor here.
        final int pos = positionOf(order, currentIndex);
        final int prevPos;
        if (pos < 0) {
            prevPos = 0;
        } else if (pos > 0) {
            prevPos = pos - 1;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // Example in list order with n = 3: from 0, ALL_TRACKS goes to 2, while OFF returns
            // false and keeps 0.
            prevPos = n - 1;
        } else {
            return false;
        }
        currentIndex = order[prevPos];
        return true;
    }

    /**
     * Null-safe: true when other is this playlist or has the same id.
     */
    public boolean isSamePlaylist(final Playlist other) {
        if (other == null) {
            return false;
        }
        // Comparing ids makes two separately built copies of one screen's playlist the same
        // playlist.
        return other == this || id.equals(other.id);
    }

    /**
     * Stricter than isSamePlaylist: the same id, the same tracks in the same positions and the
     * same current index.
     */
    public boolean isEqualTo(final Playlist other) {
        if (other == this) {
            return true;
        }
        // items.equals compares position by position with AudioItem.equals, so the same tracks in
        // another order are not equal.
        return other != null
                && isSamePlaylist(other)
                && currentIndex == other.currentIndex
                && items.equals(other.items);
    }

    /**
     * True when other is this playlist, or its play order goes through the same tracks in the
     * same sequence. A playlist in SEQUENTIAL mode, or not yet shuffled, plays in list order.
     */
    public boolean hasSameOrder(final Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null) {
            return false;
        }
        // Each order is copied under its own lock, so the two locks are never held together.
        final int[] mine = orderSnapshot();
        final int[] theirs = other.orderSnapshot();
        // Different lengths mean different track counts; checking first keeps the loop below
        // within both arrays.
        if (mine.length != theirs.length) {
            return false;
        }
        for (int k = 0; k < mine.length; k++) {
            // Compares the tracks each playlist plays k-th, so playlists whose lists differ can
            // still match when their play sequences agree.
            if (!AudioItem.areSame(items.get(mine[k]), other.items.get(theirs[k]))) {
                return false;
            }
        }
        return true;
    }

    private synchronized int[] orderSnapshot() {
        // playOrder(false) never shuffles, so a snapshot does not create a shuffle order; the
        // clone keeps the live array from leaving the lock.
        return playOrder(false).clone();
    }

    /**
     * The order next() and previous() walk in. The caller holds the lock. With create set, SHUFFLE
     * mode shuffles first if shuffle() has not run yet.
     */
    private int[] playOrder(final boolean create) {
        final int n = items.size();
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Rebuilds when the stored order is missing or its length disagrees with the item
            // count.
            if (create && (shuffleOrder == null || shuffleOrder.length != n)) {
                shuffle();
            }
            // Without create, a missing order falls through to list order.
            if (shuffleOrder != null && shuffleOrder.length == n) {
                return shuffleOrder;
            }
        }
        // A fresh identity array on every call, so holding on to it never shows a later shuffle.
        final int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        return order;
    }

    /**
     * Linear search; -1 for an index not in the order, such as -1 itself.
     */
    private static int positionOf(final int[] order, final int index) {
        for (int k = 0; k < order.length; k++) {
            if (order[k] == index) {
                return k;
            }
        }
        return -1;
    }

    /**
     * The lower-case type name stored in trackTypes and in the playlist file.
     */
    private static String typeName(final AudioItem.TrackType type) {
        // Example: TrackType.FILE is stored as "file".
        return type.name().toLowerCase(Locale.US);
    }

    private static String nonNull(final String s) {
        return s != null ? s : "";
    }

    private static String at(final List<String> list, final int i) {
        return list != null && i >= 0 && i < list.size() ? list.get(i) : null;
    }

    private static String at(final String[] array, final int i) {
        return array != null && i >= 0 && i < array.length ? array[i] : null;
    }

    /**
     * A missing resource (id 0 or not found) reads as an empty array.
     */
    private static String[] readArray(final Resources res, final int resId) {
        // Id 0 is never a valid resource, so it reads as empty without a lookup.
        if (res == null || resId == 0) {
            return new String[0];
        }
        try {
            final String[] array = res.getStringArray(resId);
            return array != null ? array : new String[0];
        } catch (Resources.NotFoundException nfe) {
            // A missing array is logged and read as empty rather than failing the whole playlist.
            Log.w(TAG, "No string array " + resId, nfe);
            return new String[0];
        }
    }

    private static List<String> copyOf(final List<String> list) {
        // Always a fresh, modifiable list, so add and padOrCut can change it without touching the
        // source, which may be unmodifiable.
        return list != null ? new ArrayList<String>(list) : new ArrayList<String>();
    }

    /**
     * Builds a playlist from the screen's resource arrays. The caller sets the public fields; the
     * defaults are AUTOMATIC, SEQUENTIAL and OFF.
     */
    public static class Builder {

        /**
         * The asset folder, such as "Audio624538/playlist_1072310_612866_624538". It becomes
         * both the playlist's audioFolder and its name.
         */
        public String assetPath;

        /**
         * The playlist's identity, the owning activity's class name.
         */
        public String id;

        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<String> files = new ArrayList<String>();
        private final List<String> titles = new ArrayList<String>();
        private final List<String> descriptions = new ArrayList<String>();
        private final List<String> trackTypes = new ArrayList<String>();

        /**
         * The context is not kept: addTracks reads through the one it is given.
         */
        public Builder(final Context context) {
        }

        /**
         * Appends one track per entry of the files array. The other arrays may be shorter (their
         * missing entries read as "") or longer (their extra entries are ignored).
         */
        public Builder addTracks(final Context context, final int filesResId, final int titlesResId,
                                 final int descriptionsResId, final int typesResId) {
            // A null context gives no resources, so every array reads empty and no tracks are
            // added.
            final Resources res = context != null ? context.getResources() : null;
            final String[] f = readArray(res, filesResId);
            final String[] t = readArray(res, titlesResId);
            final String[] d = readArray(res, descriptionsResId);
            final String[] ty = readArray(res, typesResId);
            // Calls add up: a second addTracks appends after the tracks of the first.
            for (int i = 0; i < f.length; i++) {
                files.add(f[i]);
                titles.add(at(t, i));
                descriptions.add(at(d, i));
                trackTypes.add(at(ty, i));
            }
            return this;
        }

        /**
         * Never null. The builder can be used again; later builds do not share state with this one.
         */
        public Playlist build() {
            // assetPath goes in as both name and audioFolder; the constructor copies the builder's
            // lists, so later addTracks calls do not change this playlist.
            final Playlist playlist = new Playlist(id, assetPath, assetPath, files, titles, descriptions, trackTypes);
            // A mode set to null on the builder falls back to the same default as the field.
            playlist.loadMode = loadMode != null ? loadMode : LoadMode.AUTOMATIC;
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            return playlist;
        }
    }

    /**
     * Saves a playlist to, and reads it back from, a JSON file in the app's private files
     * directory. One instance does one job: new PlaylistFile() then read() and toPlaylist(), or
     * new PlaylistFile(playlist) then write().
     *
     * A playlist manager cancels a read by assigning state = CANCELLED from the main thread. The
     * read then stops without throwing, and never overwrites CANCELLED. A write ignores it, so a
     * save is never cut short.
     */
    public static class PlaylistFile {

        public enum LoaderState {
            IDLE,
            READING,
            PARSING,
            WRITING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * The updater finds the field named "state" by reflection; it must stay a volatile field
         * of type LoaderState, or class initialization fails.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistFile, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistFile.class, LoaderState.class, "state");

        /**
         * The same charset is used for writing and reading, so non-ASCII titles read back as
         * written.
         */
        private static final Charset UTF_8 = Charset.forName("UTF-8");

        /**
         * Version 1 of the file format; toPlaylist tolerates missing and unknown keys.
         */
        private static final int FORMAT_VERSION = 1;

        public volatile LoaderState state = LoaderState.IDLE;

        /**
         * When the file was written, in epoch milliseconds. write() stamps it; read() reads it.
         */
        public long savedAtMillis;

        private final Playlist playlist;

        private JSONObject json;

        public PlaylistFile() {
            this.playlist = null;
        }

        public PlaylistFile(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isParsing() {
            return state == LoaderState.PARSING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Moves to the next state unless the file was cancelled meanwhile.
         */
        private boolean moveTo(final LoaderState next) {
            // Retries when another thread changed the state between the read and the
            // compare-and-set; only CANCELLED stops it, so no transition here ever replaces a
            // cancel.
            while (true) {
                final LoaderState current = state;
                if (current == LoaderState.CANCELLED) {
                    return false;
                }
                if (STATE.compareAndSet(this, current, next)) {
                    return true;
                }
            }
        }

        /**
         * Reads and parses the file: READING, PARSING, then DONE. A missing file throws
         * FileNotFoundException; an unreadable or malformed one throws IOException. Both leave
         * FAILED. A cancelled read returns quietly.
         */
        public void read(final Context context, final String filename) throws FileNotFoundException, IOException {
            // Cleared first, so after a failed or cancelled read toPlaylist returns null instead
            // of an earlier result.
            json = null;
            // A file cancelled before reading starts returns at once without opening the file.
            if (!moveTo(LoaderState.READING)) {
                return;
            }
            final StringBuilder text = new StringBuilder();
            try {
                final FileInputStream in;
                try {
                    in = context.openFileInput(filename);
                } catch (IllegalArgumentException iae) {
                    // A name with a path separator is rejected by openFileInput.
                    throw new IOException("Invalid playlist file name: " + filename, iae);
                }
                final Reader reader = new InputStreamReader(in, UTF_8);
                try {
                    final char[] buffer = new char[8192];
                    int count;
                    while ((count = reader.read(buffer)) != -1) {
                        // Checked after each block of up to 8192 chars; the finally below still
                        // closes the reader, and with it the file, on this early return.
                        if (isCancelled()) {
                            return;
                        }
                        text.append(buffer, 0, count);
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException ioe) {
                // moveTo leaves CANCELLED in place, so a cancel that raced with an I/O error still
                // reads as cancelled, while the exception is still rethrown.
                moveTo(LoaderState.FAILED);
                throw ioe;
            }
            if (!moveTo(LoaderState.PARSING)) {
                return;
            }
            final JSONObject parsed;
            try {
                // The whole text is parsed at once; only a top-level object with a "tracks" array
                // is accepted.
                parsed = new JSONObject(text.toString());
                if (parsed.optJSONArray("tracks") == null) {
                    throw new JSONException("No tracks array");
                }
            } catch (JSONException je) {
                moveTo(LoaderState.FAILED);
                // Wrapped as IOException, so callers handle malformed content the same way as an
                // unreadable file.
                throw new IOException("Malformed playlist file " + filename, je);
            }
            // A file without the key gives 0.
            savedAtMillis = parsed.optLong("savedAtMillis", 0L);
            json = parsed;
            // Also reached after a cancel during parsing, in which case the state stays CANCELLED
            // while json is set.
            moveTo(LoaderState.DONE);
        }

        /**
         * The playlist of the last successful read, or null if there was none. Missing keys take
         * their defaults; unknown enum names fall back to the defaults too.
         */
        public Playlist toPlaylist(final Context context) {
            // Uses the json of the last read, so it may be called any number of times, each call
            // making a new Playlist.
            final JSONObject o = json;
            if (o == null) {
                return null;
            }
            final List<String> files = new ArrayList<String>();
            final List<String> titles = new ArrayList<String>();
            final List<String> descriptions = new ArrayList<String>();
            final List<String> trackTypes = new ArrayList<String>();
            final JSONArray tracks = o.optJSONArray("tracks");
            if (tracks != null) {
                for (int i = 0; i < tracks.length(); i++) {
                    final JSONObject t = tracks.optJSONObject(i);
                    // Entries that are not objects are skipped, so the tracks after one move up a
                    // position.
                    if (t != null) {
                        files.add(string(t, "uri"));
                        titles.add(string(t, "title"));
                        descriptions.add(string(t, "description"));
                        trackTypes.add(string(t, "type"));
                    }
                }
            }
            // Goes through the same constructor as Builder, so uris are trimmed again and types
            // re-resolved from the stored names.
            final Playlist p = new Playlist(string(o, "id"), string(o, "name"), string(o, "audioFolder"),
                    files, titles, descriptions, trackTypes);
            p.title = string(o, "title");
            p.creator = string(o, "creator");
            p.description = string(o, "description");
            p.imageName = string(o, "imageName");
            p.loadMode = enumValue(LoadMode.class, string(o, "loadMode"), LoadMode.AUTOMATIC);
            p.shuffleMode = enumValue(ShuffleMode.class, string(o, "shuffleMode"), ShuffleMode.SEQUENTIAL);
            p.repeatMode = enumValue(RepeatMode.class, string(o, "repeatMode"), RepeatMode.OFF);
            // Called once the tracks exist; an index out of range for them leaves the cursor at
            // -1.
            p.setCurrentIndex(o.optInt("currentIndex", -1));
            return p;
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time: WRITING,
         * then DONE, or FAILED with an IOException. It goes to a temporary file first, which then
         * replaces the old one, so a save cut short never leaves a broken file behind.
         */
        public void write(final Context context, final String filename) throws IOException {
            // Assigned directly rather than through moveTo, which is why a write overrides
            // CANCELLED.
            state = LoaderState.WRITING;
            try {
                if (playlist == null) {
                    throw new IOException("No playlist to write");
                }
                // One timestamp goes into the file and into savedAtMillis, so the two agree.
                final long now = System.currentTimeMillis();
                final String text;
                try {
                    text = toJson(playlist, now).toString();
                } catch (JSONException je) {
                    throw new IOException("Cannot encode playlist " + playlist.id, je);
                }
                // The temporary file sits in the same private directory as the target, which the
                // one-step rename relies on.
                final String tempName = filename + ".tmp";
                final File target;
                final File temp;
                final FileOutputStream out;
                try {
                    target = context.getFileStreamPath(filename);
                    temp = context.getFileStreamPath(tempName);
                    out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
                } catch (IllegalArgumentException iae) {
                    throw new IOException("Invalid playlist file name: " + filename, iae);
                }
                boolean written = false;
                try {
                    final Writer writer = new OutputStreamWriter(out, UTF_8);
                    writer.write(text);
                    writer.flush();
                    // Forces the bytes to the device before the rename, so the renamed file never
                    // holds contents still waiting in buffers.
                    out.getFD().sync();
                    written = true;
                } finally {
                    out.close();
                    // written stays false on any exception above, and the partial temporary file
                    // is removed.
                    if (!written) {
                        temp.delete();
                    }
                }
                // renameTo replaces the target in one step on Android's file systems. A failed
                // rename is retried once after deleting the target.
                if (!temp.renameTo(target)) {
                    target.delete();
                    if (!temp.renameTo(target)) {
                        temp.delete();
                        // The temporary file is removed before the error, so no stray ".tmp" file
                        // remains.
                        throw new IOException("Cannot rename " + temp + " to " + target);
                    }
                }
                savedAtMillis = now;
                state = LoaderState.DONE;
            } catch (IOException ioe) {
                // Every failure above ends here, a missing playlist and a bad file name included.
                state = LoaderState.FAILED;
                throw ioe;
            }
        }

        private static JSONObject toJson(final Playlist p, final long savedAtMillis) throws JSONException {
            final JSONObject o = new JSONObject();
            // Stored but not checked by read or toPlaylist.
            o.put("version", FORMAT_VERSION);
            o.put("savedAtMillis", savedAtMillis);
            o.put("id", nonNull(p.id));
            o.put("name", nonNull(p.name));
            o.put("title", nonNull(p.title));
            o.put("creator", nonNull(p.creator));
            o.put("description", nonNull(p.description));
            o.put("imageName", nonNull(p.imageName));
            o.put("audioFolder", nonNull(p.audioFolder));
            if (p.loadMode != null) {
                o.put("loadMode", p.loadMode.name());
            }
            // The volatile mode fields are read once into locals, so the null check and the stored
            // name see the same mode.
            final ShuffleMode shuffleMode = p.shuffleMode;
            if (shuffleMode != null) {
                o.put("shuffleMode", shuffleMode.name());
            }
            final RepeatMode repeatMode = p.repeatMode;
            if (repeatMode != null) {
                o.put("repeatMode", repeatMode.name());
            }
            // -1 when no track is current; toPlaylist passes it to setCurrentIndex, which accepts
            // -1.
            o.put("currentIndex", p.getCurrentIndex());
            final JSONArray tracks = new JSONArray();
            for (int i = 0; i < p.items.size(); i++) {
                final AudioItem item = p.items.get(i);
                final JSONObject t = new JSONObject();
                t.put("uri", item.uri);
                t.put("title", item.title);
                t.put("description", item.description);
                // The lower-case name, the form trackTypes holds, which the constructor passes
                // back to TrackType.parse on load.
                t.put("type", typeName(item.trackType));
                tracks.put(t);
            }
            o.put("tracks", tracks);
            return o;
        }

        /**
         * "" for a missing or null value.
         */
        private static String string(final JSONObject o, final String key) {
            // isNull is true for a missing key and for a JSON null alike, so neither becomes text.
            return o.isNull(key) ? "" : o.optString(key, "");
        }

        private static <E extends Enum<E>> E enumValue(final Class<E> type, final String name, final E fallback) {
            if (name == null || name.length() == 0) {
                return fallback;
            }
            try {
                // Names must match exactly as name() wrote them; "shuffle" in lower case falls
                // back.
                return Enum.valueOf(type, name);
            } catch (IllegalArgumentException iae) {
                return fallback;
            }
        }
    }

    /**
     * Rebuilds a playlist from resource arrays, fetching each podcast feed over the network. It
     * runs on a playlist manager's worker thread; cancel() may be called from any thread.
     *
     * Usage: set the metadata or seed tracks through the public fields, call addTracks(), then
     * build(). Every entry of the seed and of the arrays is kept in order, except that a PODCAST
     * entry is replaced by one FILE track per feed item that has an enclosure (its url, title and
     * description). States: STARTED after addTracks, RUNNING while fetching feeds, BUILDING while
     * making the playlist, then DONE or FAILED. CANCELLED is final.
     */
    public static class PlaylistExpander {

        private enum ExpanderState {
            IDLE,
            STARTED,
            RUNNING,
            BUILDING,
            DONE,
            FAILED,
            CANCELLED
        }

        private static final int CONNECT_TIMEOUT_MILLIS = 15000;
        private static final int READ_TIMEOUT_MILLIS = 30000;
        /**
         * Caps the redirect loop in fetchFeed, so a redirect cycle ends with an HTTP error after
         * five hops.
         */
        private static final int MAX_REDIRECTS = 5;

        public String title = "";
        public String creator = "";
        public String description = "";
        public String imageName = "";

        /**
         * The seed tracks, as parallel lists. They may be assigned (for example a source
         * playlist's unmodifiable lists); the expander copies them and never changes them.
         */
        public List<String> files = new ArrayList<String>();
        public List<String> titles = new ArrayList<String>();
        public List<String> descriptions = new ArrayList<String>();
        public List<String> trackTypes = new ArrayList<String>();

        private final String id;
        private final String name;

        /**
         * Shared between the worker thread and cancel(); compare-and-set in moveTo keeps CANCELLED
         * final.
         */
        private final AtomicReference<ExpanderState> state = new AtomicReference<ExpanderState>(ExpanderState.IDLE);

        /**
         * The feed connection in use, so cancel() can break off a slow fetch.
         */
        private volatile HttpURLConnection connection;

        /**
         * The expanded playlist keeps this id. The name is the seed's asset folder (see
         * Builder.assetPath) and becomes the expanded playlist's audioFolder too.
         */
        public PlaylistExpander(final String id, final String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isStarted() {
            return state.get() == ExpanderState.STARTED;
        }

        public boolean isRunning() {
            return state.get() == ExpanderState.RUNNING;
        }

        public boolean isBuilding() {
            return state.get() == ExpanderState.BUILDING;
        }

        public boolean isCancelled() {
            return state.get() == ExpanderState.CANCELLED;
        }

        /**
         * Stops the expansion at its next check and breaks off a feed download in progress. The
         * connection is closed on a short-lived thread, so the caller (often the main thread)
         * never waits on the network.
         */
        public void cancel() {
            // Set before disconnecting, so when the broken connection makes the worker's read
            // fail, it already sees CANCELLED and logs no failure.
            state.set(ExpanderState.CANCELLED);
            // Read once, since the worker may clear the field at any moment.
            final HttpURLConnection conn = connection;
            if (conn != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        conn.disconnect();
                    }
                }, "PlaylistExpander-cancel").start();
            }
        }

        private boolean moveTo(final ExpanderState next) {
            while (true) {
                final ExpanderState current = state.get();
                if (current == ExpanderState.CANCELLED) {
                    return false;
                }
                // The same pattern as PlaylistFile.moveTo: a lost race retries, and nothing moves
                // out of CANCELLED.
                if (state.compareAndSet(current, next)) {
                    return true;
                }
            }
        }

        /**
         * Appends one entry per element of files, after the seed tracks. The other arrays may
         * differ in length; missing entries read as "". Stops early when cancelled.
         */
        public PlaylistExpander addTracks(final String[] files, final String[] titles,
                                          final String[] descriptions, final String[] trackTypes) {
            // The seed lists are copied and padded to the length of its files, so the four stay
            // parallel.
            final List<String> f = copyOf(this.files);
            final List<String> t = copyOf(this.titles);
            final List<String> d = copyOf(this.descriptions);
            final List<String> ty = copyOf(this.trackTypes);
            // Example: seed files 2, titles 3, descriptions 0: titles are cut to 2 and
            // descriptions padded with two "".
            final int seed = f.size();
            padOrCut(t, seed);
            padOrCut(d, seed);
            padOrCut(ty, seed);
            // The result is ignored; when cancelled the state stays CANCELLED and the loop below
            // stops at once.
            moveTo(ExpanderState.STARTED);
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    // Array entries go in raw; build handles nulls and spacing.
                    f.add(files[i]);
                    t.add(at(titles, i));
                    d.add(at(descriptions, i));
                    ty.add(at(trackTypes, i));
                }
            }
            // The fields now point at the new copies, so the caller's original lists are never
            // changed.
            this.files = f;
            this.titles = t;
            this.descriptions = d;
            this.trackTypes = ty;
            return this;
        }

        /**
         * Fetches the feeds and makes the playlist. Returns null when cancelled or when a feed
         * cannot be fetched or read.
         */
        public Playlist build() {
            // Fails only when already cancelled; any other state, IDLE included, may start a
            // build.
            if (!moveTo(ExpanderState.RUNNING)) {
                return null;
            }
            final List<String> f = new ArrayList<String>();
            final List<String> t = new ArrayList<String>();
            final List<String> d = new ArrayList<String>();
            final List<String> ty = new ArrayList<String>();
            // The count comes from files; entries missing from the other lists read as null and
            // become "".
            final int n = files != null ? files.size() : 0;
            for (int i = 0; i < n; i++) {
                if (isCancelled()) {
                    return null;
                }
                final String uri = nonNull(at(files, i)).trim();
                // PODCAST may come from the type entry or, through parse, from the uri itself.
                final AudioItem.TrackType type = AudioItem.TrackType.parse(at(trackTypes, i), uri);
                if (type == AudioItem.TrackType.PODCAST) {
                    final List<String[]> episodes;
                    try {
                        episodes = fetchFeed(uri);
                    } catch (Exception e) {
                        // IOException and XmlPullParserException, but also a bad address.
                        if (!isCancelled()) {
                            Log.w(TAG, "Cannot expand feed " + uri, e);
                            moveTo(ExpanderState.FAILED);
                        }
                        return null;
                    }
                    // fetchFeed returns an empty or partial list when cancelled instead of
                    // throwing, so that result is discarded here.
                    if (isCancelled()) {
                        return null;
                    }
                    for (int k = 0; k < episodes.size(); k++) {
                        final String[] episode = episodes.get(k);
                        f.add(episode[0]);
                        t.add(episode[1]);
                        d.add(episode[2]);
                        // Episodes become plain file tracks whatever their enclosure's media type.
                        ty.add(typeName(AudioItem.TrackType.FILE));
                    }
                } else {
                    f.add(uri);
                    t.add(nonNull(at(titles, i)));
                    d.add(nonNull(at(descriptions, i)));
                    ty.add(typeName(type));
                }
            }
            if (!moveTo(ExpanderState.BUILDING)) {
                return null;
            }
            // name serves as both the playlist name and its audioFolder; shuffle and repeat modes
            // keep their defaults.
            final Playlist playlist = new Playlist(id, name, name, f, t, d, ty);
            playlist.title = nonNull(title);
            playlist.creator = nonNull(creator);
            playlist.description = nonNull(description);
            playlist.imageName = nonNull(imageName);
            // A cancel that arrives after the playlist was made still discards it.
            if (!moveTo(ExpanderState.DONE)) {
                return null;
            }
            return playlist;
        }

        /**
         * Downloads and parses one feed. Redirects are followed, also between http and https.
         * Each episode is {enclosure url, title, description}.
         */
        private List<String[]> fetchFeed(final String address) throws IOException, XmlPullParserException {
            URL url = new URL(address);
            // Each round opens a new connection; redirects counts the hops followed so far.
            for (int redirects = 0; ; redirects++) {
                final URLConnection c = url.openConnection();
                // Any other scheme, such as file or ftp, is refused here.
                if (!(c instanceof HttpURLConnection)) {
                    throw new IOException("Not an http(s) feed: " + address);
                }
                final HttpURLConnection conn = (HttpURLConnection) c;
                conn.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                conn.setReadTimeout(READ_TIMEOUT_MILLIS);
                // The connection follows redirects within one protocol by itself; a redirect
                // between http and https comes back as a 3xx response, which this loop follows.
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("Accept", "application/rss+xml, application/xml, text/xml, */*");
                // Published before the cancel check, so a cancel from here on finds the connection
                // to break.
                connection = conn;
                try {
                    if (isCancelled()) {
                        return new ArrayList<String[]>();
                    }
                    final int code = conn.getResponseCode();
                    // Example: after five followed hops, redirects is 5, so a sixth redirect is
                    // not followed and its 3xx code fails the HTTP_OK test below.
                    if (isRedirect(code) && redirects < MAX_REDIRECTS) {
                        final String location = conn.getHeaderField("Location");
                        if (location != null) {
                            // Resolved against the current url, so a relative Location works.
                            url = new URL(url, location);
                            // The finally below still runs, clearing and disconnecting this
                            // connection before the next round.
                            continue;
                        }
                    }
                    if (code != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + code + " for " + url);
                    }
                    final InputStream in = new BufferedInputStream(conn.getInputStream());
                    try {
                        return parseFeed(in, url);
                    } finally {
                        in.close();
                    }
                } finally {
                    // Cleared before disconnecting, so a later cancel does not touch a connection
                    // already closed here.
                    connection = null;
                    conn.disconnect();
                }
            }
        }

        private static boolean isRedirect(final int code) {
            // 307 and 308 are the redirects that keep the request method; they appear as plain
            // numbers.
            return code == HttpURLConnection.HTTP_MOVED_PERM
                    || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER
                    || code == 307
                    || code == 308;
        }

        /**
         * Reads an RSS 2.0 document: every &lt;item&gt; with an &lt;enclosure url&gt; gives one
         * episode, with the item's own &lt;title&gt; and &lt;description&gt;. Elements of other
         * namespaces (itunes:, media: ...) are skipped. Relative enclosure urls are resolved
         * against the feed's address. Anything but an &lt;rss&gt; document is an error.
         */
        private List<String[]> parseFeed(final InputStream in, final URL base) throws XmlPullParserException, IOException {
            final XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take it from the byte order mark or the XML
            // declaration, UTF-8 otherwise.
            parser.setInput(in, null);
            // Moves to the root start tag, past the declaration and whitespace; text or an end tag
            // there throws.
            parser.nextTag();
            // A root element in a namespace is rejected too.
            if (!"rss".equals(parser.getName()) || !isPlain(parser)) {
                throw new IOException("Not an RSS feed: <" + parser.getName() + "> at " + base);
            }
            final List<String[]> episodes = new ArrayList<String[]>();
            // -1 while outside an item; otherwise the depth of the open item's start tag.
            int itemDepth = -1;
            String itemTitle = "";
            String itemDescription = "";
            String enclosure = null;
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (isCancelled()) {
                    // Returns what was gathered so far; build checks isCancelled and discards it.
                    return episodes;
                }
                if (event == XmlPullParser.START_TAG && isPlain(parser)) {
                    final String tag = parser.getName();
                    if (itemDepth < 0) {
                        // Outside an item only <item> matters, so the channel's own title and
                        // description are ignored.
                        if ("item".equals(tag)) {
                            itemDepth = parser.getDepth();
                            itemTitle = "";
                            itemDescription = "";
                            enclosure = null;
                        }
                    } else if (parser.getDepth() == itemDepth + 1) {
                        if ("title".equals(tag)) {
                            // readText consumes the element through its end tag, so the loop's
                            // next event follows it and the item's end is still caught.
                            itemTitle = readText(parser);
                        } else if ("description".equals(tag)) {
                            itemDescription = readText(parser);
                        } else if ("enclosure".equals(tag) && enclosure == null) {
                            final String url = parser.getAttributeValue(null, "url");
                            if (url != null && url.trim().length() > 0) {
                                enclosure = resolve(base, url.trim());
                            }
                        }
                    }
                } else if (event == XmlPullParser.END_TAG
                        && itemDepth >= 0
                        && parser.getDepth() == itemDepth) {
                    // The item's end tag closes it; an item without an enclosure gives no episode.
                    if (enclosure != null) {
                        episodes.add(new String[] { enclosure, itemTitle, itemDescription });
                    }
                    // Reset so the next <item> can open.
                    itemDepth = -1;
                }
            }
            return episodes;
        }

        /**
         * True for an element in no namespace, whether or not the parser processes namespaces.
         */
        private static boolean isPlain(final XmlPullParser parser) {
            final String ns = parser.getNamespace();
            return ns == null || ns.length() == 0;
        }

        /**
         * The trimmed text of the current element, CDATA included, and of any elements nested in
         * it. It leaves the parser on the element's end tag.
         */
        private static String readText(final XmlPullParser parser) throws XmlPullParserException, IOException {
            // The start tag's depth, which its end tag shares in the pull parser; end tags of
            // nested elements lie deeper.
            final int depth = parser.getDepth();
            final StringBuilder text = new StringBuilder();
            int event;
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.TEXT) {
                    // Text of nested elements is appended as well, without separators.
                    text.append(parser.getText());
                } else if (event == XmlPullParser.END_TAG && parser.getDepth() == depth) {
                    break;
                }
            }
            return text.toString().trim();
        }

        private static String resolve(final URL base, final String url) {
            // A relative url such as "ep1.mp3" takes the feed's directory; an absolute one is
            // kept.
            try {
                return new URL(base, url).toString();
            } catch (MalformedURLException mue) {
                // An unresolvable url is kept as written rather than dropping the episode.
                return url;
            }
        }

        private static void padOrCut(final List<String> list, final int size) {
            // Pads with "" or drops trailing entries until the list has exactly size entries.
            while (list.size() < size) {
                list.add("");
            }
            while (list.size() > size) {
                list.remove(list.size() - 1);
            }
        }
    }
}
