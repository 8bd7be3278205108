package com.cyvirix.android.portal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.cyvirix.android.portal.etc.WebService;
import com.cyvirix.android.portal.stubs.RemoteServers;
import com.cyvirix.android.portal.stubs.ShadowZBarScannerView;
import com.cyvirix.android.portal.ui.IntroActivity;
import com.cyvirix.android.portal.ui.LaunchActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;

/**
 * Starts the app under Robolectric and keeps it up until stopped (or for -Dportal.seconds):
 * mvn test -Dtest=PortalRun. Plays the OS's part: grants the manifest's permissions, gives the
 * device a connected Wi-Fi network, registers the MediaStore stand-in, creates and binds the
 * service, and starts the activities the app starts. As a first-time user does, it presses the
 * intro's Ready button. A text written to target/scan.txt is a QR code put before the camera: the
 * start presses the start screen's Scan button and the scanner sees that text. The stand-in for the
 * remote API and the analytics endpoint prints each post it receives.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalRun {
    @Test
    public void run() throws Exception {
        RemoteServers.start();
        Device.grantPermissions();
        Device.connectWifi();
        Device.registerMediaStore();
        ServiceController<WebService> service = Device.startService();
        ActivityController<? extends Activity> current = Robolectric.buildActivity(LaunchActivity.class).setup();
        File scan = new File("target/scan.txt");
        long end = System.currentTimeMillis() + Long.getLong("portal.seconds", Long.MAX_VALUE / 2000) * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (current.get() instanceof IntroActivity) {
                current.get().findViewById(R.id.ready).performClick();
            }
            if (shadowOf(Device.app()).getNextStoppedService() != null) {
                service.destroy();
                service = Device.startService();
            }
            Intent next = shadowOf(current.get()).getNextStartedActivity();
            if (next != null) {
                current.pause().stop().destroy();
                current = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            }
            if (scan.exists() && current.get().findViewById(R.id.scanner) != null) {
                ((ShadowZBarScannerView) Shadow.extract(current.get().findViewById(R.id.scanner))).scan(new String(Files.readAllBytes(scan.toPath()), StandardCharsets.UTF_8).trim());
                scan.delete();
            } else if (scan.exists() && current.get().findViewById(R.id.scan) != null) {
                current.get().findViewById(R.id.scan).performClick();
            }
            Thread.sleep(50);
        }
    }
}
