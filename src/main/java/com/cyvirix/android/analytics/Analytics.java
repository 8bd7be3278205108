/*
 * Builds analytics events, adds user, device and connection properties to them, and sends each one
 * as JSON from a background thread. The track methods and trackScreen create an AnalyticsEvent and
 * pass it to report. report decides whether the event goes out: debuggable builds always send it
 * with a debug flag, other builds drop it when offline, and throttled events are dropped inside
 * their interval. Sent events are handed to ReportTask on the AsyncTask thread pool. Throttle
 * state is the last report time, stored in KV under a key built from the event name.
 */
package com.cyvirix.android.analytics;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.cyvirix.android.portal.PortalApplication;
import com.cyvirix.android.util.ActiveNetwork;
import com.cyvirix.android.util.AndroidUtils;
import com.cyvirix.android.util.KV;
import com.cyvirix.android.util.L;
import com.cyvirix.android.util.Requests;
import com.cyvirix.android.util.Task;

import java.io.IOException;
import java.util.Locale;

public final class Analytics {
    /**
     * Returns an unthrottled event, so callers can add properties before passing it to report.
     */
    public static AnalyticsEvent createEvent(String eventName) {
        return new AnalyticsEvent(eventName, 0);
    }

    public static void track(String eventName) {
        trackWithInterval(eventName, 0);
    }

    private static void trackWithInterval(String eventName, long timeBetweenEvents) {
        report(new AnalyticsEvent(eventName, timeBetweenEvents));
    }

    public static void trackActive() {
        // Limits "active" to at most one report per hour (3600000 ms); report also adds locale and
        // device fields to this event name.
        trackWithInterval("active", 3600000L);
    }

    public static void trackScreen(String screen) {
        report(createEvent("goto").putString("screen", screen));
    }

    public static void report(AnalyticsEvent event) {
        // In debuggable builds the connectivity check is skipped, so events are sent even while
        // offline. In other builds offline events are dropped, not queued.
        if (AndroidUtils.isDebuggable()) {
            event.putBoolean("debug", true);
        } else if (!ActiveNetwork.isConnected()) {
            L.debug("No connectivity, not reporting " + event);
            return;
        }
        // Skip events that were already reported within their throttle interval
        if (event.throttleMillis > 0) {
            String key = event.eventName + "_last_reported";
            long lastTimeReported = KV.getLong(key);
            long timeNow = System.currentTimeMillis();
            // Example: with a throttle of 3600000, last reported at 1000 and now 3000000, the
            // difference 2999000 is below the throttle, so the event is skipped.
            if (timeNow - lastTimeReported < event.throttleMillis) {
                return;
            }
            // The time is stored before the send, so a failed send still starts a new throttle
            // interval.
            KV.putLong(key, timeNow);
        }
        AccountManager am = AccountManager.get(PortalApplication.context);
        Account[] accounts = am.getAccountsByType("com.cyvirix");
        String userIden = null;
        // Only the first account of this type is read; with no account or empty user data, the
        // client id is used as user_iden.
        if (accounts != null && accounts.length > 0) {
            userIden = am.getUserData(accounts[0], "user_iden");
        }
        event.putString("user_iden", TextUtils.isEmpty(userIden) ? PortalApplication.getClientId() : userIden);
        NetworkInfo network = AndroidUtils.getConnectivityManager().getActiveNetworkInfo();
        // connection_type is left out when there is no active network, which can happen in
        // debuggable builds.
        if (network != null) {
            event.putString("connection_type", network.getTypeName());
        }
        event.putString("client_id", PortalApplication.getClientId()).putString("client_type", "android").putInt("client_version", AndroidUtils.getPackageInfo2().versionCode).putString("screen_orientation", AndroidUtils.isLandscape() ? "landscape" : "portrait").putInt("android_version", Build.VERSION.SDK_INT).putInt("screen_layout", AndroidUtils.getScreenSize());
        // android_version is put a second time with the same value; the later put replaces the
        // earlier one.
        if (event.eventName.equals("active")) {
            event.putString("language", Locale.getDefault().getLanguage()).putString("country", Locale.getDefault().getCountry()).putString("device_brand", Build.BRAND).putString("device_manufacturer", Build.MANUFACTURER).putString("device_model", Build.MODEL).putInt("android_version", Build.VERSION.SDK_INT);
        }
        // Tasks on this executor may run in parallel, so events are not guaranteed to arrive in
        // the order they were reported.
        new ReportTask(event).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
    }

    /**
     * Sends one event once; a failure is logged and the event is not retried.
     */
    static final class ReportTask extends Task {
        final AnalyticsEvent event;

        ReportTask(AnalyticsEvent analyticsEvent) {
            this.event = analyticsEvent;
        }

        @Override
        protected final void doWork() {
            try {
                // A non-success response becomes an IOException, so it is logged through the same
                // path as network and JSON errors.
                if (!Requests.create("https://analytics.example/").send(this.event.toJson()).isSuccessful()) {
                    throw new IOException("Failed to report event " + this.event.eventName);
                }
            } catch (Throwable e) {
                L.error(Log.getStackTraceString(e));
            }
        }
    }
}
