/*
 * Checks the events and error reports the app builds: names and device fields, throttling of the
 * active event, dropping while offline, which throwables are skipped or reported, and fatal crash
 * reports sent through an alarm and CrashReceiver. Before each test the static Analytics handler
 * is swapped for one that records each Event it is given and runs nothing. After each test the
 * handler is set back to null. The first test clears it at its start and reads its events from
 * what the server received, through posted.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.util.ExceptionReporter;
import app.util.IgnorableException;
import app.util.Prefs;

import com.cyvirix.android.etc.CrashReceiver;
import com.cyvirix.android.portal.AppTest;
import com.cyvirix.android.portal.Device;
import com.cyvirix.android.portal.PortalApplication;

import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.SSLException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the reporting code puts into the events it sends. One test reads them as the remote
 * stand-in received them; the others catch them as Analytics hands them to its sending thread.
 */
public class ReportingTest extends AppTest {
    /**
     * Events caught by the swapped handler, in the order Analytics posted them; JUnit makes a new
     * instance for each test, so each test starts with it empty.
     */
    private final List<Event> sent = new ArrayList<>();

    @Before
    public void catchSentEvents() {
        // Handler.post ends in sendMessageAtTime, so overriding it catches each posted Runnable
        // before anything is queued.
        ReflectionHelpers.setStaticField(Analytics.class, "handler", new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message message, long uptimeMillis) {
                try {
                    // The posted Runnable holds its Event in a field; only declared fields whose
                    // type is exactly Event are read, so a Runnable without one adds nothing.
                    for (Field field : message.getCallback().getClass().getDeclaredFields()) {
                        if (field.getType() == Event.class) {
                            field.setAccessible(true);
                            sent.add((Event) field.get(message.getCallback()));
                        }
                    }
                } catch (IllegalAccessException e) {
                    // A field that cannot be read fails the test instead of leaving the list
                    // silently empty.
                    throw new AssertionError(e);
                }
                // Reports the message as queued, but the Runnable never runs.
                return true;
            }
        });
    }

    @After
    public void sendAgain() {
        // Null keeps the swapped handler from outliving the test; the first test calls this at its
        // start to reach the same state.
        ReflectionHelpers.setStaticField(Analytics.class, "handler", null);
    }

    private JSONObject lastSent() throws Exception {
        // Needs at least one caught event; with none, get(-1) throws.
        return sent.get(sent.size() - 1).toJson();
    }

    @Test
    public void eventsArePostedWithTheDeviceDetailsAndActiveAlsoWithTheLocale() throws Exception {
        sendAgain();
        Analytics.reportGoto("files");
        // Takes the first body received on that path whose client_id is the install id.
        JSONObject event = posted("/events/", body -> body.optString("client_id").equals(PortalApplication.getInstallId()));
        assertEquals("portal_android_goto", event.getString("name"));
        assertEquals("files", event.getString("screen"));
        assertEquals(PortalApplication.getInstallId(), event.getString("user_iden"));
        assertEquals(PortalApplication.getInstallId(), event.getString("client_id"));
        // WIFI is the type name Device.connectWifi sets on the active network.
        assertEquals("WIFI", event.getString("connection_type"));
        assertEquals("android", event.getString("client_type"));
        assertEquals(29, event.getInt("client_version"));
        assertEquals("portrait", event.getString("screen_orientation"));
        assertEquals(Build.VERSION.SDK_INT, event.getInt("android_version"));
        assertEquals("normal", event.getString("screen_layout"));
        // A goto event carries no language; the active event below is expected to add it.
        assertFalse(event.has("language"));

        // Once an account's user data holds user_iden, the active event is expected to carry that
        // value, user-7, and the match below waits for it.
        Account account = new Account("user", "com.cyvirix");
        shadowOf(AccountManager.get(Device.app())).addAccount(account);
        AccountManager.get(Device.app()).setUserData(account, "user_iden", "user-7");
        Analytics.reportActive();
        event = posted("/events/", body -> body.optString("user_iden").equals("user-7"));
        assertEquals("portal_android_active", event.getString("name"));
        assertEquals(Locale.getDefault().getLanguage(), event.getString("language"));
        assertEquals(Build.MODEL, event.getString("device_model"));
    }

    @Test
    public void throttledEventInsideItsWindowIsNotSentAndKeepsTheWindow() {
        Analytics.reportActive();
        long window = Prefs.getLong("active_last_reported");
        Analytics.reportActive();
        assertEquals(1, sent.size());
        // The dropped second report must leave the stored time as it was.
        assertEquals(window, Prefs.getLong("active_last_reported"));

        // now - 3600000 - 1 puts the last report one millisecond more than an hour back, which the
        // test expects to be outside the window, so the third call is sent.
        Prefs.putLong("active_last_reported", System.currentTimeMillis() - 60 * 60 * 1000 - 1);
        Analytics.reportActive();
        assertEquals(2, sent.size());
    }

    @Test
    public void offlineEventIsDroppedWithAWarning() {
        shadowOf((ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Analytics.reportEvent("start_scanning");
        assertTrue(sent.isEmpty());
        // The warning is looked for under Portal, the tag Logger.tag returns.
        assertTrue(ShadowLog.getLogsForTag("Portal").stream().anyMatch(log -> log.msg.startsWith("No connectivity, not reporting Event { portal_android_start_scanning }")));
    }

    @Test
    public void transientFailuresAreDropped() {
        // Each entry is one kind the reporter is expected to skip: an IgnorableException subclass,
        // network and I/O errors, a rejected task, out of memory, two of these wrapped one level
        // down as a cause, and I/O messages about a full disk or a closed connection.
        Throwable[] transients = {
                new IgnorableException("quiet") {},
                new UnknownHostException(), new ConnectException(), new SSLException("handshake"),
                new EOFException(), new RejectedExecutionException(), new OutOfMemoryError(),
                new RuntimeException(new SocketTimeoutException()), new RuntimeException(new ConnectException()),
                new IOException("write failed: ENOSPC (No space left on device)"), new IOException("ENOTCONN"),
        };
        for (Throwable throwable : transients) {
            ExceptionReporter.reportException(throwable);
        }
        assertTrue(sent.isEmpty());
    }

    @Test
    public void otherFailuresAreReportedAsNonFatalErrors() throws Exception {
        // An exception outside that list becomes one error event with its message, its stack text
        // and fatal false.
        ExceptionReporter.reportException(new IllegalStateException("broken"));
        JSONObject error = lastSent();
        assertEquals("portal_android_error", error.getString("name"));
        assertEquals("broken", error.getString("message"));
        assertTrue(error.getString("stack").contains("IllegalStateException"));
        assertFalse(error.getBoolean("fatal"));

        // Causes are looked at one level deep only.
        ExceptionReporter.reportException(new RuntimeException(new RuntimeException(new UnknownHostException())));
        // This cause sits two levels down, so the exception is reported as a second event.
        assertEquals(2, sent.size());
    }

    @Test
    public void crashIsPassedOnAndReportedFatalThroughTheReceiver() throws Exception {
        List<Throwable> passedOn = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The recording handler is the default only while CrashHandler is built, so the test
        // expects CrashHandler to pass exceptions on to it; the previous default is put back right
        // after.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        CrashReceiver.CrashHandler handler = new CrashReceiver.CrashHandler();
        Thread.setDefaultUncaughtExceptionHandler(previous);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) Device.app().getSystemService(Context.ALARM_SERVICE));

        OutOfMemoryError outOfMemory = new OutOfMemoryError();
        handler.uncaughtException(Thread.currentThread(), outOfMemory);
        assertSame(outOfMemory, passedOn.get(0));
        // Out of memory is passed on, but no alarm is scheduled to send a report.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        IllegalStateException crash = new IllegalStateException("boom");
        handler.uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, passedOn.get(1));
        // Robolectric delivers an explicit broadcast only to a receiver registered with it.
        Device.app().registerReceiver(new CrashReceiver(), new IntentFilter());
        // Firing the scheduled alarm sends the broadcast to CrashReceiver, and idle runs the main
        // looper so the receiver handles it and the fatal event is sent.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        JSONObject error = lastSent();
        assertEquals("portal_android_error", error.getString("name"));
        assertEquals("boom", error.getString("message"));
        assertTrue(error.getString("stack").contains("IllegalStateException: boom"));
        assertTrue(error.getBoolean("fatal"));
    }
}
