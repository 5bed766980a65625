/*
 * Holds the state of one cached audio entry as plain mutable fields, with a status from a fixed
 * set of names. A factory makes blank items and a copy method duplicates every field, so a holder
 * can hand out values without sharing its own objects.
 */
package com.garlabex.dauziplusbellelavie;

/**
 * One entry of an AudioCacheMap: a remote audio URI, the local path it is (or will be)
 * downloaded to, whether the download finished, the entry's status and an int value (the
 * playback position). The fields are package-visible and mutable; AudioCacheMap hands out
 * copies, so changing a copy does not change the map.
 */
public class CacheItem {

    /**
     * Status of an entry. It is persisted and broadcast by name(), so the order is free.
     */
    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    /**
     * The remote URI, the key of the entry.
     */
    String uri = "";

    /**
     * The full local path of the downloaded file, or "" when none was assigned.
     */
    String path = "";

    /**
     * True once the file at path was downloaded completely.
     */
    boolean downloaded;

    Status status = Status.NONE;

    /**
     * Free int value (the playback position set through setItemValue).
     */
    int value;

    CacheItem() {
    }

    CacheItem(String sUri) {
        // A null URI is stored as an empty string, so uri is never null after this constructor.
        this.uri = sUri != null ? sUri : "";
    }

    /**
     * A new blank item: no URI, no path, not downloaded, NONE and 0. A new object each time, so
     * a caller changing it changes nothing shared.
     */
    static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * A field by field copy of this item.
     */
    CacheItem copy() {
        // Goes through the String constructor, which maps a null uri to empty. The other fields
        // are primitives, an enum or immutable Strings, so the copy shares nothing mutable with
        // this item.
        CacheItem item = new CacheItem(this.uri);
        item.path = this.path;
        item.downloaded = this.downloaded;
        item.status = this.status;
        item.value = this.value;
        return item;
    }
}
