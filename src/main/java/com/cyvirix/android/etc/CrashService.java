/*
 * Handles uncaught exceptions. In non-debuggable builds, UncaughtExceptionReporter starts
 * CrashService with an intent carrying the exception message and stack trace. CrashService then
 * passes them to Errors.sendReport on its worker thread. The reporter always hands the exception
 * on to the handler that was the default when the reporter was built, so normal crash handling
 * still follows.
 */
package com.cyvirix.android.etc;

import android.content.Intent;
import android.util.Log;

import com.cyvirix.android.base.BaseIntentService;
import com.cyvirix.android.portal.PortalApplication;
import com.cyvirix.android.util.AndroidUtils;
import com.cyvirix.android.util.Errors;
import com.cyvirix.android.util.L;

public class CrashService extends BaseIntentService {
    @Override
    protected final void handleIntent(Intent intent) {
        L.error("Reporting crash");
        Errors.sendReport(intent.getStringExtra("android.intent.extra.SUBJECT"), intent.getStringExtra("android.intent.extra.TEXT"), true);
    }

    public static final class UncaughtExceptionReporter implements Thread.UncaughtExceptionHandler {
        /**
         * Captured when the object is created, so the reporter must be built before it is
         * installed as the default handler; otherwise it would hand exceptions to itself.
         */
        private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        @Override
        public final void uncaughtException(Thread thread, Throwable e) {
            try {
                // For an OutOfMemoryError no trace string or intent is built; the exception still
                // reaches the default handler through finally.
                if (!(e instanceof OutOfMemoryError)) {
                    String stackTraceString = Log.getStackTraceString(e);
                    if (AndroidUtils.isDebuggable()) {
                        // Debuggable builds only log the trace and start no service; the return
                        // still runs the finally block.
                        L.error(stackTraceString);
                        return;
                    }
                    Intent intent = new Intent(PortalApplication.context, CrashService.class);
                    // getMessage can be null, in which case the subject extra is null.
                    intent.putExtra("android.intent.extra.SUBJECT", e.getMessage());
                    intent.putExtra("android.intent.extra.TEXT", stackTraceString);
                    PortalApplication.context.startService(intent);
                }
            } finally {
                // Runs on every path, including the debug return and the OutOfMemoryError case.
                this.defaultHandler.uncaughtException(thread, e);
            }
        }
    }
}
