/*
 * Queries the active network from ConnectivityManager. checkWifi needs it connected and of Wi-Fi
 * type; checkNetwork needs it only connected.
 */
package com.aldemex.framework.update;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class UpdateUtil {

    public static boolean checkWifi(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean checkNetwork(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the service is unavailable or no network is active, and both checks then
        // return false.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
