/*
 * Robolectric tests for the audio cache: downloads started from the track context menu or by
 * intent, their progress notification, autoplay after download, failures, cancellation, deletion,
 * progress reset, and loading, merging and saving of the cache map files. Each test runs against a
 * local HTTP server on a free port that serves a fixed 20000-byte body, answers 404 for
 * /missing.mp3, labels /page.mp3 as HTML, and for /slow.mp3 pauses after 1000 bytes until the test
 * releases it. Services are driven by hand: a test pulls the intents the app started from the
 * shadow application, runs them, then idles the main looper so posted callbacks are delivered.
 */
package com.jalvaro.lagujrocksv2;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static com.jalvaro.lagujrocksv2.CacheItem.CacheState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
    /**
     * Package prefix shared by the action and extra names the tests build.
     */
    private static final String X = "com.jalvaro.lagujrocksv2.";
    /**
     * All zeros; only its length matters, as the size the server announces and the file size
     * checked after a download.
     */
    private static final byte[] BODY = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counted down by the server once /slow.mp3 has flushed its first 1000 bytes, so a test knows
     * that download is under way.
     */
    private final CountDownLatch sent = new CountDownLatch(1);
    /**
     * Holds the /slow.mp3 response until counted down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Set on server threads and read on the test thread, hence volatile; lets a test check the
     * Accept header the downloader sent.
     */
    private volatile String accept;
    /**
     * Requests the server has received; a test compares it before and after a step to show that
     * step sent no request.
     */
    private volatile int hits;

    /** Maps registered by any earlier test would outlive it: the registry is static. */
    @Before
    @After
    public void forgetMaps()
    {
        // Each map file name the tests load or write: the shared map, the old per-screen map and
        // the extra file the updater test uses.
        for (String name : new String[]{"audio_cache.dat", "Audio519247_cache.dat", "old.dat"}) {
            AudioCacheService.registerMap(name, null);
        }
    }

    @Before
    public void startServer() throws IOException
    {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets a paused /slow.mp3 handler wait without holding up other requests,
        // which the default executor would serve one at a time.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                ++hits;
                accept = exchange.getRequestHeaders().getFirst("Accept");
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/missing.mp3")) {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                // /page.mp3 comes back as HTML so the failure test can check that a non-audio
                // reply ends in ERROR.
                exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
                // The full length is declared before any bytes, so the downloader knows the total
                // it reports progress against.
                exchange.sendResponseHeaders(200, BODY.length);
                OutputStream out = exchange.getResponseBody();
                out.write(BODY, 0, 1000);
                // For /slow.mp3 the first 1000 bytes are flushed so the client really receives
                // them, the test is signalled, and the handler waits up to 20 seconds for release
                // before sending the rest.
                if (path.equals("/slow.mp3")) {
                    out.flush();
                    sent.countDown();
                    try {
                        release.await(20, TimeUnit.SECONDS);
                    }
                    catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                out.write(BODY, 1000, BODY.length - 1000);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer()
    {
        // Frees any handler still waiting on /slow.mp3 before the server stops, so its thread does
        // not sit out the full 20 seconds.
        release.countDown();
        server.stop(0);
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Reads a private field by reflection; getDeclaredField finds only fields declared on the
     * object's own class, not inherited ones.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object object, String name) throws Exception
    {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(object);
    }

    /** The screen as the app starts, once its first cache sync has run. */
    private static Audio519247 launch(ActivityController<?> controller) throws Exception
    {
        // Idle runs the posted start-up work; then the cache sync task is waited on for up to 10
        // seconds, and the looper idled again so whatever the task posted to the main thread is
        // applied.
        Audio519247 activity = (Audio519247) controller.get();
        idle();
        ((AsyncTask<?, ?, ?>) field(activity, "cacheSyncTask")).get(10, TimeUnit.SECONDS);
        idle();
        return activity;
    }

    private static Audio519247 launch() throws Exception
    {
        return launch(StartApp.launch());
    }

    /** Points the screen's remote track (index 1) at path on the test server. */
    private String track(Audio519247 activity, String path) throws Exception
    {
        Playlist playlist = field(activity, "playlist");
        // Chained assignment: replaces item 1's uri in place and returns the new uri, the cache
        // key the tests then look up.
        return playlist.getItem(1).uri = url(path);
    }

    private static void menu(Audio519247 activity, int group)
    {
        // Fakes a context-menu choice with only the group id set, so the screen has to pick its
        // action from the group alone.
        activity.onContextItemSelected(new RoboMenu(activity).add(group, 1, 0, "item"));
    }

    /** The next intent started for service, skipping any others. */
    private Intent next(Class<?> service)
    {
        Intent intent;
        // Pops started intents in order and discards the skipped ones, so tests must ask for
        // services in the order the app started them.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Starts service with intent as Android would, and waits until it has handled it. */
    private static void run(Class<? extends IntentService> service, Intent intent) throws Exception
    {
        // Start id 1 hands the intent to the IntentService worker; the loop polls every 20 ms, for
        // up to about 10 seconds, until the service calls stopSelf with that id, which it does
        // after its last queued intent.
        IntentService started = Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
        for (int ii = 0; ii < 500 && shadowOf(started).getStopSelfId() != 1; ++ii) {
            Thread.sleep(20);
        }
        // Idling afterwards delivers whatever the handler posted to the main thread.
        idle();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(AudioCacheService cache, String key, CacheItem.CacheState state) throws Exception
    {
        // Same 10-second poll, idling between checks so state changes posted to the main looper
        // get applied.
        for (int ii = 0; ii < 500 && cache.getItem(key).state != state; ++ii) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(state, cache.getItem(key).state);
    }

    private static void await(File gone) throws Exception
    {
        for (int ii = 0; ii < 500 && gone.exists(); ++ii) {
            Thread.sleep(20);
            idle();
        }
        assertFalse(gone.exists());
    }

    private static AudioCacheService service()
    {
        // A cache service created alone, with no screen, for tests that drive it by intent or
        // direct call.
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @Test
    public void downloadFromTheMenuFetchesTheTrackIntoTheCacheWithProgress() throws Exception
    {
        Audio519247 activity = launch();
        AudioCacheService cache = field(activity, "audioCacheService");
        String uri = track(activity, "/song.mp3");
        // The menu choice only queues the download; the FileDownloader intent waits in the
        // started-services list.
        menu(activity, 12);
        assertEquals(QUEUED, cache.getItem(uri).state);
        Intent request = next(FileDownloader.class);
        // Calling onHandleIntent directly runs the download on this thread, so every update it
        // posts stays queued on the paused main looper until run.
        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
        assertEquals("audio/*", accept);

        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // The first posted task moves the entry from QUEUED to DOWNLOADING.
        main.runOneTask();
        assertEquals(DOWNLOADING, cache.getItem(uri).state);
        Notification shown;
        // Runs posted tasks one at a time until the notification carries a known total or the
        // queue empties; the asserts then expect 20000 of 20000 bytes and the target file's name
        // as its text.
        do {
            main.runOneTask();
            shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
        } while (!main.isIdle() && shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 0);
        assertEquals(BODY.length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(BODY.length, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        String path = request.getStringExtra(X + "extra.TO_PATH");
        assertEquals(new File(path).getName(), String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));

        // The remaining tasks finish the download: the entry ends DOWNLOADED, in the cache, and
        // stored inside the cache map's directory.
        idle();
        assertEquals(DOWNLOADED, cache.getItem(uri).state);
        assertTrue(cache.isInCache(uri));
        assertEquals(path, cache.getFilePath(uri));
        assertEquals(new File(cache.audioCacheMap.getDirectory()), new File(path).getParentFile());
        assertEquals(BODY.length, new File(path).length());
    }

    @Test
    public void downloadAndPlaySendsTheAutoplayIntentOnceDownloaded() throws Exception
    {
        Audio519247 activity = launch();
        AudioCacheService cache = field(activity, "audioCacheService");
        String uri = track(activity, "/song.mp3");
        menu(activity, 11);
        Intent request = next(FileDownloader.class);
        // No play request yet: autoplay has to wait for the download to finish.
        assertNull(next(AudioService.class));
        run(FileDownloader.class, request);
        assertTrue(cache.isInCache(uri));
        Intent play = next(AudioService.class);
        assertEquals(X + "audio.action.PLAY", play.getAction());
        // Index 1 is the remote track pointed at the test server.
        assertEquals(1, play.getIntExtra(X + "extra.TRACK_INDEX", -1));

        // The player asks the cache and plays the downloaded file, not the network.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // A 3000 ms duration with no preparation delay for any source lets the shadow player
        // prepare and start at once.
        AudioService player = AudioService.instance;
        player.onStartCommand(play, 0, 1);
        idle();
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());
        assertEquals(DataSource.toDataSource(cache.getFilePath(uri)), shadowOf((MediaPlayer) field(player, "mediaPlayer")).getDataSource());
    }

    @Test
    public void refusedOrFailedDownloadsEndInErrorAndNothingIsKept() throws Exception
    {
        AudioCacheService cache = service();
        String[] uris = {url("/page.mp3"), url("/missing.mp3"), url("/song.mp3")};
        for (String uri : uris) {
            // Same array element, so == holds only for the third uri; stopping the server first
            // makes that download fail to connect.
            if (uri == uris[2]) {
                server.stop(0);
            }
            // Each failure, HTML content, 404 or refused connection, must end in ERROR with no
            // file left at the target path.
            cache.onStartCommand(new Intent(X + "AudioCache.action.DOWNLOAD").putExtra(X + "extra.FROM_URI", uri), 0, 1);
            Intent request = next(FileDownloader.class);
            run(FileDownloader.class, request);
            assertEquals(uri, ERROR, cache.getItem(uri).state);
            assertFalse(cache.isInCache(uri));
            assertFalse(new File(request.getStringExtra(X + "extra.TO_PATH")).exists());
        }
        // With no active network, downloadFile returns false at once and adds no entry for the new
        // uri.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(cache.downloadFile(uris[0] + "?again"));
        assertFalse(cache.hasItem(uris[0] + "?again"));
    }

    @Test
    public void cancelStopsARunningDownloadAtOnceAndDropsAQueuedOne() throws Exception
    {
        Audio519247 activity = launch();
        AudioCacheService cache = field(activity, "audioCacheService");
        String uri = track(activity, "/slow.mp3");
        menu(activity, 12);
        Intent request = next(FileDownloader.class);
        // The request goes to the IntentService worker, which blocks mid-body on /slow.mp3 until
        // released.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1);
        // Waits for the first 1000 bytes so the cancel hits a download that is already running.
        assertTrue(sent.await(10, TimeUnit.SECONDS));
        menu(activity, 13);
        // The cancel goes to the same service instance as start id 2 while id 1 still runs;
        // CANCELLED must arrive within the poll's 10 seconds, before the server's 20-second wait
        // would end.
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);
        await(cache, uri, CANCELLED);
        assertFalse(new File(request.getStringExtra(X + "extra.TO_PATH")).exists());
        assertFalse(cache.isInCache(uri));

        // Second case: a download queued but not yet handled when its cancel arrives.
        String queued = track(activity, "/song.mp3");
        menu(activity, 12);
        request = next(FileDownloader.class);
        menu(activity, 13);
        FileDownloader waiting = Robolectric.buildService(FileDownloader.class).create().get();
        // The cancel reaches onStartCommand before the queued request is handled, so handling that
        // request must send nothing, as the unchanged hit count shows.
        waiting.onStartCommand(next(FileDownloader.class), 0, 1);
        int before = hits;
        waiting.onHandleIntent(request);
        idle();
        assertEquals(CANCELLED, cache.getItem(queued).state);
        assertEquals(before, hits);
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheEntry() throws Exception
    {
        Audio519247 activity = launch();
        AudioCacheService cache = field(activity, "audioCacheService");
        String uri = track(activity, "/song.mp3");
        File file = new File(cache.audioCacheMap.createFilePath(uri));
        // Two rounds from a freshly faked downloaded entry: first deleting through the menu, then
        // through a DELETE intent.
        for (int ii = 0; ii < 2; ++ii) {
            file.getParentFile().mkdirs();
            assertTrue(file.createNewFile());
            cache.audioCacheMap.setPath(uri, file.getPath());
            cache.setFlag(uri, true);
            cache.setItemStatus(uri, DOWNLOADED);
            if (ii == 0) {
                menu(activity, 19);
            }
            else {
                cache.onStartCommand(new Intent(X + "AudioCache.action.DELETE").putExtra(X + "extra.FROM_URI", uri), 0, 1);
            }
            // READY is the state an entry returns to once its file is deleted.
            await(cache, uri, READY);
            assertFalse(file.exists());
            assertFalse(cache.isInCache(uri));
        }
    }

    @Test
    public void restartResetsTheStoredProgress() throws Exception
    {
        Audio519247 activity = launch();
        AudioCacheService cache = field(activity, "audioCacheService");
        String uri = ((Playlist) field(activity, "playlist")).getUri(1);
        cache.setProgress(uri, 5000);
        menu(activity, 18);
        // The restart choice must zero the stored playback position of the track.
        assertEquals(0, cache.getItem(uri).progress);
    }

    @Test
    public void startLoadsTheMapAndMergesTheOldFileWhichSaveCacheWritesBack() throws Exception
    {
        String riff = "https://audio.example.com/rock/garage_riff.mp3";
        File file = new File(app.getFilesDir(), "riff.mp3");
        assertTrue(file.createNewFile());
        // Before the app starts, the shared map gets one downloaded track and the old per-screen
        // map only a playback position.
        AudioCacheMap shared = new AudioCacheMap(null);
        shared.setFlag(riff, true);
        shared.setPath(riff, file.getPath());
        AudioCacheSaver.writeMap(app, "audio_cache.dat", shared);
        AudioCacheMap old = new AudioCacheMap(null);
        old.setProgress("u2", 1234);
        AudioCacheSaver.writeMap(app, "Audio519247_cache.dat", old);

        ActivityController<?> controller = StartApp.launch();
        AudioCacheService cache = field(launch(controller), "audioCacheService");
        // Two loader runs: the first reads the shared map, the second merges the old file and
        // deletes it, which the await then checks.
        run(AudioCacheLoader.class, next(AudioCacheLoader.class));
        run(AudioCacheLoader.class, next(AudioCacheLoader.class));
        await(app.getFileStreamPath("Audio519247_cache.dat"));
        assertEquals(file.getPath(), cache.getFilePath(riff));
        assertEquals(1234, cache.getItem("u2").progress);
        // Once merged, the old file is flagged not found so later launches do not look for it.
        assertTrue(AudioCacheService.isNotFound(cache, "Audio519247_cache.dat"));

        // SAVE_CACHE writes the merged memory back into the shared file, carrying the old file's
        // progress with it.
        cache.onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE"), 0, 1);
        run(AudioCacheSaver.class, next(AudioCacheSaver.class));
        AudioCacheMap saved = AudioCacheLoader.readMap(app, "audio_cache.dat");
        assertTrue(saved.isInCache(riff));
        assertEquals(1234, saved.getItem("u2").progress);

        // Changes the file behind the service's back; LOAD_CACHE must pick up the new state while
        // keeping the merged progress.
        saved.setState("u3", STOPPED);
        AudioCacheSaver.writeMap(app, "audio_cache.dat", saved);
        cache.onStartCommand(new Intent(X + "AudioCache.action.LOAD_CACHE"), 0, 1);
        run(AudioCacheLoader.class, next(AudioCacheLoader.class));
        assertEquals(STOPPED, cache.getItem("u3").state);
        assertEquals(1234, cache.getItem("u2").progress);

        // With external storage mounted, stopping and starting the screen syncs again, and the
        // downloaded track must still be in the cache.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller.stop().start();
        launch(controller);
        assertTrue(cache.isInCache(riff));
    }

    @Test
    public void aMissingOldFileIsFlaggedAndNotLoadedAgain() throws Exception
    {
        ActivityController<?> controller = StartApp.launch();
        AudioCacheService cache = field(launch(controller), "audioCacheService");
        run(AudioCacheLoader.class, next(AudioCacheLoader.class));
        Intent merge = next(AudioCacheLoader.class);
        // The second loader request is the merge of the old file, which does not exist in this
        // test.
        assertTrue(merge.getBooleanExtra(X + "extra.MERGE_AND_DELETE", false));
        run(AudioCacheLoader.class, merge);
        assertTrue(AudioCacheService.isNotFound(cache, "Audio519247_cache.dat"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller.stop().start();
        launch(controller);
        // After the restart no loader intent is started at all.
        assertNull(next(AudioCacheLoader.class));
    }

    @Test
    public void updaterRecordsADownloadForAnotherMapFileInThatFile() throws Exception
    {
        AudioCacheService cache = service();
        // old.dat is the current map when the download starts.
        cache.setCurrentFile("old.dat", false);
        String uri = url("/song.mp3");
        // Autoplay request the service must start once the download completes.
        PendingIntent play = PendingIntent.getService(app, 0, new Intent(X + "audio.action.PLAY", null, app, AudioService.class), 0);
        assertTrue(cache.download(uri, false, true, play));
        Intent request = next(FileDownloader.class);
        // Switching to the shared file before the download finishes leaves the entry out of
        // memory, so the updater has to write it into old.dat instead.
        cache.setCurrentFile("audio_cache.dat", false);
        run(FileDownloader.class, request);
        assertFalse(cache.hasItem(uri));
        run(AudioCacheUpdater.class, next(AudioCacheUpdater.class));

        AudioCacheMap saved = AudioCacheLoader.readMap(app, "old.dat");
        assertTrue(saved.isInCache(uri));
        assertEquals(request.getStringExtra(X + "extra.TO_PATH"), saved.getFilePath(uri));
        assertEquals(DOWNLOADED, saved.getState(uri));
        assertNotNull(next(AudioService.class));
        // No downloads remain, so the service has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void theLastDownloadOutLeavesTheForegroundAndSaves() throws Exception
    {
        AudioCacheService cache = service();
        cache.setCurrentFile("audio_cache.dat", false);
        // The query string makes the second uri a separate cache key with its own download.
        cache.downloadFile(url("/song.mp3"));
        cache.downloadFile(url("/song.mp3?b"));
        Intent first = next(FileDownloader.class);
        Intent second = next(FileDownloader.class);
        run(FileDownloader.class, first);
        // One download still running keeps the foreground, and no save is started yet.
        assertFalse(shadowOf(cache).isForegroundStopped());
        assertNull(next(AudioCacheSaver.class));
        // A track already in the cache is not downloaded again and holds no foreground.
        assertTrue(cache.downloadFile(url("/song.mp3")));
        run(FileDownloader.class, second);
        assertTrue(shadowOf(cache).isForegroundStopped());
        // The last download to finish drops the foreground and saves the current map file.
        assertEquals("audio_cache.dat", next(AudioCacheSaver.class).getStringExtra(X + "extra.FILENAME"));
    }

    @Test
    public void mergeKeepsDownloadsAndTakesTheOtherMapsNewerEntries() throws Exception
    {
        File kept = new File(app.getFilesDir(), "kept.mp3");
        File dropped = new File(app.getFilesDir(), "dropped.mp3");
        assertTrue(kept.createNewFile() && dropped.createNewFile());
        AudioCacheMap loaded = new AudioCacheMap(null);
        AudioCacheMap memory = new AudioCacheMap(null);
        // Two keys flagged downloaded in both maps with different paths: for "both" each map's
        // file exists, for "gone" the loaded map's path does not.
        for (String[] entry : new String[][]{{"both", kept.getPath(), dropped.getPath()}, {"gone", "/none", kept.getPath()}}) {
            loaded.setFlag(entry[0], true);
            loaded.setPath(entry[0], entry[1]);
            memory.setFlag(entry[0], true);
            memory.setPath(entry[0], entry[2]);
        }
        loaded.setFlag("kept", true);
        memory.setState("kept", QUEUED);
        loaded.setState("played", STOPPED);
        memory.setState("played", PLAYING);
        memory.setProgress("new", 7);
        final List<String> deletions = new ArrayList<>();
        loaded.deleteListener = new AudioCacheMap.DeleteListener()
        {
            @Override
            public void onDeleted(String key, String path, boolean deleted)
            {
                deletions.add(key + " " + path + " " + deleted);
            }
        };
        // Merges memory into loaded: where both maps hold an existing file, loaded keeps its own
        // and memory's copy is deleted; where loaded's file is missing, memory's path is taken.
        loaded.mergeFrom(memory);

        // Only the redundant copy is deleted, reported through the listener with its key, path and
        // whether deletion succeeded.
        assertEquals(Arrays.asList("both " + dropped.getPath() + " true"), deletions);
        assertTrue(kept.exists());
        assertFalse(dropped.exists());
        assertEquals(kept.getPath(), loaded.getFilePath("both"));
        assertEquals(kept.getPath(), loaded.getFilePath("gone"));
        // Loaded's download flag survives memory's QUEUED state, memory's PLAYING replaces
        // loaded's STOPPED, and an entry only memory has is added with its progress.
        assertTrue(loaded.isInCache("kept"));
        assertEquals(PLAYING, loaded.getState("played"));
        assertEquals(7, loaded.getItem("new").progress);
    }
}
