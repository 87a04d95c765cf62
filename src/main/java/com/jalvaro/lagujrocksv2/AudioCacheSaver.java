package com.jalvaro.lagujrocksv2;

import android.app.IntentService;
import android.content.Intent;

/** Saves a cache map to its file. */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
    }
}
