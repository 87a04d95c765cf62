package com.jalvaro.lagujrocksv2;

import android.app.IntentService;
import android.content.Intent;

/** Records a finished download in the cache map of another file. */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
    }
}
