/*
 * Handles each request in turn on the IntentService worker thread. It reads the track, playlist
 * folder and sound type from the intent extras, then streams the track's bytes from an asset, a
 * URL or a local file into the public directory for that type. It then registers the copy in the
 * media store with the matching sound flag and makes it the system default for that type. Any
 * IOException or SecurityException along the way becomes an ERROR broadcast carrying the
 * exception's text instead of RINGTONE_SET.
 */
package com.jalvaro.lagujrocksv2;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public sound folders and makes it the default ringtone, notification or
 * alarm sound. Reports RINGTONE_SET, or ERROR with a message, by local broadcast.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Prefixes the extra keys read here and the two broadcast actions sent, so senders and
     * receivers must build the same strings; the error message extra uses its own key without it.
     */
    private static final String PREFIX = "com.jalvaro.lagujrocksv2.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem audioItem = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to TYPE_RINGTONE, and the helpers below also treat any type
        // other than notification or alarm as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        Intent result;
        try {
            // Copy, register, then set the default: the media store row needs the copied file's
            // path, and the default needs the content uri that insert returned.
            File file = copyToSoundFolder(audioItem, folder, type);
            Uri uri = addToMediaStore(file, audioItem.title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
        }
        catch (IOException | SecurityException e) {
            result = new Intent(PREFIX + "ERROR");
            result.putExtra("com.jalvaro.lagujrocksv2.extra.ERROR_MESSAGE", e.toString());
        }
        // An IntentFilter matches only when it lists every category on the intent, so receivers
        // must declare the default category to get either result.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** An asset lies under the playlist's folder when one is set; a remote file is downloaded. */
    private InputStream open(AudioItem audioItem, String folder) throws IOException
    {
        if (audioItem.isAssetFile()) {
            String path = audioItem.uri;
            // An empty folder is treated like null, leaving the asset path as the uri alone; with
            // folder "rock" and uri "riff.mp3" the asset opened is rock/riff.mp3.
            if (folder != null && !"".equals(folder)) {
                path = folder + '/' + path;
            }
            return getAssets().open(path);
        }
        if (audioItem.isRemote()) {
            return new URL(audioItem.uri).openStream();
        }
        // Anything neither asset nor remote is taken as a file uri, and only its path part is
        // opened.
        return new FileInputStream(Uri.parse(audioItem.uri).getPath());
    }

    private File copyToSoundFolder(AudioItem audioItem, String folder, int type) throws IOException
    {
        File directory = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
        // The directory check comes first because mkdirs returns false when the folder already
        // exists, which must not count as a failure.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to create " + directory);
        }
        // The copy takes the source uri's last path segment as its name, so a uri ending in
        // /rock/riff.mp3 lands as riff.mp3 in the sound folder, and FileOutputStream truncates any
        // earlier file of that name.
        File file = new File(directory, Uri.parse(audioItem.uri).getLastPathSegment());
        // try-with-resources closes both streams whether the copy finishes or throws; a read or
        // write failure propagates to the ERROR broadcast.
        try (InputStream in = open(audioItem, folder); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }

    /** The public sound folders lie on external storage. */
    private Uri addToMediaStore(File file, String title, int type) throws IOException
    {
        String path = file.getAbsolutePath();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        // The MIME type is guessed from the file name's extension only; an unrecognised extension
        // yields null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        // Exactly one of IS_RINGTONE, IS_NOTIFICATION or IS_ALARM is set true, matching the folder
        // chosen by getDirectoryType for the same type.
        values.put(getSoundColumn(type), true);
        Uri uri = getContentResolver().insert(contentUri, values);
        // insert returns null when the provider refuses the row; turning that into an IOException
        // routes it to the ERROR broadcast like the other failures.
        if (uri == null) {
            throw new IOException("Unable to add " + path + " to the media store");
        }
        return uri;
    }

    /**
     * Must stay in step with getSoundColumn: the same type picks both the folder and the media
     * store flag, with ringtone as the default for both.
     */
    private static String getDirectoryType(int type)
    {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM: return Environment.DIRECTORY_ALARMS;
            default: return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static String getSoundColumn(int type)
    {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: return MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            case RingtoneManager.TYPE_ALARM: return MediaStore.Audio.AudioColumns.IS_ALARM;
            default: return MediaStore.Audio.AudioColumns.IS_RINGTONE;
        }
    }
}
