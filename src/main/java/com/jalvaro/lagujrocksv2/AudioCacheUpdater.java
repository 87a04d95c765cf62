package com.jalvaro.lagujrocksv2;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in the cache map of another file (AUDIO_CACHE_FILENAME): the item
 * KEY is marked downloaded to PATH, in the map registered under that name or else in the one the
 * file holds, and the map is written to the file. Reports SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String BROADCAST_PREFIX = "com.jalvaro.lagujrocksv2.AudioCacheUpdater.broadcast.";
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    /** Started with startForegroundService, so it goes to the foreground before anything else. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.jalvaro.lagujrocksv2.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.jalvaro.lagujrocksv2.extra.KEY");
        String path = intent.getStringExtra("com.jalvaro.lagujrocksv2.extra.PATH");
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                map = getFileStreamPath(filename).exists()
                        ? AudioCacheLoader.readMap(this, filename) : new AudioCacheMap(null);
            }
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.writeMap(this, filename, map);
            result = "SAVED";
        }
        catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
