/*
 * Builds analytics events and posts them as JSON over HTTP on a single background thread. Callers
 * create an Event through the factory methods, add fields and call report(), which lands in
 * send(). send() drops the event when there is no connection, applies the per-name throttle kept
 * in Prefs, stamps device and user fields, then queues the upload. Each upload holds a one-minute
 * wake lock, and failures are only logged.
 */
package app.analytics;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import app.util.Logger;
import app.util.HttpPoster;
import app.util.NetworkUtils;
import app.util.Prefs;
import app.util.ScreenUtils;
import app.util.WakeLocks;

import com.cyvirix.android.portal.PortalApplication;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class Analytics {
    /**
     * Created lazily on the first connected send, so every upload after that runs in order on the
     * one "AnalyticsHandler" thread.
     */
    private static Handler handler;

    public static Event newEvent(String eventName) {
        return newEvent(eventName, 0);
    }

    public static void reportEvent(String eventName, long throttleMillis) {
        newEvent(eventName, throttleMillis).report();
    }

    public static void reportEvent(String eventName) {
        reportEvent(eventName, 0);
    }

    public static void reportGoto(String screen) {
        newGotoEvent(screen).report();
    }

    public static Event newEvent(String eventName, long throttleMillis) {
        return new Event(eventName, throttleMillis);
    }

    public static Event newGotoEvent(String screen) {
        return newEvent("goto").putString("screen", screen);
    }

    /**
     * Offline events are dropped, not queued, and the handler is not created for them.
     */
    public static void send(final Event event) {
        if (NetworkUtils.isNetworkConnected()) {
            if (handler == null) {
                final HandlerThread thread = new HandlerThread("AnalyticsHandler");
                thread.start();
                handler = new Handler(thread.getLooper());
            }

            // Skip events already reported within their throttle window
            if (event.throttleMillis > 0) {
                // The last report time is stored per event name, for example
                // "active_last_reported". A name never reported reads 0, so its first send always
                // passes.
                final String key = event.eventName + "_last_reported";
                long lastReportedMillis = Prefs.getLong(key);
                final long currentTimeMillis = System.currentTimeMillis();
                // For "active" with one hour (3,600,000 ms): a call 30 minutes later gives
                // 1,800,000, which is less, so it returns; a call 61 minutes later passes.
                if (currentTimeMillis - lastReportedMillis < event.throttleMillis) {
                    return;
                }
                // The time is saved before the upload is queued, so an upload that fails still
                // starts a new throttle window.
                Prefs.putLong(key, currentTimeMillis);
            }

            addDeviceInfo(event);

            handler.post(() -> {
                String wakeLockId = WakeLocks.acquireWakeLock(TimeUnit.MINUTES.toMillis(1));
                try {
                    HttpPoster.HttpResponse response = HttpPoster.post(System.getProperty("portal.events_url", "https://events.example/"), event.toJson());
                    // Any non-200 status is turned into an exception so it reaches the same
                    // logging path as network errors.
                    if (response.code != 200) {
                        throw new IOException("Failed to report event " + event.eventName);
                    }
                } catch (Throwable e) {
                    Logger.log(Log.getStackTraceString(e));
                } finally {
                    WakeLocks.releaseWakeLock(wakeLockId);
                }
            });
        } else {
            Logger.warn("No connectivity, not reporting " + event);
        }
    }

    public static void reportActive() {
        // At most one "active" event per hour.
        Analytics.reportEvent("active", TimeUnit.HOURS.toMillis(1));
    }

    /**
     * Device fields are added on the caller's thread, just before queuing, so they describe the
     * device state at report time.
     */
    private static void addDeviceInfo(Event event) {
        final AccountManager accountManager = AccountManager.get(PortalApplication.instance);
        final Account[] accounts = accountManager.getAccountsByType("com.cyvirix");
        String iden = null;

        if (accounts.length > 0) {
            iden = accountManager.getUserData(accounts[0], "user_iden");
        }
        // Uses the first account's stored id. With no account, or an empty value, it falls back to
        // the install id.
        event.putString("user_iden", !TextUtils.isEmpty(iden) ? iden : PortalApplication.getInstallId());
        NetworkInfo info = NetworkUtils.getActiveNetworkInfo();
        // There may be no active network at this point, so the connection type is left out rather
        // than failing.
        if (info != null) {
            event.putString("connection_type", info.getTypeName());
        }
        event.putString("client_id", PortalApplication.getInstallId());
        event.putString("client_type", "android");
        event.putInt("client_version", 29);
        event.putString("screen_orientation", ScreenUtils.isLandscape() ? "landscape" : "portrait");
        event.putInt("android_version", Build.VERSION.SDK_INT);
        event.putString("screen_layout", ScreenUtils.getScreenSizeName());

        // Only these two event names carry locale and hardware details.
        if (event.eventName.equals("active") || event.eventName.equals("mms_status")) {
            event.putString("language", Locale.getDefault().getLanguage());
            event.putString("country", Locale.getDefault().getCountry());
            event.putString("device_brand", Build.BRAND);
            event.putString("device_manufacturer", Build.MANUFACTURER);
            event.putString("device_model", Build.MODEL);
            event.putInt("android_version", Build.VERSION.SDK_INT);
        }
    }
}
