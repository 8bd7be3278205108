package com.cyvirix.android.portal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;

import com.cyvirix.android.portal.AppTest;
import com.cyvirix.android.portal.Device;
import com.cyvirix.android.portal.Http;
import com.cyvirix.android.portal.R;
import com.cyvirix.android.portal.etc.WebService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LaunchTest extends AppTest {
    @Test
    public void firstLaunchOpensIntroThenLaunchBindsService() {
        startService();
        ActivityController<LaunchActivity> firstLaunch = Robolectric.buildActivity(LaunchActivity.class).setup();
        LaunchActivity first = firstLaunch.get();
        assertTrue(first.isFinishing());
        firstLaunch.pause().stop().destroy();
        Intent intro = shadowOf(first).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());

        IntroActivity introActivity = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        introActivity.findViewById(R.id.ready).performClick();
        assertEquals(LaunchActivity.class.getName(), shadowOf(introActivity).getNextStartedActivity().getComponent().getClassName());

        Robolectric.buildActivity(LaunchActivity.class).setup();
        assertEquals(WebService.class.getName(), shadowOf(Device.app()).getNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowOf(Device.app()).getBoundServiceConnections().size());
    }

    @Test
    public void checkAnswersOverHttpWithTheDevicesDetails() throws Exception {
        startService();
        Http http = Http.request("POST", "/check");
        assertEquals(200, http.status);
        JSONObject body = http.json();
        assertEquals("android", body.getString("type"));
        assertEquals(29, body.getInt("client_version"));
        assertEquals(Build.VERSION.SDK_INT, body.getInt("android_version"));
        assertEquals(Device.SSID, body.getString("wifi_ssid"));
    }
}
