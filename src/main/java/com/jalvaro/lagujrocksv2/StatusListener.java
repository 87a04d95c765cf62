package com.jalvaro.lagujrocksv2;

/** Told of each change of an item's cache state. */
public interface StatusListener
{
    void onStatusChanged(String key, CacheItem.CacheState newState);
}
