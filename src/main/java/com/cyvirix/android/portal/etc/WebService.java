/*
 * Runs an embedded file server as a foreground service and announces its address to a remote API.
 * onCreate takes a one-day wake lock and starts the FileServer, and onStartCommand shows the
 * ongoing notification. A bound client calls registerDevice with a guid, which posts the device's
 * Wi-Fi IP and the server port. onDestroy posts a "closed" message for that guid, stops the server
 * and releases the wake lock. The server, wake lock id and guid are state shared by these
 * lifecycle calls, so registerDevice needs onCreate to have started the server first.
 */
package com.cyvirix.android.portal.etc;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import app.util.BackgroundTask;
import app.util.HttpPoster;
import app.util.SystemServices;
import app.util.WakeLocks;

import com.cyvirix.android.portal.PortalApplication;
import com.cyvirix.android.portal.R;
import com.cyvirix.android.portal.http.FileServer;
import com.cyvirix.android.portal.ui.LaunchActivity;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class WebService extends Service {

    private FileServer server;
    /**
     * Handle returned by WakeLocks.acquireWakeLock in onCreate; onDestroy passes it back to
     * release the same lock.
     */
    private String wakeLockId;
    // The GUID of the currently registered device with the remote API, if any
    private String deviceGuid;

    private String getLocalIpAddress() {
        byte[] data = BigInteger.valueOf(SystemServices.getWifiManager().getConnectionInfo().getIpAddress()).toByteArray();
        byte[] backwards = new byte[data.length];
        for (int ii = 0; ii < data.length; ii++) {
            backwards[ii] = data[data.length - 1 - ii];
        }

        // getByAddress accepts only 4- or 16-byte arrays; any other length from toByteArray throws
        // UnknownHostException and yields the empty string.
        try {
            return InetAddress.getByAddress(backwards).getHostAddress();
        } catch (UnknownHostException e) {
            return "";
        }
    }

    /**
     * Promotes the service to the foreground with an ongoing, high-priority notification. Tapping
     * it reopens LaunchActivity, and CLEAR_TOP brings an existing instance forward instead of
     * stacking a new one. The "foreground" channel id must already be registered on platforms that
     * use notification channels.
     */
    private void showForegroundNotification() {
        Intent launchIntent = new Intent(this, LaunchActivity.class);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(PortalApplication.instance, "foreground");
        builder.setSmallIcon(R.drawable.notification);
        builder.setContentTitle(getString(R.string.service_notification_title));
        builder.setContentText(getString(R.string.service_notification_text));
        builder.setContentIntent(pendingIntent);
        builder.setColor(PortalApplication.instance.getResources().getColor(R.color.midgreen));
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setOngoing(true);
        startForeground(20808, builder.build());
    }

    // Registers a device with the remote API
    public void registerDevice(final String guid) {
        try {
            // Stored before posting so unregisterDevice and onDestroy can later send the matching
            // "closed" message; a second call replaces the guid.
            deviceGuid = guid;

            String localIpAddress = getLocalIpAddress();
            // server.port comes from the FileServer started in onCreate. If the IP lookup gave "",
            // host is just ":" followed by the port.
            String host = localIpAddress + ":" + server.port;

            final JSONObject json = new JSONObject();
            json.put("guid", guid);
            json.put("type", "spec");
            json.put("host", host);
            // The POST runs inside a BackgroundTask, so registerDevice returns without waiting for
            // the request.
            new BackgroundTask() {
                @Override
                protected void doWork() throws Exception {
                    HttpPoster.post(System.getProperty("portal.api_url", "https://api.example/"), json);
                }
            }.execute();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    // Unregisters a device from the remote API
    public void unregisterDevice() {
        // Does nothing until registerDevice has stored a non-empty guid. The guid is not cleared
        // afterwards, so a repeated call posts "closed" again.
        if (TextUtils.isEmpty(deviceGuid)) return;

        try {
            final JSONObject json = new JSONObject();
            json.put("guid", deviceGuid);
            json.put("type", "closed");
            new BackgroundTask() {
                @Override
                protected void doWork() throws Exception {
                    HttpPoster.post(System.getProperty("portal.api_url", "https://api.example/"), json);
                }
            }.execute();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Held for at most one day (86,400,000 ms), from creation until onDestroy releases it.
        wakeLockId = WakeLocks.acquireWakeLock(TimeUnit.DAYS.toMillis(1));
        server = new FileServer();
        try {
            // A start failure is rethrown unchecked, which aborts service creation rather than
            // leaving a service with no server.
            server.start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The finally block releases the wake lock even if unregistering, stopping the server or
        // removing the notification throws.
        try {
            unregisterDevice();
            server.stop();
            stopForeground(true);
        } finally {
            WakeLocks.releaseWakeLock(wakeLockId);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showForegroundNotification();
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service on
        // its own.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Stops only when the server has had no request. Returning false means onRebind is not
        // called for later binds.
        if (!hasConnections()) {
            stopSelf();
        }

        return false;
    }

    /**
     * True once the server has counted at least one request. It reflects requests seen so far, not
     * connections open now.
     */
    public boolean hasConnections() {
        return server.getRequestCount() > 0;
    }

    /**
     * Binder for clients in the same process; it hands them the service instance so they can call
     * registerDevice, unregisterDevice and hasConnections directly.
     */
    public class LocalBinder extends Binder {
        public WebService getService() {
            return WebService.this;
        }
    }
}
