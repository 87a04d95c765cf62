/*
 * The app's start here: Robolectric is its host. Launches the manifest's launcher activity as
 * Android does, does the host's part for the services the screen binds, and prints what the
 * screen shows.
 */
package com.jalvaro.lagujrocksv2;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    /**
     * Creates the real service and lets bindService reach it, as Android would, for binds with
     * each given action (null: none).
     */
    static <T extends Service> T hostService(Class<T> serviceClass, String... actions)
    {
        Application app = RuntimeEnvironment.getApplication();
        T service = Robolectric.buildService(serviceClass).create().get();
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, serviceClass);
            // Robolectric answers a later bindService with an intent like this one by connecting
            // it to this component and binder, so onBind runs here, once per action, not at bind
            // time.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, serviceClass), service.onBind(intent));
        }
        return service;
    }

    /** The activity that the launcher would open, built and shown. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException
    {
        Application app = RuntimeEnvironment.getApplication();
        // The cast makes the varargs array hold one null action, giving a single bind with no
        // action; a bare null would pass a null array and the loop would throw.
        hostService(AudioCacheService.class, (String) null);
        // Both services are hosted before setup(), which runs create, start and resume, so binds
        // made there already find them.
        hostService(AudioService.class, "com.jalvaro.lagujrocksv2.audio.action.START", "com.jalvaro.lagujrocksv2.audio.action.PLAY");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // get(0) takes the first launcher match and throws if the manifest declares none.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        // The resolved class name makes the intent explicit; NEW_TASK is the flag a launcher start
        // carries.
        main.setClassName(app, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), main).setup();
        // Runs tasks posted to the main looper during startup, such as receivers the
        // LocalBroadcastManager stub calls through a main-thread handler, so their effects show
        // before printing.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View decor = controller.get().getWindow().getDecorView();
        // Fixed 480 by 800 layout gives views real sizes; without it heights stay 0 and no list
        // row counts as wholly shown.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        return controller;
    }

    static String text(Activity activity, int id)
    {
        // String.valueOf prints null text as "null" instead of failing.
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    static String shown(Activity activity, int id)
    {
        // INVISIBLE and GONE both print as hidden.
        return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    @Test
    public void start() throws Exception
    {
        Activity activity = launch().get();
        StringBuilder out = new StringBuilder("\n=== " + activity.getClass().getSimpleName() + " ===\n");
        out.append("Toolbar: ").append(activity.getActionBar().getTitle()).append('\n');
        ListView list = (ListView) activity.findViewById(R.id.recycler);
        for (int ii = 0; ii < list.getCount(); ++ii) {
            // A null convertView makes the adapter create and bind a fresh row for every position,
            // so rows off screen are printed too.
            View row = list.getAdapter().getView(ii, null, list);
            TextView title = (TextView) row.findViewById(R.id.track_row_title);
            // A row is marked current only when its background is a ColorDrawable with a non-zero
            // color; color 0 or any other drawable counts as not current.
            boolean current = row.getBackground() instanceof ColorDrawable && ((ColorDrawable) row.getBackground()).getColor() != 0;
            out.append("  ").append(current ? "> " : "  ").append(title.getText()).append('\n');
        }
        out.append("Now playing: ").append(text(activity, R.id.track_title)).append('\n');
        out.append("Time: ").append(text(activity, R.id.time_current)).append(" / ").append(text(activity, R.id.time_total))
                .append(", seek bar ").append(((SeekBar) activity.findViewById(R.id.seekbar)).isEnabled() ? "enabled" : "disabled").append('\n');
        out.append("Play ").append(shown(activity, R.id.play)).append(", pause ").append(shown(activity, R.id.pause)).append('\n');
        // Null when the activity never built an options menu; then no Menu line is printed.
        Menu menu = shadowOf(activity).getOptionsMenu();
        if (menu != null) {
            out.append("Menu:");
            for (int ii = 0; ii < menu.size(); ++ii) {
                MenuItem item = menu.getItem(ii);
                if (item.isVisible()) out.append(" [").append(item.getTitle()).append(']');
            }
            out.append('\n');
        }
        System.out.println(out);
    }
}
