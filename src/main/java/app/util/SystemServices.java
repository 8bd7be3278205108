/*
 * Casts system services fetched from the application context. Every method here fetches its
 * service again on each call, with no caching.
 */
package app.util;

import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.cyvirix.android.portal.PortalApplication;

public class SystemServices {
    public static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) PortalApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static NotificationManager getNotificationManager() {
        return (NotificationManager) PortalApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static PowerManager getPowerManager() {
        return (PowerManager) PortalApplication.instance.getSystemService(Context.POWER_SERVICE);
    }

    public static WifiManager getWifiManager() {
        return (WifiManager) PortalApplication.instance.getSystemService(Context.WIFI_SERVICE);
    }
}
