package com.jalvaro.lagujrocksv2;

import android.os.AsyncTask;

/** Reads the tags of an audio file or remote file. */
public class FileTrackInfoTask extends AsyncTask<String, Void, String[]> implements PendingTask
{
    public interface Callbacks
    {
        void onFileTrackInfo(String title, String artist, String album, String year);
    }

    private final Callbacks callbacks;

    public FileTrackInfoTask(Callbacks callbacks)
    {
        this.callbacks = callbacks;
    }

    @Override
    protected String[] doInBackground(String... paths)
    {
        return null;
    }
}
