package com.jalvaro.lagujrocksv2;

/** What the audio cache tells its clients about an item, keyed by the uri it comes from. */
public interface AudioCacheApi
{
    boolean isInCache(String key);

    String getFilePath(String key);
}
