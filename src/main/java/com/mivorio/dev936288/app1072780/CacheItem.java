/*
 * Holds the offline-cache state of one track: its CacheStatus, whether the download is kept, the
 * cached file's name and a saved position; a shared empty instance stands for a URI the cache does
 * not hold.
 */
package com.mivorio.dev936288.app1072780;

/**
 * One track in the offline cache, keyed by its URI in an AudioCacheMap.
 */
public class CacheItem {

    public enum CacheStatus { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    /**
     * One instance serves every miss, so a change to its fields would show for all of them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheStatus status = CacheStatus.NONE;
    /** The downloaded file is kept in the cache. */
    public boolean cached;
    /** Name of the downloaded file in the cache directory. */
    public String fileName = "";
    /** Saved playback position in milliseconds. */
    public int progress;

    /** The item for a URI the cache does not hold. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
