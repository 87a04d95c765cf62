/*
 * Robolectric tests of the track info dialog opened from a track's context menu. Choosing the item
 * shows a progress dialog while a background task gathers the details, and info polls the main
 * looper until a different dialog replaces it. File tags come from ShadowMediaMetadataRetriever
 * entries keyed by data source. Live streams fetch a status page from a local HttpServer, whose
 * handler counts requests and waits on a latch, so a test can hold the reply back while it
 * cancels. field treats a hidden text view as null, which is how absent tags are checked.
 */
package com.jalvaro.lagujrocksv2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    /**
     * The dialog texts expected below are joined with the platform line separator.
     */
    private static final String NL = System.getProperty("line.separator");
    private HttpServer server;
    /**
     * Incremented on the server's thread and read by the test, so an atomic counter is used.
     */
    private final AtomicInteger hits = new AtomicInteger();

    @After
    public void stopServer()
    {
        // Stops the server after each test that started one, freeing its port.
        if (server != null) server.stop(0);
    }

    /** A status server on 127.0.0.1 whose 7.html answers code and body once gate opens. */
    private String serve(int code, String body, CountDownLatch gate) throws Exception
    {
        // Port 0 lets the system choose a free port, which is read back to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            try {
                // Waits up to ten seconds. If the gate never opens, the wait times out and the
                // reply is sent anyway.
                gate.await(10, TimeUnit.SECONDS);
            }
            catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The only path answered is 7.html, so a live track's URI is set to this base and the
        // fetch asks for that page under it.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private static AudioItem item(Activity activity, int index)
    {
        return ((TrackListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist.getItem(index);
    }

    /** Chooses "Track info" for the track; returns the progress dialog it opens. */
    private static Dialog ask(Activity activity, int index)
    {
        RoboMenuItem menuItem = new RoboMenuItem(index);
        // Group 6 is the track info action, and the item id is the track index.
        menuItem.setGroupId(6);
        activity.onContextItemSelected(menuItem);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    /** Waits for the track info dialog that follows the progress dialog. */
    private static Dialog info(Activity activity, int index) throws Exception
    {
        ask(activity, index);
        // The fetch runs off the main thread, so this alternates idling the main looper with 10 ms
        // sleeps, up to 500 times, about five seconds.
        for (int ii = 0; ii < 500; ++ii) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (!(dialog instanceof ProgressDialog)) {
                assertTrue(dialog.isShowing());
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info dialog");
    }

    /** The text of a field, null when the dialog hides it. */
    private static String field(Dialog dialog, int id)
    {
        TextView view = (TextView) dialog.findViewById(id);
        // A view that is not VISIBLE counts as null, so absent tags and sections are checked with
        // assertNull.
        return view.getVisibility() == View.VISIBLE ? String.valueOf(view.getText()) : null;
    }

    private static void ok(Dialog dialog)
    {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idled so the click's dismissal has run before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void assetTrackInfoShowsItsTagsAndDescription() throws Exception
    {
        // Maps an asset's file descriptor to the key "asset@" plus its offset, so the metadata
        // registered below matches the data source opened for tone.wav.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("tone.wav");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Tone A");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Lab");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2020");

        Dialog dialog = info(StartApp.launch().get(), 0);
        assertEquals("Tone A", field(dialog, R.id.title_text));
        assertEquals("Lab", field(dialog, R.id.artist_text));
        // No album tag was registered, so that field is hidden.
        assertNull(field(dialog, R.id.album_text));
        assertEquals("2020", field(dialog, R.id.year_text));
        // The status section is only for live streams, so it is hidden for an asset.
        assertNull(field(dialog, R.id.shoutcast_text));
        assertEquals("A short tone packaged with the app.", field(dialog, R.id.description_text));
        ok(dialog);
    }

    @Test
    public void remoteFileTrackInfoShowsItsTags() throws Exception
    {
        // For a remote file, the entries are keyed by the track's URL string.
        ShadowMediaMetadataRetriever.addMetadata("https://audio.example.com/rock/garage_riff.mp3", METADATA_KEY_TITLE, "Riff");
        ShadowMediaMetadataRetriever.addMetadata("https://audio.example.com/rock/garage_riff.mp3", METADATA_KEY_ALBUM, "Garage");

        Dialog dialog = info(StartApp.launch().get(), 1);
        assertEquals("Riff", field(dialog, R.id.title_text));
        assertNull(field(dialog, R.id.artist_text));
        assertEquals("Garage", field(dialog, R.id.album_text));
        assertNull(field(dialog, R.id.year_text));
    }

    @Test
    public void localFileWithoutTitleShowsTheTrackTitle() throws Exception
    {
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/riff.mp3", METADATA_KEY_ARTIST, "Band");
        Activity activity = StartApp.launch().get();
        item(activity, 1).source = AudioItem.Source.FILE;
        item(activity, 1).uri = "/sdcard/Music/riff.mp3";

        Dialog dialog = info(activity, 1);
        // Without a title tag, the track's own title is shown.
        assertEquals("Garage Riff", field(dialog, R.id.title_text));
        assertEquals("Band", field(dialog, R.id.artist_text));
        assertEquals("A riff recorded in a garage, played from the web.", field(dialog, R.id.description_text));
    }

    @Test
    public void liveStreamShowsItsStatusPage() throws Exception
    {
        Activity activity = StartApp.launch().get();
        // Fields in order: 12 current listeners, 1 server status, 40 peak, 100 maximum, 9 unique,
        // 128 kbps bitrate, then the song. The song keeps its comma, so everything after the sixth
        // comma is the title.
        item(activity, 2).uri = serve(200, "<html><body>12,1,40,100,9,128,Band, The - Song</body></html>", new CountDownLatch(0));

        Dialog dialog = info(activity, 2);
        // The track title, a blank line, then the song from the status page.
        assertEquals("Rock Radio Live" + NL + NL + "Band, The - Song", field(dialog, R.id.title_text));
        assertEquals("Server is online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 40" + NL
                + "Maximum listeners: 100" + NL + "Bitrate: 128 kbps", field(dialog, R.id.shoutcast_text));
        assertNull(field(dialog, R.id.artist_text));
        assertEquals("Rock radio, streamed live all day.", field(dialog, R.id.description_text));
    }

    @Test
    public void failedStatusFetchShowsTheTrackAndIsNotRepeated() throws Exception
    {
        Activity activity = StartApp.launch().get();
        // A 404 reply counts as a failed fetch, so the dialog shows only the track's own details.
        item(activity, 2).uri = serve(404, "not here", new CountDownLatch(0));

        Dialog dialog = info(activity, 2);
        assertEquals("Rock Radio Live", field(dialog, R.id.title_text));
        assertNull(field(dialog, R.id.shoutcast_text));
        assertEquals("Rock radio, streamed live all day.", field(dialog, R.id.description_text));
        ok(dialog);

        // Shown again without a fetch. (Robolectric's showDialog prepares a dialog only when it
        // creates it, so the texts are not read again here.)
        assertSame(dialog, info(activity, 2));
        assertEquals(1, hits.get());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception
    {
        // Cast to the screen's own class to reach its infoTask field.
        Audio519247 activity = (Audio519247) StartApp.launch().get();
        CountDownLatch gate = new CountDownLatch(1);
        item(activity, 2).uri = serve(200, "<html><body>1,1,1,1,1,1,Song</body></html>", gate);

        Dialog progress = ask(activity, 2);
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) activity.infoTask;
        // Cancelling the progress dialog must cancel the task while the server is still held at
        // the gate.
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        // Opening the gate lets the held request finish, so the task can reach FINISHED.
        gate.countDown();
        for (int ii = 0; ii < 500 && task.getStatus() != AsyncTask.Status.FINISHED; ++ii) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        // The latest dialog is still the progress dialog, so a cancelled task opens no info
        // dialog.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void statusPageParsing()
    {
        // The trailing comma leaves an empty seventh field, which becomes an empty song title, not
        // null.
        ShoutcastStatus status = ShoutcastStatus.parse("<html><body>3,0,7,50,2,64,</body></html>");
        assertEquals(3, status.currentListeners);
        assertEquals(0, status.serverStatus);
        assertEquals(7, status.peakListeners);
        assertEquals(50, status.maxListeners);
        assertEquals(2, status.uniqueListeners);
        assertEquals(64, status.bitrate);
        assertEquals("", status.getSongTitle());
        // Without the sixth comma there is no song field, and parse returns null.
        assertNull(ShoutcastStatus.parse("<html><body>3,0,7,50,2,64</body></html>"));
        // A field that is not a number, here the server status, also makes parse return null.
        assertNull(ShoutcastStatus.parse("<html><body>3,on,7,50,2,64,Song</body></html>"));
    }
}
