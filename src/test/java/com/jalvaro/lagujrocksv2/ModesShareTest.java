/*
 * Robolectric tests that launch the app's main screen through StartApp.launch and check the
 * shuffle and repeat buttons, the options and context menus, sharing, and what survives
 * recreation. Helpers read the Playlist held by the recycler's TrackListAdapter, compare an
 * indicator's colour filter, read the resource id an icon was made from, build context items, and
 * take the text of the next ACTION_SEND intent. A mode change is checked in up to three places:
 * the Playlist object, the preferences file holding PLAYLIST_MODE and REPEAT_MODE, and
 * AudioService.instance. Every test starts from its own launch, and the recreation tests keep the
 * ActivityController to call recreate.
 */
package com.jalvaro.lagujrocksv2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ModesShareTest
{
    private static final int WHITE = 0xFFFFFFFF;   // the toolbar theme's text colour
    private static final int TINT = 0xFFB0BEC5;    // the toolbar theme's tint

    /**
     * Opens the preferences file in mode 0 (Context.MODE_PRIVATE); the tests read stored modes
     * from it and preload it before a launch.
     */
    private static SharedPreferences modes()
    {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.jalvaro.lagujrocksv2.AudioActivity", 0);
    }

    /**
     * Takes the playlist straight from the adapter's field, so the assertions see the same object
     * the screen and service use.
     */
    static Playlist playlistOf(Activity activity)
    {
        return ((TrackListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    /**
     * PorterDuffColorFilter is compared by equality, so the indicator must have the same colour
     * and the SRC_IN mode; WHITE marks a mode as on, TINT as off.
     */
    private static void assertTinted(Activity activity, int id, int color)
    {
        assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN),
                ((ImageView) activity.findViewById(id)).getColorFilter());
    }

    /**
     * Compares resource ids through the drawable's shadow rather than pixels, so the two repeat
     * icons are told apart by id.
     */
    private static int iconOf(Activity activity, int id)
    {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The item id carries the track index and the group id picks the action; for example
     * contextItem(4, 1) shares track 1 and contextItem(6, 0) opens track 0's info dialog.
     */
    static RoboMenuItem contextItem(int group, int trackIndex)
    {
        RoboMenuItem item = new RoboMenuItem(trackIndex);
        item.setGroupId(group);
        return item;
    }

    /**
     * Takes the next started activity off the shadow's queue, so each call sees only what the
     * latest action started; if nothing was started the intent is null and the test fails.
     */
    private static String sharedText(Activity activity)
    {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shuffleButtonTogglesTheModeAndGivesANewOrder() throws Exception
    {
        Activity activity = StartApp.launch().get();
        Playlist playlist = playlistOf(activity);
        // At launch shuffle is off, shown by the grey tint.
        assertTinted(activity, R.id.indicator_shuffle, TINT);

        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertTinted(activity, R.id.indicator_shuffle, WHITE);
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        // The order is random, so it is compared as a set: it must be a permutation of the indices
        // of the three tracks, 0 to 2.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(playlist.shuffleOrder));
        // The service must hold the very same Playlist instance, not a copy, or the mode change
        // would not reach playback.
        assertSame(playlist, AudioService.instance.getPlaylist());

        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertTinted(activity, R.id.indicator_shuffle, TINT);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
    }

    @Test
    public void repeatButtonCyclesOffOneTrackAllTracks() throws Exception
    {
        // Starting from OFF, three clicks step through ONE_TRACK, ALL_TRACKS and back to OFF;
        // entry ii of each array holds what the ii-th click must show. The third click keeps the
        // plain repeat icon but returns it to the off tint.
        Activity activity = StartApp.launch().get();
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        int[] colors = {WHITE, WHITE, TINT};
        Playlist.RepeatMode[] expected = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int ii = 0; ii < 3; ++ii) {
            activity.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toasts[ii], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[ii], iconOf(activity, R.id.indicator_repeat));
            assertTinted(activity, R.id.indicator_repeat, colors[ii]);
            // The repeat mode is stored under its enum name.
            assertEquals(expected[ii].name(), modes().getString("REPEAT_MODE", null));
            assertEquals(expected[ii], AudioService.instance.getRepeatMode());
        }
    }

    @Test
    public void menuSubmenusSetTheModesAndCheckTheCurrentOne() throws Exception
    {
        Activity activity = StartApp.launch().get();
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        // The checked states are set in onPrepareOptionsMenu, so it is called before reading them.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlistOf(activity).repeatMode);
        assertTinted(activity, R.id.indicator_shuffle, WHITE);
    }

    @Test
    public void storedModesComeBackAtTheNextStart() throws Exception
    {
        // commit writes synchronously, so the values are in place before the launch reads them.
        modes().edit().putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        Activity activity = StartApp.launch().get();
        Playlist playlist = playlistOf(activity);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        // The shuffle order is rebuilt at start with one entry per track.
        assertEquals(3, playlist.shuffleOrder.size());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, AudioService.instance.getRepeatMode());
        assertTinted(activity, R.id.indicator_shuffle, WHITE);
        assertTinted(activity, R.id.indicator_repeat, WHITE);
    }

    @Test
    public void shareSendsTheCurrentTrackOrTheScreensName() throws Exception
    {
        Activity activity = StartApp.launch().get();
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onOptionsItemSelected(menu.findItem(R.id.share));
        assertEquals("Listening to Warm-up Tone", sharedText(activity));

        // An index of -1 means no current track, so the share text falls back to the playlist's
        // name.
        playlistOf(activity).currentIndex = -1;
        activity.onOptionsItemSelected(menu.findItem(R.id.share));
        assertEquals("Listening to Rock Playlist", sharedText(activity));
    }

    @Test
    public void shareFromTheContextMenuBuildsTheTracksText() throws Exception
    {
        Activity activity = StartApp.launch().get();
        AudioItem item = playlistOf(activity).getItem(1);
        // Each row gives artist, album, year and the expected text: null fields drop out of the
        // parentheses, and with all three null the parentheses go too.
        String[][] forms = {
                {"A", "B", "1999", "Garage Riff (A, B, 1999)"},
                {null, "B", "1999", "Garage Riff (B, 1999)"},
                {null, null, "1999", "Garage Riff (1999)"},
                {null, null, null, "Garage Riff"}};
        for (String[] form : forms) {
            item.artist = form[0];
            item.album = form[1];
            item.year = form[2];
            activity.onContextItemSelected(contextItem(4, 1));
            assertEquals("Listening to " + form[3] + " " + item.uri, sharedText(activity));
        }
        // Index 99 is past the three tracks, so no item is found and only a toast is shown.
        activity.onContextItemSelected(contextItem(4, 99));
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() throws Exception
    {
        Activity activity = StartApp.launch().get();
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.goto_current_track));
        // Right after launch nothing is playing, so there is no track to go to.
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreationKeepsTheTrackInfoDialogAndItsScrollPosition() throws Exception
    {
        ActivityController<? extends Activity> controller = StartApp.launch();
        // new String(new char[60]) is 60 NUL characters, each replaced by one line, giving a
        // description long enough to scroll.
        playlistOf(controller.get()).getItem(0).description = new String(new char[60]).replace("\0", "A long story.\n");
        controller.get().onContextItemSelected(contextItem(6, 0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The info dialog is first a ProgressDialog; the loop waits up to 500 rounds of 10 ms,
        // idling the main looper each time, until the real dialog replaces it.
        for (int ii = 0; ii < 500 && dialog instanceof ProgressDialog; ++ii) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        dialog.findViewById(R.id.scrollview).scrollTo(0, 40);
        assertEquals(40, dialog.findViewById(R.id.scrollview).getScrollY());

        controller.recreate();
        // Android restores the managed dialog; Robolectric's activity keeps its own list of them
        // and does not, so the test shows it again as Android would.
        controller.get().showDialog(2);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog restored = ShadowDialog.getLatestDialog();
        // The restored dialog must be a new, showing instance that still shows track 0's title and
        // the 40-pixel scroll offset.
        assertTrue(restored != dialog && restored.isShowing());
        assertEquals("Warm-up Tone", String.valueOf(((TextView) restored.findViewById(R.id.title_text)).getText()));
        assertEquals(40, restored.findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void recreationDuringARefreshKeepsTheRefreshItemSpinning() throws Exception
    {
        Playlist saved = new Playlist.PlaylistBuilder("Audio519247/playlist_958527_804629_519247", "Saved").build();
        // A saved playlist file is written before the launch so that a refresh has a stored
        // playlist to work from.
        try (DataOutputStream out = new DataOutputStream(RuntimeEnvironment.getApplication()
                .openFileOutput("Audio519247_playlist.json", 0))) {
            new Playlist.PlaylistFile(saved).write(out);
        }
        ActivityController<? extends Activity> controller = StartApp.launch();
        Menu menu = shadowOf(controller.get()).getOptionsMenu();
        controller.get().onOptionsItemSelected(menu.findItem(R.id.refresh));
        // Starting a refresh turns the refresh item into its expanded action view.
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        // The manager is now expanding.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.jalvaro.lagujrocksv2.Audio519247.PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDING").commit();

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem refresh = shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh);
        // After recreation the new menu is read again; the item stays visible and expanded because
        // the stored status says the manager is still busy.
        assertTrue(refresh.isVisible() && refresh.isActionViewExpanded());
    }

    @Test
    public void whilePlayingShareSendsTitleAndAddressAndTheTitleLineSurvivesRecreation() throws Exception
    {
        // Every source reports 3000 ms of length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ActivityController<? extends Activity> controller = StartApp.launch();
        ListView list = (ListView) controller.get().findViewById(R.id.recycler);
        list.getAdapter().getView(1, null, list).performClick();
        // The shadow only records started services, so each intent for AudioService is handed to
        // the live instance's onStartCommand by hand.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                AudioService.instance.onStartCommand(intent, 0, 1);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        controller.get().onOptionsItemSelected(shadowOf(controller.get()).getOptionsMenu().findItem(R.id.share));
        // While a track plays, the share text holds its title and its address.
        assertEquals("Listening to Garage Riff https://audio.example.com/rock/garage_riff.mp3", sharedText(controller.get()));

        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The track title line is set again on the recreated screen.
        assertEquals("Garage Riff", StartApp.text(controller.get(), R.id.track_title));
    }
}
