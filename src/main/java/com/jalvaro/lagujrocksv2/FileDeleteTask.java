/*
 * Deletes the file at the first given path off the main thread, then passes File.delete's result
 * to the callback on the main thread.
 */
package com.jalvaro.lagujrocksv2;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and reports whether it is gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Extra paths are ignored; false means nothing was deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        callback.onResult(deleted);
    }
}
