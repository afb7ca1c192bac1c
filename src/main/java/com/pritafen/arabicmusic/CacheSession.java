package com.pritafen.arabicmusic;

/**
 * The cache service as the screens hold it.
 */
public interface CacheSession {

    /**
     * Told about every change of a cache entry. The key is the entry's URL.
     */
    interface CacheStatusCallback {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
