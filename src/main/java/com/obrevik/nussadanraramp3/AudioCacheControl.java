package com.obrevik.nussadanraramp3;

/**
 * Control interface of the audio cache. AudioCacheService implements it; callers use the service's
 * members directly, so only the status listener lives here.
 */
public interface AudioCacheControl {

    /**
     * Told about every status change of a cache entry; key is the source URI.
     */
    interface StatusListener {
        /**
         * Called outside the map's lock, on the thread that made the change, and only when the
         * status really changed.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
