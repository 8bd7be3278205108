/*
 * Walks through a browser session as LaunchActivity drives it: start screen, scanner, connected
 * screen, file upload, and ending the session with done or back. Each test launches with the intro
 * seen and the service started. Helpers tap the scan button, feed text to the shadowed scanner
 * view and read the files label. Server traffic is checked by writing to the local HTTP server on
 * port 20808 and by waiting for bodies posted to /api/.
 */
package com.cyvirix.android.portal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.Prefs;

import com.cyvirix.android.portal.AppTest;
import com.cyvirix.android.portal.Device;
import com.cyvirix.android.portal.Http;
import com.cyvirix.android.portal.R;
import com.cyvirix.android.portal.etc.WebService;
import com.cyvirix.android.portal.stubs.ShadowZBarScannerView;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/**
 * A browser's session as LaunchActivity joins it: start screen, scan, connected screen, done.
 */
public class SessionTest extends AppTest {
    private ActivityController<LaunchActivity> launch;

    @Before
    public void launch() {
        Prefs.putBoolean("has_seen_intro", true);
        startService();
        launch = Robolectric.buildActivity(LaunchActivity.class).setup();
        idle();
    }

    private Object screen() {
        return launch.get().getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private void openScanner() {
        launch.get().findViewById(R.id.scan).performClick();
        idle();
    }

    /**
     * The shadow's scan hands the text over as the scan result, and idle lets the resulting
     * fragment change settle.
     */
    private void scan(String text) {
        ((ShadowZBarScannerView) Shadow.extract(launch.get().findViewById(R.id.scanner))).scan(text);
        idle();
    }

    private String filesLabel() {
        return ((TextView) launch.get().findViewById(R.id.files_label)).getText().toString();
    }

    @Test
    public void connectingTheServiceShowsTheStartScreen() {
        assertTrue(screen() instanceof WifiEnabledFragment);
        // The start screen's title is the connected SSID.
        assertEquals(Device.SSID, launch.get().getTitle().toString());
    }

    @Test
    public void scanOpensTheConnectedScreenConnectingAndRegistersTheDevice() throws Exception {
        openScanner();
        assertTrue(screen() instanceof ScanFragment);
        // The scanned text becomes the session guid. The connected screen shows the connecting
        // title, and a registration body with that guid, type "spec" and the device's host and
        // port is posted to /api/.
        scan("guid-2");
        assertTrue(screen() instanceof ConnectedFragment);
        assertEquals(launch.get().getString(R.string.title_connecting), launch.get().getTitle().toString());
        JSONObject registration = posted("/api/", body -> body.optString("guid").equals("guid-2"));
        assertEquals("spec", registration.getString("type"));
        assertEquals("127.0.0.1:20808", registration.getString("host"));
    }

    @Test
    public void requestAndUploadShowConnectedReceivingAndTheFile() throws Exception {
        openScanner();
        scan("guid-1");
        // A browser request to /check turns connecting into connected, while the list is still
        // waiting for files.
        Http.request("POST", "/check");
        idle();
        assertEquals(launch.get().getString(R.string.title_connected), launch.get().getTitle().toString());
        assertEquals(launch.get().getString(R.string.label_waiting_for_files), filesLabel());

        try (Socket socket = new Socket("localhost", 20808)) {
            OutputStream out = socket.getOutputStream();
            // This hand-written upload declares a 10-byte body but first sends only "hello", so
            // the transfer stays in progress. The loop polls up to 100 times, 50 ms apart, for the
            // receiving label before the rest of the body is written.
            out.write("POST /upload-file HTTP/1.1\r\nx-file-path: notes.txt\r\nx-file-type: text/plain\r\ncontent-length: 10\r\n\r\nhello".getBytes(StandardCharsets.UTF_8));
            out.flush();
            for (int i = 0; i < 100 && !filesLabel().equals(launch.get().getString(R.string.label_receiving_files)); i++) {
                Thread.sleep(50);
                idle();
            }
            assertEquals(launch.get().getString(R.string.label_receiving_files), filesLabel());
            out.write(" you".getBytes(StandardCharsets.UTF_8));
            out.write("!!".getBytes(StandardCharsets.UTF_8));
            out.flush();
            // Reading one response byte shows that the server answered before the socket closes;
            // after that the label reads received and the list holds the one file.
            assertTrue(socket.getInputStream().read() != -1);
        }
        idle();
        assertEquals(launch.get().getString(R.string.label_files_received), filesLabel());
        assertEquals(1, ((RecyclerView) launch.get().findViewById(R.id.recyclerview)).getAdapter().getItemCount());
    }

    @Test
    public void doneStopsTheServiceWhichUnregistersTheDeviceAndStartsLaunchAgain() throws Exception {
        openScanner();
        scan("guid-3");
        // Done stops WebService, finishes the activity and starts a new LaunchActivity. The test
        // then destroys the service itself and waits for the posted body that marks session guid-3
        // as closed.
        launch.get().findViewById(R.id.done).performClick();
        idle();
        assertEquals(WebService.class.getName(), shadowOf(Device.app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(launch.get().isFinishing());
        assertEquals(LaunchActivity.class.getName(), shadowOf(launch.get()).getNextStartedActivity().getComponent().getClassName());
        service.destroy();
        service = null;
        posted("/api/", body -> body.optString("guid").equals("guid-3") && body.optString("type").equals("closed"));
    }

    @Test
    public void backOnTheConnectedScreenEndsTheSessionToo() {
        openScanner();
        scan("guid-1");
        // Back on the connected screen also stops the service and finishes the activity.
        launch.get().onBackPressed();
        idle();
        assertEquals(WebService.class.getName(), shadowOf(Device.app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(launch.get().isFinishing());
    }

    @Test
    public void scanWithTheServiceUnboundIsOnlyReported() {
        openScanner();
        // The service disconnects before the scan, so the scan leaves the start screen in place
        // and pushes no back-stack entry.
        shadowOf(Device.app()).getBoundServiceConnections().get(0).onServiceDisconnected(new ComponentName(Device.app(), WebService.class));
        scan("guid-1");
        assertTrue(screen() instanceof WifiEnabledFragment);
        assertEquals(0, launch.get().getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void scanPermissionResultOpensTheScannerOnce() {
        // With the camera denied, the scan button requests it with code 2 and stays on the start
        // screen. The grant arrives while the activity is paused, and the scanner opens on resume.
        // A second pause and resume must not push it again, so the back stack stays at one entry.
        shadowOf(Device.app()).denyPermissions(Manifest.permission.CAMERA);
        openScanner();
        assertEquals(2, shadowOf(launch.get()).getLastRequestedPermission().requestCode);
        assertTrue(screen() instanceof WifiEnabledFragment);

        launch.pause();
        shadowOf(Device.app()).grantPermissions(Manifest.permission.CAMERA);
        launch.get().onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        launch.resume();
        idle();
        assertTrue(screen() instanceof ScanFragment);
        launch.pause().resume();
        idle();
        assertEquals(1, launch.get().getSupportFragmentManager().getBackStackEntryCount());
    }
}
