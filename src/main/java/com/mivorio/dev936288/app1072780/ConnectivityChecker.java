/*
 * Answers whether a network, or Wi-Fi in particular, is connected, based on the system's active
 * network. init stores the application context in a static field, and each check asks
 * ConnectivityManager again, so the answers follow the current network.
 */
package com.mivorio.dev936288.app1072780;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for downloads. Needs init() with a Context first; until then nothing counts as
 * connected.
 */
public final class ConnectivityChecker {
    private static Context context;

    private ConnectivityChecker() {
    }

    public static void init(Context anyContext) {
        // Only the application context is kept, so the static field never holds an Activity.
        context = anyContext.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and no active network both read as not connected.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isConnected() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo network = activeNetwork();
        // True only for a connected network of type TYPE_WIFI; mobile and other types give false.
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
