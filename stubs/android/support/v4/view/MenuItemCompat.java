/*
 * Stand-in for the support library's MenuItemCompat under its shortened member names:
 * b expands the item's action view (the refresh item's spinning progress), a collapses it.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
