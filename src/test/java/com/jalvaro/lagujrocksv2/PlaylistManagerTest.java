/*
 * Robolectric tests of the playlist manager service and of the screen that sends it requests.
 * Before each test, a receiver records every local broadcast from the manager as "NAME STATUS" in
 * a shared list. run builds the service, handles one request on the test thread, destroys the
 * service, then drains the main looper and returns and clears that list. The loaded playlist is
 * held statically by the manager, so each test clears it first and sets it before a SAVE or
 * EXPAND. Tests that launch the screen take the requests it started, in order, from the shadow
 * application with started.
 */
package com.jalvaro.lagujrocksv2;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Prefix shared by request actions ("action.") and broadcast actions ("broadcast."), so the
     * receiver can strip it to get the bare name.
     */
    static final String P = "com.jalvaro.lagujrocksv2.Audio519247.PlaylistManager.";
    /**
     * Prefix of every extra key the manager reads or sends, such as FILENAME, MAX_AGE_MILLISECS
     * and STATUS.
     */
    static final String X = "com.jalvaro.lagujrocksv2.PlaylistManager.extra.";
    /**
     * Kept in the application's private files, which are reached through getFileStreamPath in
     * stamp and in the assertions.
     */
    static final String FILE = "Audio519247_playlist.json";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000. It is the maximum age for loads and the unit
     * for making a saved file stale.
     */
    static final long DAY = 86400000L;
    static final String RESOURCE_TITLES = "[Warm-up Tone, Garage Riff, Rock Radio Live]";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main looper and emptied by broadcasts(), so each run returns
     * only the broadcasts of its own request.
     */
    final List<String> got = new ArrayList<>();

    /** Records the manager's broadcasts as "NAME STATUS". */
    @Before
    public void listen()
    {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(P + "broadcast." + name);
        }
        // Every category an intent carries must be in the filter, so this lets broadcasts that
        // carry the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String status = intent.getStringExtra(X + "STATUS");
                // Drops the prefix plus the 10 characters of "broadcast.", leaving for example
                // "PLAYLIST_NOT_LOADED", then appends " STALE" when a status extra is present.
                got.add(intent.getAction().substring(P.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
        // Without this, a playlist left loaded by an earlier test would make SAVE or EXPAND
        // succeed where a test expects an error.
        Audio519247_PlaylistManager.setLoadedPlaylist(null);
    }

    /** Handles the request as the service's worker does, stops the service and gives the broadcasts. */
    String run(Intent request)
    {
        // create() runs onCreate, and onHandleIntent is then called directly so the work finishes
        // synchronously before the broadcasts are read.
        ServiceController<Audio519247_PlaylistManager> service =
                Robolectric.buildService(Audio519247_PlaylistManager.class, request).create();
        service.get().onHandleIntent(request);
        service.destroy();
        return broadcasts();
    }

    String broadcasts()
    {
        // Local broadcasts are delivered through the main looper, so the list stays empty until
        // the looper is idled here.
        shadowOf(Looper.getMainLooper()).idle();
        String result = got.toString();
        got.clear();
        return result;
    }

    static Intent request(String action, String filename)
    {
        // The filename may be null, as for CANCEL, or empty, which SAVE must reject.
        return new Intent(P + "action." + action).putExtra(X + "FILENAME", filename);
    }

    static Intent load(long maxAge)
    {
        return request("LOAD", FILE).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    static Intent expand(String filename)
    {
        // SAVE_AFTER_EXPANDING makes a successful expand also write the file, which is why expand
        // runs report PLAYLIST_EXPANDED then PLAYLIST_SAVED. The four resource ids are parallel
        // arrays with one entry per track.
        return request("EXPAND", filename).putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", R.array.Audio519247_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio519247_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio519247_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio519247_track_types);
    }

    /** Saves a playlist of the screen's id with these titles through the manager. */
    void save(String... titles)
    {
        // Each title also serves as the track's file and description, and every track is typed
        // "asset".
        String[] types = new String[titles.length];
        Arrays.fill(types, "asset");
        // The id is the screen's own playlist id, so the file saved here is the one the launched
        // screen loads and hasSavedPlaylist finds.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio519247/playlist_958527_804629_519247", "Saved");
        Audio519247_PlaylistManager.setLoadedPlaylist(builder.addTracks(titles, titles, titles, types).build());
        assertEquals("[PLAYLIST_SAVED]", run(request("SAVE", FILE)));
    }

    /** Rewrites the time the saved playlist was written. */
    void stamp(long time) throws Exception
    {
        Path path = app.getFileStreamPath(FILE).toPath();
        // Only "timestamp" is replaced. Setting it two days back or one minute ahead is how the
        // tests make the file stale for a load with a one-day limit.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(path), UTF_8)).put("timestamp", time);
        Files.write(path, json.toString().getBytes(UTF_8));
    }

    /** The next request the screen started of this action, the others skipped. */
    Intent started(String action)
    {
        // Each started request is taken off the queue, including the skipped ones, so a later call
        // only sees requests started afterwards.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if ((P + "action." + action).equals(intent.getAction())) return intent;
        }
        throw new AssertionError(action + " not started");
    }

    static String titles(Activity activity)
    {
        ListView list = (ListView) activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int ii = 0; ii < list.getCount(); ++ii) {
            // Rows are built through the adapter's getView rather than read from laid-out
            // children, so every item is counted even if it is not on screen.
            titles.add(String.valueOf(((TextView) list.getAdapter().getView(ii, null, list).findViewById(R.id.track_row_title)).getText()));
        }
        return titles.toString();
    }

    static String state(Playlist p)
    {
        // Gives for example "mine 2 500 SHUFFLE ONE_TRACK 3", so one equality checks id, position,
        // both modes and the size of the shuffle order.
        return p.id + " " + p.currentIndex + " " + p.currentPosition + " " + p.shuffleMode + " " + p.repeatMode + " " + p.shuffleOrder.size();
    }

    @Test
    public void expandSavesAndLoadGivesThePlaylistBackWhole() throws Exception
    {
        // An empty playlist carrying playback state. The expand must fill it with the three
        // resource tracks while keeping that state.
        Playlist empty = new Playlist();
        empty.id = "mine";
        empty.currentIndex = 2;
        empty.currentPosition = 500;
        empty.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        empty.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        Audio519247_PlaylistManager.setLoadedPlaylist(empty);
        // The player holds the same object, so its size of 3 afterwards shows the expand filled
        // that object instead of swapping in another.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        player.setPlaylist(empty);
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", run(expand("mine.json")));
        assertEquals(3, player.getPlaylist().size());
        assertEquals(PlaylistStatus.SAVED, Audio519247_PlaylistManager.readStatus(app));
        Playlist expanded = Audio519247_PlaylistManager.getLoadedPlaylist();
        assertEquals("mine 2 500 SHUFFLE ONE_TRACK 3", state(expanded));
        // Current index 2 picks the third resource track once the tracks exist.
        assertEquals("Rock Radio Live", expanded.getCurrentItem().title);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath("mine.json").toPath()), UTF_8));
        assertEquals(3, json.getJSONArray("items").length());

        // Cleared so that the playlist checked below can only have come from the file.
        Audio519247_PlaylistManager.setLoadedPlaylist(null);
        assertEquals("[PLAYLIST_LOADED]", run(request("LOAD", "mine.json")));
        // A load that passes reports FRESH, while SAVED remains from the expand until then.
        assertEquals(PlaylistStatus.FRESH, Audio519247_PlaylistManager.readStatus(app));
        Playlist loaded = Audio519247_PlaylistManager.getLoadedPlaylist();
        assertEquals(state(expanded), state(loaded));
        assertEquals(expanded.items, loaded.items);
        assertEquals(expanded.shuffleOrder, loaded.shuffleOrder);
    }

    @Test
    public void theScreensSavedPlaylistIsItsNamedFileInTheAppsFiles() throws Exception
    {
        Activity activity = StartApp.launch().get();
        assertFalse(Playlist.hasSavedPlaylist(activity));
        // With nothing saved yet, the screen's options menu has no refresh item.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
        save("One");
        assertTrue(Playlist.hasSavedPlaylist(activity));
        // The check depends on the context passed in: the screen's context finds its named file,
        // the application context does not.
        assertFalse(Playlist.hasSavedPlaylist(app));
    }

    @Test
    public void theScreenLoadsItsSavedPlaylistRefreshesItAndSavesOnLeaving() throws Exception
    {
        save("One", "Two");
        ActivityController<? extends Activity> screen = StartApp.launch();
        Activity activity = screen.get();
        assertEquals("[PLAYLIST_LOADED]", run(started("LOAD")));
        assertEquals("[One, Two]", titles(activity));

        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        // Refresh shows an indeterminate progress bar as the item's action view while the expand
        // runs, and the expand's broadcasts collapse it.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded() && refresh.getActionView().isShown());
        assertTrue(((ProgressBar) refresh.getActionView()).isIndeterminate());
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", run(started("EXPAND")));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(RESOURCE_TITLES, titles(activity));

        // Clears the LOAD and EXPAND requests already started, so started("SAVE") can only match
        // the save started by stopping the screen.
        shadowOf(app).clearStartedServices();
        screen.pause().stop();
        assertEquals("[PLAYLIST_SAVED]", run(started("SAVE")));
        screen.restart();
        // Restarting starts a fresh load that accepts files up to one day old.
        assertEquals(DAY, started("LOAD").getLongExtra(X + "MAX_AGE_MILLISECS", 0));
    }

    @Test
    public void aStaleSavedPlaylistIsExpandedAndAFailedExpandStopsTheSpin() throws Exception
    {
        save("One");
        // Two days old against a one-day limit, so the screen's load fails as STALE and it falls
        // back to expanding.
        stamp(System.currentTimeMillis() - 2 * DAY);
        Activity activity = StartApp.launch().get();
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", run(started("LOAD")));
        Intent request = started("EXPAND");
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        // With no playlist loaded, the expand the screen started fails, and the error must still
        // stop the progress spin.
        Audio519247_PlaylistManager.setLoadedPlaylist(null);
        assertEquals("[ERROR ERROR_EXPANDING]", run(request));
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void loadTellsMissingBadAndFutureFilesApartAndZeroAgeIsNoLimit() throws Exception
    {
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", run(load(DAY)));
        save("One");
        // A timestamp one minute in the future is also rejected as STALE rather than treated as
        // young.
        stamp(System.currentTimeMillis() + 60000);
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", run(load(DAY)));
        // Stamping 0 makes the file as old as possible, yet the intent from createLoadIntent still
        // loads it.
        stamp(0);
        assertEquals("[PLAYLIST_LOADED]", run(Audio519247_PlaylistManager.createLoadIntent(app, FILE)));
        // Valid JSON without the playlist's fields is a load error, not NOT_FOUND.
        Files.write(app.getFileStreamPath(FILE).toPath(), "{}".getBytes(UTF_8));
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", run(load(DAY)));
    }

    @Test
    public void saveWithoutPlaylistOrNameIsAnError()
    {
        assertEquals("[ERROR ERROR_SAVING]", run(request("SAVE", FILE)));
        Audio519247_PlaylistManager.setLoadedPlaylist(new Playlist());
        // A loaded playlist with an empty file name fails in the same way as a missing playlist.
        assertEquals("[ERROR ERROR_SAVING]", run(request("SAVE", "")));
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelStopsALoadOrABuild()
    {
        save("One");
        Intent cancel = request("CANCEL", null);
        ServiceController<Audio519247_PlaylistManager> service = Robolectric.buildService(Audio519247_PlaylistManager.class, cancel).create();
        Audio519247_PlaylistManager manager = service.get();
        // The cancel goes through onStartCommand before any work is handled, so it marks the
        // requests handled next as cancelled.
        manager.onStartCommand(cancel, 0, 1);
        manager.onHandleIntent(load(DAY));
        assertEquals("[ERROR CANCELLED_LOADING]", broadcasts());
        Audio519247_PlaylistManager.setLoadedPlaylist(new Playlist());
        manager.onHandleIntent(expand(FILE));
        assertEquals("[ERROR CANCELLED_EXPANDING]", broadcasts());
        // The cancelled state is also stored, where readStatus finds it.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio519247_PlaylistManager.readStatus(app));
        service.destroy();

        // A cancel that lands after the first track stops the adding, and the build stays cancelled.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name")
        {
            // Counts isCancelled calls made while adding tracks.
            int checks;

            @Override
            public boolean isCancelled()
            {
                // The second check cancels the build. Since the result has size 1, only the first
                // of the three tracks is added before adding stops.
                if (++checks == 2) cancel();
                return super.isCancelled();
            }
        };
        String[] three = {"a", "b", "c"};
        assertEquals(1, builder.addTracks(three, three, three, new String[]{"asset", "asset", "asset"}).build().size());
        assertEquals(Playlist.PlaylistBuilder.BuildState.CANCELLED, builder.state);
    }
}
