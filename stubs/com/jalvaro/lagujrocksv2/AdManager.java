/*
 * Stand-in for the ad service, which is not rebuilt here: no ads are loaded, so the ad layout
 * stays empty.
 */
package com.jalvaro.lagujrocksv2;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {
    public static void loadInto(Activity activity, LinearLayout adLayout) {
    }

    public static void resume() {
    }
}
