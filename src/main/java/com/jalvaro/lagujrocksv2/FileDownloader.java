package com.jalvaro.lagujrocksv2;

import android.app.IntentService;
import android.content.Intent;

/** Downloads a file over HTTP. */
public class FileDownloader extends IntentService
{
    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
    }
}
