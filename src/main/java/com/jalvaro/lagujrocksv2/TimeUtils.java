/*
 * Formats a millisecond duration as m:ss, or h:mm:ss once it reaches an hour, clamping negative
 * input to zero.
 */
package com.jalvaro.lagujrocksv2;

import java.util.Locale;

public class TimeUtils
{
    /** 0 gives "0:00", 65000 gives "1:05" and 3725000 gives "1:02:05". */
    public static String formatMillis(int millis)
    {
        // Integer division drops leftover milliseconds, so 65999 still gives "1:05"; Locale.US
        // keeps the digits ASCII whatever the device locale.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
