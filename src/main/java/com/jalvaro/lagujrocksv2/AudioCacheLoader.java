package com.jalvaro.lagujrocksv2;

import android.app.IntentService;
import android.content.Intent;

/** Loads a cache map file. */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
    }
}
