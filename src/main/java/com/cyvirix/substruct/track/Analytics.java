/*
 * Sends analytics events. track wraps an action name in an AnalyticsEvent. send stamps the event
 * with the install id, app version, SDK level, screen size and a debug flag, then posts it as JSON
 * from a background task on the thread-pool executor. trackThrottled keeps the last send time for
 * each event name in KV and skips sends that fall within twelve hours of it.
 */
package com.cyvirix.substruct.track;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.cyvirix.substruct.app.BaseApplication;
import com.cyvirix.substruct.app.BaseAsyncTask;
import com.cyvirix.substruct.network.Requests;
import com.cyvirix.substruct.util.DeviceUtils;
import com.cyvirix.substruct.util.KV;
import com.cyvirix.substruct.util.L;

import java.io.IOException;

public class Analytics
{
    public static void track(String action)
    {
        send(new AnalyticsEvent(action));
    }

    public static void send(final AnalyticsEvent event)
    {
        // The caller's event is modified in place, so the fields added here remain on it
        // afterwards.
        if(BaseApplication.isDebuggable()) {
            event.putBoolean("debug", true);
        }
        event.putString("user_iden", BaseApplication.getInstallId());
        event.putString("client_type", "android");
        event.putInt("client_version", BaseApplication.getVersionCode());
        event.putInt("android_version", Build.VERSION.SDK_INT);
        event.putString("screen_layout", DeviceUtils.getScreenSizeName());

        // Any failure, including a non-successful status turned into an IOException, is only
        // logged, and the event is not retried.
        new BaseAsyncTask() {
            @Override
            protected final void doWork() {
                try
                {
                    Requests.Response r = Requests.newRequest("https://track.example/").post(event.toJson());
                    if(!r.isSuccessful())
                    {
                        throw new IOException("Failed to report event " + event.name);
                    }
                }
                catch(Throwable e)
                {
                    L.error(Log.getStackTraceString(e));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
    }

    public static void trackThrottled(String action)
    {
        AnalyticsEvent e = new AnalyticsEvent(action);
        // The key uses the prefixed event name: for example, action launch gives
        // portal_android_launch_last_reported.
        String k = e.name + "_last_reported";
        long last_reported = KV.getLong(k);
        long now = System.currentTimeMillis();

        // Report no more than once every 12 hours
        if((now-last_reported) > 43200000) {
            send(e);
            KV.putLong(k, now);
        }
    }
}
