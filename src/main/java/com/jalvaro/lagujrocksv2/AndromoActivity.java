package com.jalvaro.lagujrocksv2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * The base of the app's screens: sets the subclass's content, makes its toolbar the action bar
 * and tells the subclass the toolbar's colours once they are known.
 */
public abstract class AndromoActivity extends Activity
{
    protected Toolbar toolbar;

    /** Sets the screen's layout; called first thing in onCreate. */
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected boolean isToolbarEnabled() { return true; }

    /** Whether the window's status bar takes the toolbar's colour. */
    protected boolean getHandleCustomWindowColor() { return true; }

    protected boolean isParentReachable() { return false; }

    protected boolean isDetailActivity() { return false; }

    /** The activities that Up may lead to, relative to the package. */
    public String[] getParentClassNamesArray() { return new String[0]; }

    /** Called once the screen is shown, for ads that wait until then. */
    public void onDelayedAdLoad() { }

    /** bgColor is the toolbar's background colour and textColor its text colour; -1 is none. */
    protected void onToolbarSwatchReady(int bgColor, int textColor) { }

    public Object onRetainCustomNonConfigurationInstance() { return null; }

    @Override
    public final Object onRetainNonConfigurationInstance()
    {
        return onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setActionBar(toolbar);
                getActionBar().setDisplayHomeAsUpEnabled(isParentReachable() || isDetailActivity());
            }
        }
        Analytics.logView(getActivityTypeForAnalytics(), getActivityTitleForAnalytics(), null);
    }

    /** Runs after the subclass's onCreate, so the views it inflated there can take the colours. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        int bgColor = -1;
        Drawable background = toolbar != null ? toolbar.getBackground() : null;
        if (background instanceof ColorDrawable) {
            bgColor = ((ColorDrawable) background).getColor();
            if (getHandleCustomWindowColor()) {
                getWindow().setStatusBarColor(bgColor);
            }
        }
        onToolbarSwatchReady(bgColor, -1);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleId)
    {
        setTitle(titleId);
        if (toolbar != null) {
            toolbar.setTitle(titleId);
        }
    }

    /** The menu shows only when show is true. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show)
    {
        return super.onCreateOptionsMenu(menu) && show;
    }

    /** Up opens the first listed activity other than this one, and leaves this one. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            for (String name : getParentClassNamesArray()) {
                String className = getPackageName() + "." + name;
                if (!className.equals(getClass().getName())) {
                    startActivity(new Intent().setClassName(this, className).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    break;
                }
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    public static class ThemeHelper
    {
        /** Whether the app's theme (the app_theme string) is the named one. */
        public boolean isEnabledFor(Context context, String themeName)
        {
            return themeName.equalsIgnoreCase(context.getString(R.string.app_theme));
        }
    }
}
