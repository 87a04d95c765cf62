/* Stand-in for the analytics service, which is not rebuilt here: events are only logged. */
package com.jalvaro.lagujrocksv2;

import android.util.Log;

public class Analytics {
    private static final String TAG = "Analytics";

    public static void logEvent(String category, String action, String label) {
        Log.i(TAG, "event " + category + " / " + action + " / " + label);
    }

    public static void logView(String type, String title, String detail) {
        Log.i(TAG, "view " + type + " / " + title + " / " + detail);
    }
}
