/*
 * Tells whether the device has a connected network and whether that network is Wi-Fi, through a
 * context stored once by init. Both checks use getActiveNetworkInfo, which yields null before init
 * or without the service, and null counts as not connected.
 */
package com.calvomex.guerouabi.moulay;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state of the device. init(Context) is called as the app starts; before it, there is no
 * network.
 */
public class NetworkUtils {

    private static Context context;

    public static void init(Context appContext) {
        // The application context is stored, so this static field does not hold an Activity.
        context = appContext.getApplicationContext();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        if (context == null)
            return null;
        ConnectivityManager manager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isOnWifi() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() &&
            info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
