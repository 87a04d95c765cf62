package com.jalvaro.lagujrocksv2;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file or remote file. The uri is a local path or the http(s) address
 * of a remote file. A source that cannot be read gives no tags.
 */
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
        String path = paths[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (path.startsWith("http://") || path.startsWith("https://")) {
                retriever.setDataSource(path, new HashMap<String, String>());
            }
            else {
                retriever.setDataSource(path);
            }
            return readTags(retriever);
        }
        catch (RuntimeException e) {
            return new String[4];
        }
        finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags)
    {
        callbacks.onFileTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }

    /** Title, artist, album and year, each null when the source lacks it. */
    static String[] readTags(MediaMetadataRetriever retriever)
    {
        return new String[]{
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
        };
    }

    static void release(MediaMetadataRetriever retriever)
    {
        try {
            retriever.release();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}
