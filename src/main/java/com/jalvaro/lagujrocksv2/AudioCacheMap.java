package com.jalvaro.lagujrocksv2;

/** The cache's items by key (the uri each is downloaded from). */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleted(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    DeleteListener deleteListener;
    StatusListener statusListener;

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    public void mergeFrom(AudioCacheMap other) { }

    public boolean isInCache(String key) { return false; }

    public boolean hasItem(String key) { return false; }

    public CacheItem getItem(String key) { return CacheItem.empty(); }

    public CacheItem.CacheState getState(String key) { return CacheItem.CacheState.NONE; }

    public void setState(String key, CacheItem.CacheState state) { }

    public String getFilePath(String key) { return ""; }

    public void setPath(String key, String path) { }

    public String createFilePath(String key) { return ""; }

    public String getDirectory() { return ""; }

    public void setProgress(String key, int progress) { }

    public void setFlag(String key, boolean keep) { }
}
