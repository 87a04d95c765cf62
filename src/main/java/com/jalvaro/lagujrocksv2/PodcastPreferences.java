/*
 * Reads the chosen player type from the app's private shared preferences, where it is kept by the
 * enum constant's name.
 */
package com.jalvaro.lagujrocksv2;

import android.content.Context;

public class PodcastPreferences
{
    private static final String PREFS_NAME = "com.jalvaro.lagujrocksv2.PodcastPreferences";

    /** The stored player type, STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context)
    {
        String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
