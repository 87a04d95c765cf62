/*
 * Answers whether the device has a connected network, and whether that network is Wi-Fi, by asking
 * the current application's connectivity service for its active network. Both checks share one
 * lookup.
 */
package com.jalvaro.lagujrocksv2;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The device's network connection, as the connectivity service reports it. */
public class ConnectivityUtils
{
    /**
     * Null when the service is missing or no network is active; both callers then answer false.
     */
    private static NetworkInfo activeNetwork()
    {
        ConnectivityManager manager = (ConnectivityManager)
                ActivityThread.currentApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isConnected()
    {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected()
    {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
