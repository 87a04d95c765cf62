package com.jalvaro.lagujrocksv2;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page. The uri is the stream's, http://host:port/; the page is
 * http://host:port/7.html. The callback gets null when the page cannot be fetched or read.
 */
public class RemoteTrackInfoTask extends AsyncTask<String, Void, ShoutcastStatus> implements PendingTask
{
    public interface Callbacks
    {
        void onRemoteTrackInfo(ShoutcastStatus status);
    }

    /** A server that does not answer leaves the background thread free after this long. */
    private static final int TIMEOUT_MILLIS = 15000;

    private final Callbacks callbacks;

    public RemoteTrackInfoTask(Callbacks callbacks)
    {
        this.callbacks = callbacks;
    }

    @Override
    protected ShoutcastStatus doInBackground(String... uris)
    {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // The server sends the status page only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            StringBuilder page = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                page.append(buffer, 0, count);
            }
            reader.close();
            return ShoutcastStatus.parse(page.toString());
        }
        catch (IOException e) {
            return null;
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastStatus status)
    {
        callbacks.onRemoteTrackInfo(status);
    }
}
