package com.calvomex.guerouabi.moulay;

/**
 * One entry of an AudioCacheMap: the cache state of one URL, whether its download is in the
 * cache, the name of its file in the cache folder and its progress.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED,
        CANCELLED, ERROR
    }

    public CacheState state = CacheState.NONE;
    /**
     * Set when the item was in the cache but its file was missing as the cache file was loaded.
     */
    public boolean notFound;
    /**
     * Name of the downloaded file inside the cache folder, or empty.
     */
    public String filename = "";
    boolean inCache;
    int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
