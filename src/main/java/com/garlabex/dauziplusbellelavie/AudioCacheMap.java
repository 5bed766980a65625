/*
 * In-memory download cache keyed by remote URI. A LinkedHashMap in access order caps the number of
 * entries, and its removeEldestEntry hook queues the downloaded files of evicted entries. Every
 * mutator follows one pattern: change the entries under the map's lock, take the queued deletions,
 * release the lock, delete those files and report them to deleteListener, then call
 * statusCallback. merge copies the other map through snapshot before locking this one, and writeTo
 * and readFrom store entries eldest first so the least recently used order survives a reload.
 * getPath, createPath and getTempPath work out local file locations under the audio_cache
 * directory.
 */
package com.garlabex.dauziplusbellelavie;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The download cache in memory: CacheItems keyed by remote URI, kept in least recently used
 * order and limited to a capacity. When an entry is evicted, the map deletes its downloaded file
 * itself and reports the outcome to deleteListener.
 *
 * Every method is synchronized on the map, because the service's sync task and the saver use it
 * from worker threads. The callbacks (statusCallback, deleteListener) are called outside the lock
 * and file deletions are done outside it as well.
 */
public class AudioCacheMap {

    /**
     * Told of each file the map deletes itself: the file of an evicted entry, or the file a new
     * path replaced.
     */
    public interface DeleteListener {
        /**
         * bSucceeded is the result of File.delete; a file that was already missing is never
         * reported.
         */
        void onFileDeleted(String sUri, String sPath, boolean bSucceeded);
    }

    /**
     * Sentinel for "no map". It holds nothing (capacity 0) and is never used as a live cache.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Name of the cache directory under the app's internal files directory.
     */
    private static final String DIRECTORY_NAME = "audio_cache";

    /**
     * File format: magic ("ACM1"), then the version.
     */
    private static final int FILE_MAGIC = 0x41434D31;
    /**
     * readFrom accepts only this exact version and refuses any other number with an IOException.
     */
    private static final int FILE_VERSION = 1;

    /**
     * Extension given to a path when the URI shows none.
     */
    private static final String DEFAULT_EXTENSION = ".mp3";

    /**
     * Makes createPath unique within the process even for two calls in the same millisecond.
     */
    private static final AtomicInteger pathCounter = new AtomicInteger();

    /**
     * Called with every status set, outside the lock. Null to call nobody.
     */
    volatile CacheListener.StatusCallback statusCallback;

    /**
     * Told of the map's own file deletions, outside the lock. Null to tell nobody.
     */
    volatile DeleteListener deleteListener;

    /**
     * The largest number of entries kept.
     */
    private final int capacity;

    /**
     * Entries in access order: the eldest (least recently used) first.
     */
    private final LinkedHashMap<String, CacheItem> items;

    /**
     * Files to delete once the lock is released, filled by evictions and path replacements. Only
     * touched while holding the lock.
     */
    private final List<CacheItem> pendingDeletes = new ArrayList<>();

    /**
     * @param capacity The largest number of entries kept; beyond it the least recently used
     *                 entry is evicted and its downloaded file deleted.
     * @param listener Told of the map's own file deletions. Can be null.
     */
    public AudioCacheMap(int capacity, DeleteListener listener) {
        this.capacity = capacity;
        this.deleteListener = listener;
        // The third argument true selects access order: get and put move a key to the end, so the
        // first entry is the least recently used one.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Checked after every insertion. For example, with capacity 2, putting a third key
                // makes the size 3 and evicts the eldest entry.
                if (size() > AudioCacheMap.this.capacity) {
                    // Called from put(), so the map's lock is held. The file goes after the lock
                    // is released.
                    CacheItem item = eldest.getValue();
                    // Only an entry that is flagged downloaded and has a path owns a file. The
                    // copy keeps its uri and path for deleteFiles after the entry has left the
                    // map.
                    if (item.downloaded && item.path.length() > 0) {
                        pendingDeletes.add(item.copy());
                    }
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * The cache directory: "audio_cache" in the app's internal files directory, or null while
     * NetworkUtils has no context.
     */
    static File getCacheDirectory() {
        Context ctx = NetworkUtils.getContext();
        if (ctx != null) {
            return new File(ctx.getFilesDir(), DIRECTORY_NAME);
        }
        return null;
    }

    /**
     * Returns the entry for sUri, creating it (as most recently used) when missing. The lock
     * must be held.
     */
    private CacheItem obtain(String sUri) {
        // get counts as an access, so even reaching an entry through obtain moves it to the most
        // recent end.
        CacheItem item = this.items.get(sUri);
        if (item == null) {
            item = new CacheItem(sUri);
            // put may evict the eldest entry and queue its file, which is why every caller takes
            // the pending deletions before unlocking.
            this.items.put(sUri, item);
        }
        return item;
    }

    /**
     * Takes the files collected for deletion. The lock must be held.
     */
    private List<CacheItem> takePendingDeletes() {
        if (this.pendingDeletes.isEmpty())
            return null;
        // The list is copied and cleared under the lock, so each queued file is handed to exactly
        // one caller for deletion.
        List<CacheItem> list = new ArrayList<>(this.pendingDeletes);
        this.pendingDeletes.clear();
        return list;
    }

    /**
     * Deletes the given files and reports each to deleteListener. Called without the lock.
     */
    private void deleteFiles(List<CacheItem> list) {
        if (list == null)
            return;
        for (CacheItem item : list) {
            File file = new File(item.path);
            // A file already gone needs no deleting and is not reported.
            if (!file.exists())
                continue;
            boolean bDeleted = file.delete();
            // The volatile field is read once into a local, so it cannot turn null between the
            // check and the call.
            DeleteListener listener = this.deleteListener;
            if (listener != null)
                listener.onFileDeleted(item.uri, item.path, bDeleted);
        }
    }

    /**
     * Calls statusCallback, if set. Called without the lock.
     */
    private void notifyStatus(String sUri, CacheItem.Status status) {
        // This runs without the map's lock, so a slow callback does not hold up other threads that
        // use the map.
        CacheListener.StatusCallback callback = this.statusCallback;
        if (callback != null)
            callback.onStatusChanged(sUri, status);
    }

    /**
     * True if there is an entry for sUri. This does not count as a use of the entry.
     */
    public synchronized boolean contains(String sUri) {
        return sUri != null && this.items.containsKey(sUri);
    }

    /**
     * A copy of the entry for sUri as it is now, or CacheItem.empty() when there is none.
     * Changing the copy does not change the map.
     */
    public synchronized CacheItem getItem(String sUri) {
        CacheItem item = sUri != null ? this.items.get(sUri) : null;
        // A copy lets the caller read its fields without the lock while the map goes on changing.
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * The status of the entry for sUri, NONE when there is none.
     */
    public synchronized CacheItem.Status getStatus(String sUri) {
        CacheItem item = sUri != null ? this.items.get(sUri) : null;
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /**
     * Sets the status of the entry for sUri, creating the entry if needed, and tells
     * statusCallback.
     */
    public void setStatus(String sUri, CacheItem.Status status) {
        if (sUri == null || status == null)
            return;
        List<CacheItem> deletes;
        synchronized (this) {
            // Setting a status for an unknown URI creates the entry as most recently used, which
            // can evict the eldest entry and delete its file.
            obtain(sUri).status = status;
            deletes = takePendingDeletes();
        }
        // Files are deleted before the callback runs, so any file this call evicted is already
        // gone when statusCallback hears of the status.
        deleteFiles(deletes);
        notifyStatus(sUri, status);
    }

    /**
     * Sets the int value of the entry for sUri, creating the entry if needed. No status change
     * is reported.
     */
    public void setValue(String sUri, int value) {
        if (sUri == null)
            return;
        List<CacheItem> deletes;
        synchronized (this) {
            obtain(sUri).value = value;
            deletes = takePendingDeletes();
        }
        deleteFiles(deletes);
    }

    /**
     * Sets the value and the status of the entry for sUri together, creating the entry if
     * needed, and tells statusCallback.
     */
    public void setValueAndStatus(String sUri, int value, CacheItem.Status status) {
        if (sUri == null || status == null)
            return;
        List<CacheItem> deletes;
        synchronized (this) {
            // Both fields change within one hold of the lock, so no reader sees the new value
            // paired with the old status.
            CacheItem item = obtain(sUri);
            item.value = value;
            item.status = status;
            deletes = takePendingDeletes();
        }
        deleteFiles(deletes);
        notifyStatus(sUri, status);
    }

    /**
     * True if the entry for sUri is flagged downloaded. The file itself is not checked.
     */
    public synchronized boolean isDownloaded(String sUri) {
        CacheItem item = sUri != null ? this.items.get(sUri) : null;
        return item != null && item.downloaded;
    }

    /**
     * Flags the entry for sUri downloaded or not, creating the entry if needed.
     */
    public void setDownloaded(String sUri, boolean bDownloaded) {
        if (sUri == null)
            return;
        List<CacheItem> deletes;
        synchronized (this) {
            // Clearing the flag deletes nothing. It only means that a later eviction or path
            // change will not delete the file.
            obtain(sUri).downloaded = bDownloaded;
            deletes = takePendingDeletes();
        }
        deleteFiles(deletes);
    }

    /**
     * The local path for a key; never null.
     * <ul>
     * <li>an entry exists: its path (possibly "");</li>
     * <li>else an absolute path ("/..."): the key itself, since callers also pass paths;</li>
     * <li>else a bare file name (no '/', '\', ':'): that name in the cache directory;</li>
     * <li>else (an unknown URI, or no directory): "".</li>
     * </ul>
     */
    public String getPath(String sKey) {
        // A null or empty key gives "" without taking the lock.
        if (sKey == null || sKey.length() == 0)
            return "";
        synchronized (this) {
            // get also counts as a use here and moves the entry to the recent end, unlike
            // contains.
            CacheItem item = this.items.get(sKey);
            if (item != null)
                return item.path;
        }
        // Reached only when no entry exists: an absolute path is returned unchanged, so a path
        // works where a URI is expected.
        if (sKey.startsWith("/"))
            return sKey;
        // For example, "song.mp3" with the directory "/x/audio_cache" gives
        // "/x/audio_cache/song.mp3", while any URI with a scheme contains ':' and gives "".
        if (sKey.indexOf('/') < 0 && sKey.indexOf('\\') < 0 && sKey.indexOf(':') < 0) {
            String sDir = getDirectory();
            if (sDir.length() > 0)
                return sDir + "/" + sKey;
        }
        return "";
    }

    /**
     * Sets the local path of the entry for sUri, creating the entry if needed. A different path
     * that was downloaded before is left without an entry, so its file is deleted.
     */
    public void setPath(String sUri, String sPath) {
        if (sUri == null)
            return;
        if (sPath == null)
            sPath = "";
        List<CacheItem> deletes;
        synchronized (this) {
            CacheItem item = obtain(sUri);
            // Setting the same path again, or changing the path of an entry that is not
            // downloaded, queues no deletion.
            if (item.downloaded && item.path.length() > 0 && !item.path.equals(sPath)) {
                this.pendingDeletes.add(item.copy());
            }
            // The downloaded flag is left as it was, so after a path change it still reads true
            // for the new path until setDownloaded is called.
            item.path = sPath;
            deletes = takePendingDeletes();
        }
        deleteFiles(deletes);
    }

    /**
     * A fresh path in the cache directory for downloading sUri, different on every call and not
     * naming an existing file: the hex hash of the URI, the time, a counter and the URI's
     * extension (".mp3" when it shows none). Example: "/data/.../audio_cache/1a2b3c_18c4f..._0.mp3".
     * The map is not changed; call setPath to keep it.
     */
    public String createPath(String sUri) {
        String sDir = getDirectory();
        // A null URI is hashed as 0, which gives the base "0".
        String sBase = Integer.toHexString(sUri != null ? sUri.hashCode() : 0);
        String sExtension = getExtension(sUri);
        String sPath;
        File file;
        do {
            // The counter separates two calls in the same millisecond. The loop repeats only if
            // the file or its .tmp sibling already exists, for example one left by an earlier
            // process whose counter also started at 0.
            sPath = sDir + "/" + sBase + "_" + Long.toHexString(System.currentTimeMillis())
                    + "_" + pathCounter.getAndIncrement() + sExtension;
            file = new File(sPath);
        } while (file.exists() || new File(sPath + ".tmp").exists());
        return sPath;
    }

    /**
     * The extension, with its dot, of the last path segment of a URI, or ".mp3" when there is
     * none or it does not look like one (1 to 5 letters or digits). Query and fragment are
     * ignored: "http://h/a/b.ogg?x=1" gives ".ogg".
     */
    static String getExtension(String sUri) {
        if (sUri != null) {
            String s = sUri;
            // The fragment is cut before the query, so "a.mp3#t?x" becomes "a.mp3". In the other
            // order, "a.ogg?x=#" also ends as "a.ogg".
            int cut = s.indexOf('#');
            if (cut >= 0)
                s = s.substring(0, cut);
            cut = s.indexOf('?');
            if (cut >= 0)
                s = s.substring(0, cut);
            // Only the last segment is searched, so a dot in a directory name, as in
            // "dir.v2/track", gives no extension and falls back to ".mp3".
            int slash = s.lastIndexOf('/');
            if (slash >= 0)
                s = s.substring(slash + 1);
            int dot = s.lastIndexOf('.');
            if (dot >= 0) {
                String ext = s.substring(dot + 1);
                // The extension must be 1 to 5 ASCII letters or digits. "b.OGG" gives ".ogg",
                // while "b.tar-gz", "b.abcdef" (six characters) and "b." all give ".mp3".
                boolean ok = ext.length() >= 1 && ext.length() <= 5;
                for (int i = 0; ok && i < ext.length(); i++) {
                    // The test for values below 128 keeps out non-ASCII letters, which
                    // isLetterOrDigit would accept.
                    ok = Character.isLetterOrDigit(ext.charAt(i)) && ext.charAt(i) < 128;
                }
                if (ok)
                    return "." + ext.toLowerCase(Locale.US);
            }
        }
        return DEFAULT_EXTENSION;
    }

    /**
     * The temporary path FileDownloader writes to before renaming to the path: the path plus
     * ".tmp", or "" when there is no path.
     */
    public String getTempPath(String sUri) {
        String sPath = getPath(sUri);
        // An unknown URI gives "" here, not ".tmp".
        return sPath.length() > 0 ? sPath + ".tmp" : "";
    }

    /**
     * The cache directory ("audio_cache" in the app's internal files directory), or "" while
     * NetworkUtils has no context.
     */
    public String getDirectory() {
        File dir = getCacheDirectory();
        return dir != null ? dir.getAbsolutePath() : "";
    }

    /**
     * Copies every entry of other into this map; on the same key other's entry wins, except that
     * an entry of other with no path and no download keeps this map's path and downloaded flag
     * (for example a status set in memory while the file with the download was loading). A
     * downloaded file of this map that other's entry replaces by a different path is deleted.
     * Other is read under its own lock first, then this map is changed under its own lock, so
     * two maps merging into each other cannot deadlock. No status change is reported.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this)
            return;
        // The copies are new objects, so the entries put into this map share no CacheItem with
        // other.
        List<CacheItem> copies = other.snapshot();
        List<CacheItem> deletes;
        synchronized (this) {
            for (CacheItem item : copies) {
                CacheItem existing = this.items.get(item.uri);
                if (existing != null) {
                    // For example, this map has u downloaded at "/a.mp3" and other has u as QUEUED
                    // with no path. The merged entry is QUEUED, still at "/a.mp3" and still
                    // downloaded.
                    if (!item.downloaded && item.path.length() == 0) {
                        item.path = existing.path;
                        item.downloaded = existing.downloaded;
                    } else if (existing.downloaded && existing.path.length() > 0
                            && !existing.path.equals(item.path)) {
                        // For example, this map has u downloaded at "/a.mp3" and other has u at
                        // "/b.mp3". "/a.mp3" is queued for deletion and the entry now points at
                        // "/b.mp3".
                        this.pendingDeletes.add(existing.copy());
                    }
                }
                // put moves the key to the most recent end and may evict this map's eldest entries
                // once it is over capacity, queuing their files too.
                this.items.put(item.uri, item);
            }
            deletes = takePendingDeletes();
        }
        deleteFiles(deletes);
    }

    /**
     * Copies of all entries, eldest first.
     */
    synchronized List<CacheItem> snapshot() {
        List<CacheItem> list = new ArrayList<>(this.items.size());
        // Iterating does not count as access, so the order is not disturbed.
        for (CacheItem item : this.items.values()) {
            list.add(item.copy());
        }
        return list;
    }

    /**
     * Writes all entries, eldest first so that the order survives a reload:
     * int magic, int version (1), int count, then for each entry UTF uri, UTF path,
     * boolean downloaded, UTF status name, int value. The stream is flushed, not closed.
     */
    public void writeTo(OutputStream out) throws IOException {
        // Working from a snapshot means the lock is not held during the stream writes, and what is
        // written matches a single moment.
        List<CacheItem> list = snapshot();
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(FILE_MAGIC);
        data.writeInt(FILE_VERSION);
        data.writeInt(list.size());
        for (CacheItem item : list) {
            // writeUTF allows at most 65535 encoded bytes per string. A longer URI or path throws
            // UTFDataFormatException, which is an IOException.
            data.writeUTF(item.uri);
            data.writeUTF(item.path);
            data.writeBoolean(item.downloaded);
            // Statuses are stored by enum name, so renaming a constant makes older files read that
            // status back as NONE.
            data.writeUTF(item.status.name());
            data.writeInt(item.value);
        }
        data.flush();
    }

    /**
     * Reads entries written by writeTo into this (new) map, in their order, replacing entries
     * with the same key. An unknown status name becomes NONE, and DOWNLOADING becomes
     * QUEUED since no download survives a reload. The whole stream is read before the map is
     * changed, so a truncated or corrupt stream throws an IOException and changes nothing. No
     * status change is reported. The stream is not closed.
     */
    public void readFrom(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        if (data.readInt() != FILE_MAGIC)
            throw new IOException("Not an audio cache file");
        int version = data.readInt();
        if (version != FILE_VERSION)
            throw new IOException("Unsupported audio cache file version " + version);
        int count = data.readInt();
        // The list is not sized from count, so a huge bogus count allocates nothing up front and
        // fails with EOFException once the data runs out.
        if (count < 0)
            throw new IOException("Corrupt audio cache file");
        List<CacheItem> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem(data.readUTF());
            item.path = data.readUTF();
            item.downloaded = data.readBoolean();
            item.status = parseStatus(data.readUTF());
            item.value = data.readInt();
            list.add(item);
        }
        List<CacheItem> deletes;
        synchronized (this) {
            for (CacheItem item : list) {
                // Entries go in file order, eldest first, so the last one read ends up most
                // recently used. Past capacity, the eldest are evicted and their downloaded files
                // deleted.
                this.items.put(item.uri, item);
            }
            deletes = takePendingDeletes();
        }
        deleteFiles(deletes);
    }

    /**
     * The status of a stored name: unknown names give NONE, DOWNLOADING gives QUEUED.
     */
    private static CacheItem.Status parseStatus(String sName) {
        CacheItem.Status status;
        try {
            // valueOf throws IllegalArgumentException for any name it does not know, and it
            // compares case-sensitively.
            status = CacheItem.Status.valueOf(sName);
        } catch (IllegalArgumentException e) {
            status = CacheItem.Status.NONE;
        }
        if (status == CacheItem.Status.DOWNLOADING)
            status = CacheItem.Status.QUEUED;
        return status;
    }
}
