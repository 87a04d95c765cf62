package com.jalvaro.lagujrocksv2;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Saves a cache map to its file. The map is the one registered with AudioCacheService under the
 * FILENAME extra, and the file has that name in the app's files. Reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String BROADCAST_PREFIX = "com.jalvaro.lagujrocksv2.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.jalvaro.lagujrocksv2.extra.FILENAME";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /** Started with startForegroundService, so it goes to the foreground before anything else. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        Intent broadcast = new Intent(BROADCAST_PREFIX + (save(filename, map) ? "SAVED" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** False when there is no map or it could not be written. */
    private boolean save(String filename, AudioCacheMap map)
    {
        if (map == null) {
            return false;
        }
        try {
            writeMap(this, filename, map);
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }

    /** Writes map to the file filename in the app's files, replacing it. */
    static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException
    {
        DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
        try {
            map.write(out);
        }
        finally {
            out.close();
        }
    }

    /** The notification of the cache's foreground work, in AudioCacheService's channel. */
    static Notification foregroundNotification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }
}
