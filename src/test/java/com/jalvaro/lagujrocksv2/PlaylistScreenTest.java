/*
 * Robolectric test that the playlist screen starts with the bundled playlist listed and the player
 * controls idle. A repeat mode is stored in the screen's preferences before launch to check that
 * the repeat indicator reads it. Rows are built through the adapter, and the first row alone must
 * be highlighted.
 */
package com.jalvaro.lagujrocksv2;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest
{
    @Test
    public void startShowsThePlaylistAndTheControlsAtRest() throws Exception
    {
        // Stored with commit before launch, so the screen reads ONE_TRACK when it starts and shows
        // the repeat-one icon.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.jalvaro.lagujrocksv2.AudioActivity", 0)
                .edit().putString("REPEAT_MODE", "ONE_TRACK").commit();
        Activity activity = StartApp.launch().get();

        assertEquals("Rock Playlist", String.valueOf(activity.getActionBar().getTitle()));
        ListView list = (ListView) activity.findViewById(R.id.recycler);
        String[] titles = {"Warm-up Tone", "Garage Riff", "Rock Radio Live"};
        assertEquals(titles.length, list.getCount());
        for (int ii = 0; ii < titles.length; ++ii) {
            View row = list.getAdapter().getView(ii, null, list);
            assertEquals(titles[ii], String.valueOf(((TextView) row.findViewById(R.id.track_row_title)).getText()));
            // A row counts as highlighted when its background is a ColorDrawable with a nonzero
            // color. Any other background counts as 0.
            int background = row.getBackground() instanceof ColorDrawable ? ((ColorDrawable) row.getBackground()).getColor() : 0;
            assertEquals("row " + ii + " highlighted", ii == 0, background != 0);
        }

        TextView trackTitle = (TextView) activity.findViewById(R.id.track_title);
        assertEquals("No track selected", String.valueOf(trackTitle.getText()));
        // Opaque white, given as an ARGB int.
        assertEquals(0xFFFFFFFF, trackTitle.getCurrentTextColor());
        assertEquals("0:00", String.valueOf(((TextView) activity.findViewById(R.id.time_current)).getText()));
        assertEquals("0:00", String.valueOf(((TextView) activity.findViewById(R.id.time_total)).getText()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        // The seek bar stays disabled while no track is selected and the total time is 0:00.
        assertFalse(activity.findViewById(R.id.seekbar).isEnabled());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_shuffle_black_24dp,
                shadowOf(((ImageView) activity.findViewById(R.id.indicator_shuffle)).getDrawable()).getCreatedFromResId());

        Menu menu = shadowOf(activity).getOptionsMenu();
        // Only their presence is checked, not whether they are visible or enabled.
        for (int id : new int[]{R.id.share, R.id.goto_current_track, R.id.stop, R.id.shuffle_mode, R.id.repeat_mode}) {
            assertNotNull(menu.findItem(id));
        }
    }
}
