package com.jalvaro.lagujrocksv2;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

/** Reads the tags of an audio file packaged with the app. */
public class AssetTrackInfoTask extends AsyncTask<AssetFileDescriptor, Void, String[]> implements PendingTask
{
    private final FileTrackInfoTask.Callbacks callbacks;

    public AssetTrackInfoTask(FileTrackInfoTask.Callbacks callbacks)
    {
        this.callbacks = callbacks;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... descriptors)
    {
        return null;
    }
}
