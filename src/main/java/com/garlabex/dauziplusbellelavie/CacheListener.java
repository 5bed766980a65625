package com.garlabex.dauziplusbellelavie;

/**
 * Marks a party interested in the download cache. It declares no methods of its own; the nested
 * StatusCallback is what an AudioCacheMap calls when the status of one of its entries is set.
 */
public interface CacheListener {

    /**
     * Told of every status set on a cache entry. AudioCacheMap calls it outside its lock, on the
     * thread that set the status.
     */
    interface StatusCallback {
        /**
         * @param sUri The URI (key) of the entry.
         * @param status The status just set.
         */
        void onStatusChanged(String sUri, CacheItem.Status status);
    }
}
