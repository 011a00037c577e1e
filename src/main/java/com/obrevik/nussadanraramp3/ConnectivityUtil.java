/*
 * Answers whether any network is connected, and whether it is Wi-Fi, by asking the system
 * ConnectivityManager through the application context that init stores. Before init, or when the
 * system gives no manager, both checks return false.
 */
package com.obrevik.nussadanraramp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state from the framework's ConnectivityManager. Reports no network until init is called.
 */
public final class ConnectivityUtil {

    private static volatile Context appContext;

    private ConnectivityUtil() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static boolean isAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        // Reads the volatile field once, so the null check and the lookup use the same context.
        Context context = appContext;
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }
}
