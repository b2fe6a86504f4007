/*
 * Declares only the status listener type; AudioCacheMap.setStatus calls it with the URI and its
 * new status after each change.
 */
package com.mivorio.dev936288.app1072780;

/**
 * The offline cache of downloaded tracks, as AudioCacheService offers it to its clients.
 */
public interface AudioCacheApi {

    /** Told of each change of a cached item's status. */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }
}
