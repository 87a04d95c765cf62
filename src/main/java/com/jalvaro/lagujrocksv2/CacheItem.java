package com.jalvaro.lagujrocksv2;

/** One entry of the cache map. */
public class CacheItem
{
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    private static final CacheItem EMPTY = new CacheItem();

    /** The file is downloaded and kept. */
    boolean keep;
    String filePath = "";
    CacheState state = CacheState.NONE;
    /** The stored play position, in milliseconds. */
    int progress;

    CacheItem()
    {
    }

    /** A copy, so a reader never sees the map's own entry change under it. */
    CacheItem(CacheItem other)
    {
        keep = other.keep;
        filePath = other.filePath;
        state = other.state;
        progress = other.progress;
    }

    public static CacheItem empty() { return EMPTY; }
}
