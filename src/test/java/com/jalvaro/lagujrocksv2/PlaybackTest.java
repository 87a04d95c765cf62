/*
 * Robolectric tests of playback: the first group drives the screen Audio519247 together with
 * AudioService.instance, the later group builds a bare AudioService and sends it start commands.
 * setUp installs a media info provider that gives each source `duration` ms of length and a 100 ms
 * preparation delay, optionally schedules an error at `errorAt`, and returns null for the asset
 * named by file name. Each screen helper performs one user action and then calls deliver, which
 * forwards the recorded start intents to the service and advances the main looper 150 ms so the
 * player can prepare. playing() reduces the result to a track title or a player state name for the
 * assertions.
 */
package com.jalvaro.lagujrocksv2;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    private static final String EXTRA = "com.jalvaro.lagujrocksv2.extra.";
    /**
     * The test application whose shadow records started services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Audio519247 a;
    private AudioService s;
    /** The host media player plays every source for this long, but the asset only from its file descriptor, not by name. */
    private int duration = 3000;
    /**
     * At -1 no error is scheduled; from 0 up, every new source fails at that offset in ms, with
     * what = 1 and extra = 0.
     */
    private int errorAt = -1;

    @Before
    public void setUp()
    {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public MediaInfo get(DataSource source) {
                if (source.equals(DataSource.toDataSource("tone.wav"))) return null;
                // The 100 ms preparation delay is shorter than the 150 ms that deliver and send
                // idle, so a started track is playing by the time they return.
                MediaInfo info = new MediaInfo(duration, 100);
                if (errorAt >= 0) info.scheduleErrorAtOffset(errorAt, 1, 0);
                return info;
            }
        });
    }

    /**
     * Must run first in the screen tests: it launches the app and keeps both the screen and the
     * service instance that the helpers use.
     */
    private void open() throws Exception
    {
        a = (Audio519247) StartApp.launch().get();
        s = AudioService.instance;
    }

    /**
     * Moves the main looper's clock forward, running every task due within that span, which is how
     * playback time passes in these tests.
     */
    private static void idle(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Hands the service what the screen started, as Android would, and lets it prepare. */
    private void deliver()
    {
        // Drains the queue of started services, so intents for other services are dropped, not
        // delivered later.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                s.onStartCommand(intent, 0, 1);
            }
        }
        idle(150);
    }

    private void tap(int row)
    {
        // Builds the row's view from the adapter and clicks it, as a tap on that row would.
        ListView list = (ListView) a.findViewById(R.id.recycler);
        list.getAdapter().getView(row, null, list).performClick();
        deliver();
    }

    private void click(int id)
    {
        a.findViewById(id).performClick();
        deliver();
    }

    private void context(int group, int track)
    {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        a.onContextItemSelected(item);
        deliver();
    }

    private String text(int id)
    {
        return StartApp.text(a, id);
    }

    private boolean shown(int id)
    {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String playing()
    {
        // For example, a paused service gives "Paused" and a stopped one "Stopped".
        return s.isPlaying() ? s.getCurrentItem().title : s.getPlayerState().name();
    }

    @Test
    public void tapPlaysTrackInTheForegroundAndTheScreenFollows() throws Exception
    {
        open();
        tap(0);
        assertEquals("Warm-up Tone", playing());
        assertFalse(s.isStreaming());
        assertEquals("Warm-up Tone", text(R.id.track_title));
        // The 3000 ms length shows as 0:03; after 2000 ms more the clock reads 0:02 and the seek
        // bar, counted in ms, is at 2000 or more.
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        idle(2000);
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(((SeekBar) a.findViewById(R.id.seekbar)).getProgress() >= 2000);

        Notification notification = shadowOf(s).getLastForegroundNotification();
        assertFalse(shadowOf(s).isForegroundStopped());
        assertEquals(R.id.audio_player_notification, shadowOf(s).getLastForegroundNotificationId());
        // The foreground notification's content intent opens Audio519247.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio519247.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumesWhereItWas() throws Exception
    {
        open();
        tap(0);
        idle(1000);
        click(R.id.pause);
        assertEquals("Paused", playing());
        assertTrue(shown(R.id.play));
        int position = s.getPosition();
        // The pause came after 1000 ms of playback.
        assertTrue(position >= 1000);
        // The time label blinks while paused: hidden after 400 ms, shown again after a further 500
        // ms.
        idle(400);
        assertFalse(shown(R.id.time_current));
        idle(500);
        assertTrue(shown(R.id.time_current));

        click(R.id.play);
        assertEquals("Warm-up Tone", playing());
        // Playback resumes within 300 ms of the paused position, which covers the 150 ms that
        // deliver idles.
        assertTrue(s.getPosition() >= position && s.getPosition() < position + 300);
        assertTrue(shown(R.id.pause));

        // Group 16 pauses the given track.
        context(16, 0);
        assertEquals("Paused", playing());
    }

    @Test
    public void stopReturnsTheControlsToRest() throws Exception
    {
        open();
        tap(0);
        idle(1000);
        shadowOf(a).clickMenuItem(R.id.stop);
        deliver();
        assertEquals("Stopped", playing());
        assertTrue(shadowOf(s).isForegroundStopped());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));

        tap(1);
        // Group 17 on the playing track stops it.
        context(17, 1);
        assertEquals("Stopped", playing());
        tap(0);
        click(R.id.stop);
        assertEquals("Stopped", playing());
    }

    @Test
    public void prevAndNextMoveThePlayingTrackInPlayOrder() throws Exception
    {
        open();
        tap(0);
        click(R.id.next);
        assertEquals("Garage Riff", playing());
        assertTrue(s.isStreaming());
        assertEquals("Garage Riff", text(R.id.track_title));

        Playlist playlist = s.getPlaylist();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The current track, index 1, is second in the order 2, 1, 0, so next moves to index 0 and
        // prev back to index 1.
        playlist.shuffleOrder = Arrays.asList(2, 1, 0);
        click(R.id.next);
        assertEquals("Warm-up Tone", playing());
        click(R.id.prev);
        assertEquals("Garage Riff", playing());

        // The service plays another playlist: only the highlighted row moves.
        s.setPlaylist(new Playlist.PlaylistBuilder("other", "Other").build());
        // prev from position 1 of the shuffle order moves to position 0, which is index 2.
        click(R.id.prev);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Garage Riff", playing());
    }

    @Test
    public void draggingTheSeekBarSeeksTheTrack() throws Exception
    {
        open();
        tap(0);
        SeekBar seekBar = (SeekBar) a.findViewById(R.id.seekbar);
        // The listener is called with fromUser true, as a drag would call it; 2000 ms reads as
        // 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        idle(10);
        assertTrue(s.getPosition() >= 2000);
        assertEquals(2000, seekBar.getProgress());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void repeatAllWrapsFromTheLastTrackToTheFirst() throws Exception
    {
        open();
        shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
        tap(2);
        assertEquals("Rock Radio Live", playing());
        // 3200 ms passes the 3000 ms length of the last track, so repeat all starts the first.
        idle(3200);
        assertEquals("Warm-up Tone", playing());
        assertEquals("Warm-up Tone", text(R.id.track_title));
    }

    @Test
    public void contextItemsPlayAndRewindATrack() throws Exception
    {
        open();
        // Groups 14 and 15 each start the given track, and group 18 rewinds it: after 1500 ms the
        // position is back under 500.
        context(14, 1);
        assertEquals("Garage Riff", playing());
        context(15, 0);
        assertEquals("Warm-up Tone", playing());
        idle(1500);
        context(18, 0);
        assertTrue(s.getPosition() < 500);
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void autoPlayTrackExtraPlaysItOnceConnected()
    {
        // Both services are hosted before the screen is built so that it can connect to them.
        StartApp.hostService(AudioCacheService.class, (String) null);
        StartApp.hostService(AudioService.class, "com.jalvaro.lagujrocksv2.audio.action.START");
        s = AudioService.instance;
        // The AutoPlayTrack extra asks for track 1; the 10 ms idle lets the connection happen
        // before deliver passes on the start intent.
        a = Robolectric.buildActivity(Audio519247.class, new Intent(app, Audio519247.class).putExtra("AutoPlayTrack", 1)).setup().get();
        idle(10);
        deliver();
        assertEquals("Garage Riff", playing());
        assertEquals("Garage Riff", text(R.id.track_title));
    }

    @Test
    public void aTrackThatCannotPlayShowsAnError() throws Exception
    {
        open();
        // Set before the tap, so the new source fails 500 ms in, and the 600 ms idle passes that
        // point.
        errorAt = 500;
        tap(1);
        idle(600);
        assertEquals("Stopped", playing());
        assertEquals("Unable to play Garage Riff", text(R.id.track_title));

        // The asset is looked for in the playlist's folder.
        s.getPlaylist().folder = "sounds";
        tap(0);
        assertEquals("Stopped", playing());
        assertEquals("Unable to play Warm-up Tone", text(R.id.track_title));
    }

    private static Playlist playlist(String id, String... files)
    {
        // Each file path is passed as all three of the per-track string arrays, and every track
        // gets the type "file".
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, id);
        String[] types = new String[files.length];
        Arrays.fill(types, "file");
        builder.setTracks(files, files, files, types);
        return builder.build();
    }

    private void service(Playlist playlist)
    {
        // A service built on its own, with no screen, whose playlist is set directly.
        s = Robolectric.buildService(AudioService.class).create().get();
        s.setPlaylist(playlist);
    }

    private static Intent command(String action)
    {
        return new Intent("com.jalvaro.lagujrocksv2.audio.action." + action);
    }

    private void send(String action, int track)
    {
        // Each command carries the track index extra and is followed by 150 ms for the player to
        // prepare.
        s.onStartCommand(command(action).putExtra(EXTRA + "TRACK_INDEX", track), 0, 1);
        idle(150);
    }

    @Test
    public void trackEndsFollowTheRepeatModeAndPlayOrder()
    {
        // With 1000 ms tracks, each 1100 ms idle passes exactly one track end.
        duration = 1000;
        Playlist p = playlist("p", "/0", "/1", "/2");
        service(p);
        send("PLAY", 1);
        // Track 1 ended and playback moved on to track 2; when that one ends with repeat off,
        // playback stops and the current index stays 2.
        idle(1100);
        assertEquals("/2", playing());
        idle(1100);
        assertEquals("Stopped", playing());
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send("PLAY", 0);
        idle(1100);
        assertEquals("/0", playing());
        // ONE_TRACK restarts the same track, so the position is back near the start.
        assertTrue(s.getPosition() < 500);

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send("PLAY", 2);
        idle(1100);
        assertEquals("/0", playing());

        p.repeatMode = Playlist.RepeatMode.OFF;
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // From index 2, the first in the order 2, 0, 1, playback goes to 0 and then 1, and stops
        // after 1, the last in the order.
        p.shuffleOrder = Arrays.asList(2, 0, 1);
        send("PLAY", 2);
        idle(1100);
        assertEquals("/0", playing());
        idle(1100);
        assertEquals("/1", playing());
        idle(1100);
        assertEquals("Stopped", playing());
    }

    @Test
    public void prevAtTheFirstTrackRestartsItAndNextPastTheLastKeepsIt()
    {
        Playlist p = playlist("p", "/0", "/1", "/2");
        service(p);
        send("PLAY", 0);
        idle(1000);
        // After 1000 ms on the first track, prev restarts it, with the position under 500.
        send("PREV", 0);
        assertEquals("/0", playing());
        assertTrue(s.getPosition() < 500);

        send("PLAY", 2);
        idle(1000);
        // Next on the last track keeps it playing where it was, past 1000 ms.
        send("NEXT", 0);
        assertEquals("/2", playing());
        assertTrue(s.getPosition() > 1000);

        // Stopped, only the current track moves.
        send("STOP", 0);
        send("PREV", 0);
        assertEquals("Stopped", playing());
        // Stopped on index 2, prev moves the current index to 1 without starting playback.
        assertEquals(1, p.getCurrentIndex());
    }

    /**
     * Calls the service's static callbacks from another thread and joins it, so the call is
     * finished; it then idles the main looper 150 ms to run any work posted there.
     */
    private static void fromWorker(final Playlist playlist, final boolean loaded) throws InterruptedException
    {
        Thread worker = new Thread() {
            @Override
            public void run() {
                if (loaded) AudioService.onPlaylistLoaded(playlist);
                else AudioService.onPlaylistExpanded(playlist);
            }
        };
        worker.start();
        worker.join();
        idle(150);
    }

    @Test
    public void playlistsFromTheManagerReachTheServiceAndStartAPendingTrack() throws Exception
    {
        service(playlist("a", "/a0", "/a1"));
        send("PLAY", 1);
        Intent load = new Intent(app, Audio519247_PlaylistManager.class);
        // A PLAY for playlist b, which the service does not hold, with a pending intent to load
        // it: the service starts the playlist manager and keeps playing /a1 in the meantime.
        s.onStartCommand(command("PLAY").putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYLIST_ID", "b")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, 0)), 0, 1);
        assertTrue(shadowOf(app).getAllStartedServices().toString().contains("Audio519247_PlaylistManager"));
        assertEquals("/a1", playing());

        Playlist newer = playlist("a", "/a0", "/a1");
        // An expanded playlist with the same id a replaces the held one, carrying over current
        // index 1 without interrupting /a1.
        fromWorker(newer, false);
        assertEquals(newer, s.getPlaylist());
        assertEquals(1, newer.getCurrentIndex());
        assertEquals("/a1", playing());

        Playlist b = playlist("b", "/b0", "/b1");
        // Once b is loaded, the pending request for its track 1 starts, and the notification now
        // opens the app through a launcher intent.
        fromWorker(b, true);
        assertEquals("/b1", playing());
        assertEquals(1, b.getCurrentIndex());
        Intent open = shadowOf(shadowOf(s).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertTrue(open.hasCategory(Intent.CATEGORY_LAUNCHER));
    }
}
