/*
 * Bound service that keeps a local WebServer running and reports it to the portal API. onCreate
 * takes a wake lock and starts the server; a client binds, gets the instance through
 * WebServiceBinder and calls sendSpec to register the server's address under a guid. When all
 * clients have unbound, the service moves to the foreground if the server has handled any request
 * and otherwise stops itself. onDestroy posts a closed message for the same guid, stops the server
 * and releases the wake lock in a finally block.
 */
package com.cyvirix.android.portal.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.Formatter;

import com.cyvirix.android.portal.PortalApplication;
import com.cyvirix.android.portal.R;
import com.cyvirix.android.portal.ui.LaunchActivity;
import com.cyvirix.android.portal.webserver.WebServer;
import com.cyvirix.substruct.util.WakeLock;

import org.json.JSONException;
import org.json.JSONObject;

public class WebService extends Service {
    private WebServer webServer;
    private PowerManager.WakeLock wakeLock;

    /**
     * Set by sendSpec and read by onDestroy; stays null if sendSpec is never called.
     */
    private String guid;

    @Override
    public void onCreate() {
        super.onCreate();

        wakeLock = WakeLock.create();
        // Released only in onDestroy's finally block, so it is held for the service's whole life.
        wakeLock.acquire();

        webServer = new WebServer();

        try {
            webServer.start();
        } catch (Exception e) {
            // A server that fails to start is rethrown unchecked, so creating the service fails
            // instead of running without a server.
            throw new RuntimeException(e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the system kills the process, the service is not recreated for this start request.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, and all of them point at this same instance.
        return new WebServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Runs once all clients have unbound. With at least one request served the service stays
        // up as a foreground service; with none, stopSelf ends it and onDestroy follows.
        if (hasClients()) {
            // Go to foreground
            Intent launchAppIntent = new Intent(this, LaunchActivity.class);
            launchAppIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent launchAppPendingIntent = PendingIntent.getActivity(this, 0, launchAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(PortalApplication.context);
            builder.B.icon = R.drawable.notification;
            NotificationCompat.Builder openApp = builder
                    .a(getString(R.string.service_notification_title))
                    .b(getString(R.string.service_notification_text))
                    .a(launchAppPendingIntent)
                    .a(PortalApplication.context.getResources().getColor(R.color.mid_green))
                    .a();
            // FLAG_ONGOING_EVENT keeps the notification from being dismissed while the service is
            // in the foreground.
            openApp.B.flags |= Notification.FLAG_ONGOING_EVENT;

            // Id 20808 identifies the foreground notification; stopForeground(true) in onDestroy
            // removes it.
            startForeground(20808, openApp.b());
        } else {
            stopSelf();
        }

        // Returning false means onRebind is not called if clients bind again later.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            JSONObject message = null;
            try {
                message = new JSONObject();
                // guid is null if sendSpec was never called; org.json's put then removes the key
                // rather than storing null, so the message carries only the type.
                message.put("guid", guid);
                message.put("type", "closed");
            } catch (JSONException e) {
                // shouldn't happen
                throw new RuntimeException(e);
            }
            // The closed message is queued before the server stops, and the finally block releases
            // the wake lock even if either step throws.
            startService(PostMessageService.createIntent(message));

            webServer.stop();
            stopForeground(true);
        } finally {
            wakeLock.release();
        }
    }

    public final void sendSpec(String guid) {
        try {
            this.guid = guid;

            WifiManager wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
            int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
            String host = Formatter.formatIpAddress(ipAddress) + ":" + webServer.port;

            JSONObject message = new JSONObject();
            message.put("guid", guid);
            message.put("type", "spec");
            message.put("host", host);
            // Posting goes through PostMessageService, so no network call happens on this thread.
            startService(PostMessageService.createIntent(message));
        } catch (JSONException e) {
            // shouldn't happen
            throw new RuntimeException(e);
        }
    }

    public final boolean hasClients() {
        // True once the server has counted any request; onUnbind uses it to choose between going
        // to the foreground and stopping.
        return webServer.getRequestCount() > 0;
    }

    /**
     * Local binder that hands a client in the same process a direct reference to the service.
     */
    public static class WebServiceBinder extends Binder {
        final WebService service;

        public WebServiceBinder(WebService service) {
            this.service = service;
        }

        public final WebService getService() {
            return service;
        }
    }
}
