/*
 * Gives the SSID of the current connection, or an empty string unless the active network is a
 * connected Wi-Fi network.
 */
package com.cyvirix.android.portal.data;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.text.TextUtils;

import app.util.NetworkUtils;
import app.util.SystemServices;

public class WifiUtils {

    public static String getWifiSsid() {
        WifiInfo wifi = SystemServices.getWifiManager().getConnectionInfo();
        String ssid = isWifiConnected() ? wifi.getSSID() : "";
        if (TextUtils.isEmpty(ssid)) {
            return "";
        } else if (ssid.startsWith("\"")) {
            // Android reports UTF-8 SSIDs wrapped in double quotes; stripping the first and last
            // character turns "\"Home\"" into Home.
            return ssid.substring(1, ssid.length() - 1);
        } else {
            return ssid;
        }
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = NetworkUtils.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
    }
}
