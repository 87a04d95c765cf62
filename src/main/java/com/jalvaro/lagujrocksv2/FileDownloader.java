package com.jalvaro.lagujrocksv2;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file over HTTP: FROM_URI to TO_PATH, asking for ACCEPT_HEADER and refusing a
 * response whose type is one of UNACCEPTABLE_MIME_TYPES. Reports DOWNLOADING, PROGRESS, then
 * DOWNLOADED, CANCELLED or ERROR; each report carries the request's extras. A file left
 * incomplete is deleted.
 *
 * The CANCEL action (FROM_URI, TIMESTAMP) drops the requests for that uri made at or before its
 * TIMESTAMP: the running one at once, queued ones when their turn comes.
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "com.jalvaro.lagujrocksv2.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.jalvaro.lagujrocksv2.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.jalvaro.lagujrocksv2.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.jalvaro.lagujrocksv2.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.jalvaro.lagujrocksv2.extra.TIMESTAMP";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /** The latest cancel time of each cancelled uri. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /** The download on the worker thread, which a cancel disconnects. */
    private volatile String runningUri;
    private volatile HttpURLConnection runningConnection;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * This runs on the main thread as each intent arrives, so a CANCEL takes effect at once
     * instead of waiting behind the download being handled. onHandleIntent ignores it later.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
                HttpURLConnection connection = runningConnection;
                if (connection != null && fromUri.equals(runningUri)) {
                    connection.disconnect();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        if (isCancelled(intent)) {
            broadcast(result("CANCELLED", intent));
            return;
        }
        broadcast(result("DOWNLOADING", intent));
        String error;
        runningUri = fromUri;
        try {
            error = download(intent, fromUri, file);
        }
        catch (IOException e) {
            error = getString(R.string.download_failed, fromUri, e.toString());
        }
        finally {
            runningUri = null;
            runningConnection = null;
        }
        if (isCancelled(intent)) {
            file.delete();
            broadcast(result("CANCELLED", intent));
        }
        else if (error != null) {
            file.delete();
            broadcast(result("ERROR", intent).putExtra("com.jalvaro.lagujrocksv2.extra.ERROR_MESSAGE", error));
        }
        else {
            broadcast(result("DOWNLOADED", intent));
        }
    }

    /** Null when the whole response is in file (or the request was cancelled), else the error. */
    private String download(Intent intent, String fromUri, File file) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            String accept = intent.getStringExtra("com.jalvaro.lagujrocksv2.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return getString(R.string.download_failed_http, fromUri, code);
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra("com.jalvaro.lagujrocksv2.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                String mimeType = type.split(";")[0].trim();
                for (String refused : unacceptable) {
                    if (refused.equalsIgnoreCase(mimeType)) {
                        return getString(R.string.download_failed_type, fromUri, mimeType);
                    }
                }
            }
            long totalBytes = Math.max(connection.getContentLengthLong(), 0);
            InputStream in = connection.getInputStream();
            // From here a cancel disconnects the connection, which ends a read waiting for data.
            // One that came before is seen by the loop's check.
            runningConnection = connection;
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                long progressTime = 0;
                int count;
                while (!isCancelled(intent) && (count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    if (SystemClock.elapsedRealtime() - progressTime >= PROGRESS_INTERVAL_MILLIS) {
                        progressTime = SystemClock.elapsedRealtime();
                        broadcastProgress(intent, progressBytes, totalBytes);
                    }
                }
                broadcastProgress(intent, progressBytes, totalBytes);
            }
            finally {
                out.close();
                in.close();
            }
            return null;
        }
        finally {
            connection.disconnect();
        }
    }

    private boolean isCancelled(Intent request)
    {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes)
    {
        broadcast(result("PROGRESS", request)
                .putExtra("com.jalvaro.lagujrocksv2.extra.PROGRESS_BYTES", progressBytes)
                .putExtra("com.jalvaro.lagujrocksv2.extra.TOTAL_BYTES", totalBytes));
    }

    /** A report named what, with the request's extras. */
    private static Intent result(String what, Intent request)
    {
        Intent intent = new Intent(BROADCAST_PREFIX + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent.putExtras(request);
    }

    private void broadcast(Intent intent)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
