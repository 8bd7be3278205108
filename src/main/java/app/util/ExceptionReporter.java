/*
 * Decides which exceptions are worth sending and reports the rest as "error" analytics events.
 * Expected network failures, out-of-memory errors, IgnorableException and disk-full or
 * not-connected messages are dropped silently. An exception whose direct cause is one of the
 * listed network types is also dropped.
 */
package app.util;

import android.text.TextUtils;
import android.util.Log;

import app.analytics.Event;

import java.io.EOFException;
import java.net.ConnectException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.SSLException;

public class ExceptionReporter {

    public static void reportException(Throwable throwable) {
        final String stackTrace = Log.getStackTraceString(throwable);
        // StringUtils turns a null or empty message into "", so the event never carries a null
        // message.
        final String message = StringUtils.firstNonEmpty(throwable.getMessage());
        if (throwable instanceof IgnorableException) {
            return;
        } else if(throwable instanceof UnknownHostException
                || throwable instanceof ProtocolException
                || throwable instanceof SSLException
                || throwable instanceof SocketTimeoutException
                || throwable instanceof SocketException
                || throwable instanceof EOFException
                || throwable instanceof RejectedExecutionException
                || throwable instanceof OutOfMemoryError) {
            return;
        } else if (throwable.getCause() != null && (throwable.getCause() instanceof UnknownHostException
                || throwable.getCause() instanceof SocketTimeoutException
                || throwable.getCause() instanceof EOFException
                || throwable.getCause() instanceof SSLException
                || throwable.getCause() instanceof ConnectException
                || throwable.getCause() instanceof OutOfMemoryError)) {
            return;
        } else {
            String throwableMessage = throwable.getMessage();

            if (!TextUtils.isEmpty(throwableMessage)) {
                // No space left on device
                if (throwableMessage.contains("ENOSPC")) {
                    return;
                }
                // Endpoint not connected
                if (throwableMessage.contains("ENOTCONN")){
                    return;
                }
            }

            Logger.log("Reporting exception");

            // Always reported as non-fatal. Errors are not throttled, but Analytics still drops
            // them when offline.
            ExceptionReporter.reportError(message, stackTrace, false);
        }
    }

    public static synchronized void reportError(String message, String stack, boolean fatal) {
        new Event("error", 0)
            .putString("message", message)
            .putString("stack", stack)
            .putBoolean("fatal", fatal)
            .report();
    }
}
