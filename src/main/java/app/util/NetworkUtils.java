/*
 * Reads the connectivity state of the currently active network.
 */
package app.util;

import android.net.NetworkInfo;

public class NetworkUtils {
    /**
     * Returns null when no network is active.
     */
    public static NetworkInfo getActiveNetworkInfo() {
        return SystemServices.getConnectivityManager().getActiveNetworkInfo();
    }

    public static boolean isNetworkConnected() {
        NetworkInfo info = SystemServices.getConnectivityManager().getActiveNetworkInfo();
        // Also true while a connection is still being set up.
        return info != null && info.isConnectedOrConnecting();
    }
}
