/*
 * Checks WebService's lifetime: once started it is in the foreground and holds a wake lock,
 * destroying it releases both and stops the server on port 20808, and an unbind stops the service
 * only if no request came.
 */
package com.cyvirix.android.portal.etc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.PowerManager;

import com.cyvirix.android.portal.AppTest;
import com.cyvirix.android.portal.Http;

import java.net.ConnectException;
import java.net.Socket;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

public class WebServiceTest extends AppTest {
    @Test
    public void runsInTheForegroundWithAWakeLockUntilDestroyed() throws Exception {
        WebService web = startService();
        assertEquals("foreground", shadowOf(web).getLastForegroundNotification().getChannelId());
        assertEquals(20808, shadowOf(web).getLastForegroundNotificationId());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        service.destroy();
        // Cleared so the cleanup in AppTest does not destroy it a second time.
        service = null;
        assertFalse(lock.isHeld());
        assertTrue(shadowOf(web).isForegroundStopped());
        // Connecting must be refused; a connection that opens fails the test.
        try (Socket ignored = new Socket("localhost", 20808)) {
            throw new AssertionError("server still listening");
        } catch (ConnectException expected) {
            // stopped
        }
    }

    @Test
    public void unbindStopsTheServiceOnlyWhenNoRequestCame() throws Exception {
        WebService idle = startService();
        idle.onUnbind(new Intent());
        assertTrue(shadowOf(idle).isStoppedBySelf());
        // Destroyed before the next start, so the second service is the only one running.
        service.destroy();

        WebService used = startService();
        // A request reaching the server is what keeps the service running after the unbind.
        Http.request("POST", "/check");
        used.onUnbind(new Intent());
        assertFalse(shadowOf(used).isStoppedBySelf());
    }
}
