/*
 * Runs off the main thread: doInBackground opens the descriptor's byte range in a
 * MediaMetadataRetriever and lets FileTrackInfoTask.readTags turn it into a four-entry tag array.
 * onPostExecute then hands those entries to the callbacks on the main thread.
 */
package com.jalvaro.lagujrocksv2;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of an audio file packaged with the app, and closes its descriptor. A source that
 * cannot be read gives no tags.
 */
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
        // Only the first descriptor is read.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return FileTrackInfoTask.readTags(retriever);
        }
        catch (RuntimeException e) {
            // Four null entries, so onPostExecute can read indexes 0 to 3 just as it does on
            // success.
            return new String[4];
        }
        finally {
            // Runs on both paths, so the retriever is released and the descriptor closed even when
            // reading fails.
            FileTrackInfoTask.release(retriever);
            try {
                descriptor.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags)
    {
        callbacks.onFileTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
