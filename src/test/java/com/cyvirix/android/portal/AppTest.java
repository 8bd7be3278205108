package com.cyvirix.android.portal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.util.Bus;

import com.cyvirix.android.portal.etc.WebService;
import com.cyvirix.android.portal.providers.FilesProvider;
import com.cyvirix.android.portal.stubs.RemoteServers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * A device with the permissions granted, a connected Wi-Fi network, the MediaStore stand-in and the
 * stand-in for the remote API and the analytics endpoint. The bus and the server outlive a test in
 * Robolectric's sandbox, so each test leaves them clean.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ServiceController<WebService> service;

    @Before
    public void setUpDevice() throws Exception {
        Device.grantPermissions();
        Device.connectWifi();
        Device.registerMediaStore();
        RemoteServers.start();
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

    /**
     * Lets the main looper and the app's background work run until the condition holds.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The body of the first post on this path that the remote stand-in received and that matches.
     */
    protected static JSONObject posted(String path, Predicate<JSONObject> match) throws InterruptedException {
        Supplier<Optional<JSONObject>> first = () -> RemoteServers.posts.stream().filter(post -> post.path.equals(path)).map(post -> post.body).filter(match).findFirst();
        waitFor(() -> first.get().isPresent());
        return first.get().get();
    }

    /**
     * The list's rows once it holds this many, laid out as on a screen.
     */
    protected static List<View> rows(Activity activity, int count) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        waitFor(() -> list.getAdapter().getItemCount() == count);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        }
        return rows;
    }

    protected static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    protected static File write(String path, byte[] content) throws IOException {
        File file = new File(FilesProvider.getRootDir(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }
}
