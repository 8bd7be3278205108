/*
 * Reports exceptions. report extracts the message and stack trace and forwards them as non-fatal.
 * In debuggable builds, reportError only logs the stack; otherwise it sends an error analytics
 * event carrying the message, stack and fatal flag. Both methods lock on the class, so concurrent
 * reports are handled one at a time.
 */
package com.cyvirix.substruct.track;

import android.util.Log;

import com.cyvirix.substruct.app.BaseApplication;
import com.cyvirix.substruct.util.L;

public class Errors {
    public static synchronized void report(Throwable t) {
        L.error("Reporting exception");
        String message = t.getMessage();
        String stack = Log.getStackTraceString(t);

        reportError(message, stack, false);
    }

    public static synchronized void reportError(String message, String stack, boolean fatal) {
        if (BaseApplication.isDebuggable()) {
            L.error(stack);
        } else {
            AnalyticsEvent e = new AnalyticsEvent("error")
                    .putString("message", message)
                    .putString("stack", stack)
                    .putBoolean("fatal", fatal);
            Analytics.send(e);
        }
    }
}
