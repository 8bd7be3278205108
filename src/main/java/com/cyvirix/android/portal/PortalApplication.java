/*
 * Application class holding process-wide state: the live instance, a Handler and one shared
 * OkHttpClient. A static initializer builds the client, and its network interceptor stamps every
 * request with a JSON User-Agent, a JSON Accept header and gzip encoding. onCreate sets instance
 * first, then installs the crash handler, initializes Prefs and, on Android O or later, creates
 * the notification channel group and channel. getInstallId creates a random identifier on first
 * use and stores it.
 */
package com.cyvirix.android.portal;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import app.util.Prefs;
import app.util.SystemServices;

import com.cyvirix.android.etc.CrashReceiver;

import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class PortalApplication extends Application {
    public static PortalApplication instance;
    public static final Handler mainHandler = new Handler();
    public static final OkHttpClient httpClient;

    static {
        // The User-Agent header carries client details as JSON
        String userAgent;
        try {
            // Serializes to something like
            // {"name":"portal","client_version":29,"platform":"android","android_version":33} on
            // an SDK 33 device.
            final JSONObject userAgentJson = new JSONObject();
            userAgentJson.put("name", "portal");
            userAgentJson.put("client_version", 29);
            userAgentJson.put("platform", "android");
            userAgentJson.put("android_version", Build.VERSION.SDK_INT);
            userAgent = userAgentJson.toString();
        } catch (JSONException e) {
            // A static initializer cannot throw a checked exception, so it is wrapped in an
            // unchecked one.
            throw new RuntimeException(e);
        }
        // header() replaces any existing value of the same name, so these three headers override
        // whatever a caller set.
        httpClient = new OkHttpClient.Builder().addNetworkInterceptor(chain -> {
            final Request originalRequest = chain.request();
            final Request requestWithUserAgent = originalRequest.newBuilder()
                    .header("User-Agent", userAgent)
                    .header("Accept", "application/json; charset=utf-8")
                    .header("Accept-Encoding", "gzip")
                    .build();
            return chain.proceed(requestWithUserAgent);
        }).build();
    }

    public static String getInstallId() {
        String id = Prefs.getString("install_id");
        // A missing or empty stored value means no id exists yet, so a UUID is generated and saved
        // for later calls to return.
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            Prefs.putString("install_id", id);
        }
        return id;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the crash handler and the channel setup, because both read instance.
        instance = this;
        Thread.setDefaultUncaughtExceptionHandler(new CrashReceiver.CrashHandler());
        Prefs.init();
        // NotificationChannel and its group exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels();
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static void createNotificationChannels() {
        NotificationManager manager = SystemServices.getNotificationManager();

        NotificationChannelGroup systemGroup = new NotificationChannelGroup("other", instance.getString(R.string.notification_group_other));
        manager.createNotificationChannelGroup(systemGroup);

        // IMPORTANCE_LOW shows the notification without sound.
        NotificationChannel channelForeground = new NotificationChannel("foreground", instance.getString(R.string.notification_channel_foreground), NotificationManager.IMPORTANCE_LOW);
        channelForeground.setGroup(systemGroup.getId());
        manager.createNotificationChannel(channelForeground);
    }
}
