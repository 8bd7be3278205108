/*
 * Turns an uncaught exception into a crash report sent through this receiver. CrashHandler, once
 * installed as the default handler, passes the throwable to reportCrash. reportCrash sets an alarm
 * that broadcasts the message and stack trace back here about 100 ms later, then the previous
 * default handler runs. onReceive hands both strings to ExceptionReporter.
 * PortalApplication.instance must already be set, because reportCrash reads it.
 */
package com.cyvirix.android.etc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.util.ExceptionReporter;
import app.util.Logger;

import com.cyvirix.android.portal.PortalApplication;

import java.util.concurrent.TimeUnit;

public class CrashReceiver extends BroadcastReceiver {

    private static void reportCrash(Throwable e) {
        // OutOfMemoryError is not reported
        if (e instanceof OutOfMemoryError) {
            return;
        }

        Context context = PortalApplication.instance;
        String error = Log.getStackTraceString(e);

        // Schedule the report to be delivered to this receiver shortly.
        Intent send = new Intent(context, CrashReceiver.class);
        send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        send.putExtra(Intent.EXTRA_SUBJECT, e.getMessage());
        send.putExtra(Intent.EXTRA_TEXT, error);

        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a second
        // crash replaces the extras of an alarm that has not fired yet.
        PendingIntent sendPending = PendingIntent.getBroadcast(context, -97543, send, PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, System.currentTimeMillis() + 100, sendPending);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info("Reporting crash");
        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        ExceptionReporter.reportError(subject, text, true);
        // goAsync keeps the broadcast open after onReceive returns, and the main handler finishes
        // it 3000 ms later.
        final PendingResult result = goAsync();
        PortalApplication.mainHandler.postDelayed(result::finish, TimeUnit.SECONDS.toMillis(3));
    }

    public final static class CrashHandler implements Thread.UncaughtExceptionHandler {
        /**
         * Captured at construction, so it holds whichever default handler existed before this one
         * was installed.
         */
        private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            // The finally block passes the exception on to the earlier handler even if reportCrash
            // itself throws.
            try {
                reportCrash(e);
            } finally {
                defaultHandler.uncaughtException(thread, e);
            }
        }
    }
}
