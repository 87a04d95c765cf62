package com.jalvaro.lagujrocksv2;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache map file (the FILENAME extra, in the app's files) into a new map and registers it
 * with AudioCacheService under that name. Reports LOADED, FILE_NOT_FOUND or ERROR with the
 * FILENAME and the MERGE_AND_DELETE flag the request had.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String BROADCAST_PREFIX = "com.jalvaro.lagujrocksv2.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.jalvaro.lagujrocksv2.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.jalvaro.lagujrocksv2.extra.MERGE_AND_DELETE";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.registerMap(filename, readMap(this, filename));
            result = "LOADED";
        }
        catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The map in the file filename of the app's files, as AudioCacheSaver wrote it. */
    static AudioCacheMap readMap(Context context, String filename) throws IOException
    {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            map.read(in);
            return map;
        }
        finally {
            in.close();
        }
    }
}
