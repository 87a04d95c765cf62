package com.jalvaro.lagujrocksv2;

import android.app.IntentService;
import android.content.Intent;

/** Copies a track into the public sound folders and makes it the default ringtone, notification or alarm sound. */
public class SetRingtoneService extends IntentService
{
    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
    }
}
