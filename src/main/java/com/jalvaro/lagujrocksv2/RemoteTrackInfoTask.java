package com.jalvaro.lagujrocksv2;

import android.os.AsyncTask;

/** Fetches a live stream's status page. */
public class RemoteTrackInfoTask extends AsyncTask<String, Void, ShoutcastStatus> implements PendingTask
{
    public interface Callbacks
    {
        void onRemoteTrackInfo(ShoutcastStatus status);
    }

    private final Callbacks callbacks;

    public RemoteTrackInfoTask(Callbacks callbacks)
    {
        this.callbacks = callbacks;
    }

    @Override
    protected ShoutcastStatus doInBackground(String... uris)
    {
        return null;
    }
}
