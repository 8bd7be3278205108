/*
 * Follows LaunchActivity from a first run through IntroActivity and back, and checks the local
 * HTTP check endpoint. The first launch finishes itself and starts the intro. The intro animates
 * its how-to image, and its ready button returns to LaunchActivity, which then stays open, starts
 * WebService and binds to it.
 */
package com.cyvirix.android.portal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Looper;
import android.widget.ImageView;

import com.cyvirix.android.portal.AppTest;
import com.cyvirix.android.portal.Device;
import com.cyvirix.android.portal.Http;
import com.cyvirix.android.portal.R;
import com.cyvirix.android.portal.etc.WebService;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LaunchTest extends AppTest {
    @Test
    public void firstLaunchOpensIntroThenLaunchBindsService() {
        startService();
        // Nothing sets has_seen_intro here, so setup alone finishes the activity and starts
        // IntroActivity; the activity is torn down before the second launch.
        ActivityController<LaunchActivity> firstLaunch = Robolectric.buildActivity(LaunchActivity.class).setup();
        LaunchActivity first = firstLaunch.get();
        assertTrue(first.isFinishing());
        firstLaunch.pause().stop().destroy();
        Intent intro = shadowOf(first).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());

        IntroActivity introActivity = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        ImageView howTo = introActivity.findViewById(R.id.imageview);
        // The how-to image cycles through the layers of this LayerDrawable. Drawables are separate
        // instances, so frames are compared by their constant state. After 1000 ms of main-looper
        // time, the image shows layer 1.
        LayerDrawable frames = (LayerDrawable) introActivity.getDrawable(R.drawable.how_to_see_sd_card);
        Drawable.ConstantState firstFrame = howTo.getDrawable().getConstantState();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNotEquals(firstFrame, howTo.getDrawable().getConstantState());
        assertEquals(frames.getDrawable(1).getConstantState(), howTo.getDrawable().getConstantState());
        introActivity.findViewById(R.id.ready).performClick();
        assertEquals(LaunchActivity.class.getName(), shadowOf(introActivity).getNextStartedActivity().getComponent().getClassName());

        // Nothing in this test sets has_seen_intro, so this launch staying open depends on the
        // intro having recorded that it was seen.
        LaunchActivity second = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertFalse(second.isFinishing());
        assertNull(shadowOf(second).getNextStartedActivity());
        // Launching starts WebService and holds exactly one binding to it.
        assertEquals(WebService.class.getName(), shadowOf(Device.app()).getNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowOf(Device.app()).getBoundServiceConnections().size());
    }

    @Test
    public void checkAnswersOverHttpWithTheDevicesDetails() throws Exception {
        startService();
        // POST /check answers 200 with JSON describing the device: a fixed client version of 29,
        // the SDK level, and the connected Wi-Fi SSID.
        Http http = Http.request("POST", "/check");
        assertEquals(200, http.status);
        JSONObject body = http.json();
        assertEquals("android", body.getString("type"));
        assertEquals(29, body.getInt("client_version"));
        assertEquals(Build.VERSION.SDK_INT, body.getInt("android_version"));
        assertEquals(Device.SSID, body.getString("wifi_ssid"));
    }
}
