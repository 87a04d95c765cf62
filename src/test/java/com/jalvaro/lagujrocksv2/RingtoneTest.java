/*
 * Robolectric tests of setting a track as the ringtone, notification or alarm sound from the
 * playlist screen's context menu. The menu group picks the kind (1 ringtone, 2 notification, 3
 * alarm) and the item id is the track index. A choice may pass through a confirm dialog, the
 * write-settings screen and a storage permission request whose code is the group, before the
 * screen starts SetRingtoneService. runService then handles that request on the test thread and
 * returns its one broadcast. Refusals end in a toast and start no service.
 */
package com.jalvaro.lagujrocksv2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    /**
     * Prefix of the service's result broadcasts, RINGTONE_SET and ERROR.
     */
    static final String P = "com.jalvaro.lagujrocksv2.SetRingtoneService.";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver when the main looper is idled, so runService can require exactly one
     * broadcast.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    Activity activity;
    Playlist playlist;

    @Before
    public void launch() throws Exception
    {
        activity = StartApp.launch().get();
        // The adapter's own playlist object, so tests that change a track's source, URI or the
        // playlist folder change what the screen and service see.
        playlist = ((TrackListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
        // Clears the services started at launch, so runService gets the one the ringtone action
        // started.
        shadowOf(app).clearStartedServices();
        // Robolectric's fake media provider follows scoped storage, which an app targeting API 28
        // does not get: without it the media store's inserts are recorded.
        ShadowContentResolver.registerProviderInternal("media", null);
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // Every category an intent carries must be in the filter, so this lets broadcasts that
        // carry the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
    }

    void writeSettings(int mode)
    {
        // Sets the WRITE_SETTINGS app op for this app's uid. MODE_ERRORED makes the screen treat
        // the permission as refused.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Whether the track's context menu offers the action. */
    boolean offered(int group, int track)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ListView list = (ListView) activity.findViewById(R.id.recycler);
        // Builds the row's real context menu, so the offered items come from the screen's own menu
        // code.
        list.getAdapter().getView(track, null, list).createContextMenu(menu);
        for (int ii = 0; ii < menu.size(); ++ii) {
            // An offer is an item whose group is the sound kind and whose id is the track index.
            if (menu.getItem(ii).getGroupId() == group && menu.getItem(ii).getItemId() == track) return true;
        }
        return false;
    }

    void choose(int group, int track)
    {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        // Goes straight to the screen's handler, as a tap on that menu item would.
        activity.onContextItemSelected(item);
    }

    /** Answers the latest confirm dialog, which must show the message, with OK. */
    void confirm(int message)
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checks which request the dialog explains before accepting it.
        assertEquals(activity.getString(message), String.valueOf(shadowOf(dialog).getMessage()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs any work the OK button posted, such as starting the settings screen or asking for
        // permission.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the storage permission request, which must carry the action as its code. */
    void answerStorage(int group, boolean grant)
    {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code must equal the menu group, which is how the screen knows which kind to
        // set after the answer.
        assertEquals(group, request.requestCode);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        if (grant) shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(group, request.requestedPermissions,
                new int[]{grant ? 0 : -1});
    }

    /** Runs the service with the intent the screen started and returns its broadcast. */
    Intent runService()
    {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        // Handled directly on the test thread, so the copy, insert and default change are done
        // once this returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    /** The service copied the sound, added it to MediaStore as that kind and made it the default. */
    void assertSet(String folder, String name, byte[] bytes, int type, String column, String mime) throws Exception
    {
        assertEquals(P + "RINGTONE_SET", runService().getAction());
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        // The first recorded insert into the media provider, made by the service.
        ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(mime, values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertTrue(values.getAsBoolean(column));
        // The new default sound must be row 1 of the external audio table, the row created by that
        // single insert.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1",
                String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(app, type)));
    }

    @Test
    public void ringtoneFromAssetAfterSettingsScreenAndStoragePermission() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MODE_ERRORED makes the screen ask for write settings first, through a dialog, before any
        // storage request.
        writeSettings(AppOpsManager.MODE_ERRORED);
        assertTrue(offered(1, 0));
        choose(1, 0);
        confirm(R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.jalvaro.lagujrocksv2", settings.intent.getDataString());
        // Storage permission is not requested until the write-settings step is over.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The screen decides by checking the app op again, not by the result code, so a cancelled
        // result still moves on once the op is allowed.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        answerStorage(1, true);
        assertSet(Environment.DIRECTORY_RINGTONES, "tone.wav", app.getAssets().open("tone.wav").readAllBytes(), RingtoneManager.TYPE_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, "audio/x-wav");
        assertEquals("Warm-up Tone", shadowOf(app.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.MediaColumns.TITLE));
    }

    @Test
    public void notificationFromDownloadedFileAfterRationale() throws Exception
    {
        // Port 0 lets the system choose a free port. The handler always sends the same 5 bytes.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/riff.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("riff!".getBytes());
            exchange.close();
        });
        server.start();
        try {
            // Points track 1 at the local server, so the service downloads the sound and copies
            // those bytes.
            playlist.getItem(1).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/riff.mp3";
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // With a rationale due, the screen shows the file-save explanation before asking for
            // storage.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
            choose(2, 1);
            confirm(R.string.file_save_permission_request);
            answerStorage(2, true);
            assertSet(Environment.DIRECTORY_NOTIFICATIONS, "riff.mp3", "riff!".getBytes(),
                    RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "audio/mpeg");
        }
        finally {
            // Stopped in finally, so a failed assertion still frees the port.
            server.stop(0);
        }
    }

    @Test
    public void alarmFromFileWhenAlreadyAllowed() throws Exception
    {
        File file = new File(app.getFilesDir(), "bell.ogg");
        Files.write(file.toPath(), "bell".getBytes());
        // A local file source, copied from the app's files directory. With storage already
        // granted, no dialog or request comes before the service starts.
        playlist.getItem(0).source = AudioItem.Source.FILE;
        playlist.getItem(0).uri = file.getPath();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        choose(3, 0);
        assertSet(Environment.DIRECTORY_ALARMS, "bell.ogg", "bell".getBytes(), RingtoneManager.TYPE_ALARM,
                MediaStore.Audio.AudioColumns.IS_ALARM, "audio/ogg");
    }

    @Test
    public void missingAssetUnderPlaylistFolderBroadcastsError() throws Exception
    {
        // Assets are looked up under the playlist's folder, so tone.wav is sought at
        // sounds/tone.wav, which does not exist.
        playlist.folder = "sounds";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        choose(2, 0);
        Intent error = runService();
        assertEquals(P + "ERROR", error.getAction());
        assertTrue(error.getStringExtra("com.jalvaro.lagujrocksv2.extra.ERROR_MESSAGE").contains("sounds/tone.wav"));
        // No default notification sound was set, because the copy failed first.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refusals() throws Exception
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write settings still refused on return from the settings screen, then storage refused.
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(3, 0);
        confirm(R.string.write_settings_permission_request);
        // Returning with RESULT_OK while the op is still refused asks for nothing more.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Once write settings are allowed and there is no rationale, the storage request comes at
        // once, with no dialog.
        choose(3, 0);
        answerStorage(3, false);
        // A denied storage request starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Without mounted external storage the choice ends in a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(2, 0);
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Track 2 is a live stream, which cannot become a sound.
        choose(3, 2);
        assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());
        // On a device with no phone, the ringtone item is left out of the menu but the
        // notification item stays, and choosing the ringtone anyway only shows a toast.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(offered(1, 0));
        assertTrue(offered(2, 0));
        choose(1, 0);
        assertEquals("Unable to set a ringtone on a device without a phone", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
