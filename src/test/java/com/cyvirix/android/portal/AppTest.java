package com.cyvirix.android.portal;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.util.Bus;

import com.cyvirix.android.portal.etc.WebService;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * A device with the permissions granted, a connected Wi-Fi network and the MediaStore stand-in. The
 * bus and the server outlive a test in Robolectric's sandbox, so each test leaves them clean.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ServiceController<WebService> service;

    @Before
    public void setUpDevice() throws Exception {
        Device.grantPermissions();
        Device.connectWifi();
        Device.registerMediaStore();
    }

    @After
    public void cleanUp() throws IllegalAccessException {
        if (service != null) {
            service.destroy();
        }
        // Bus installs the default EventBus the first time it is used; it must come first.
        MethodHandles.lookup().ensureInitialized(Bus.class);
        EventBus bus = EventBus.getDefault();
        Map<Object, ?> subscribers = ReflectionHelpers.getField(bus, "typesBySubscriber");
        for (Object subscriber : new ArrayList<>(subscribers.keySet())) {
            bus.unregister(subscriber);
        }
        bus.removeAllStickyEvents();
    }

    protected WebService startService() {
        service = Device.startService();
        return service.get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
