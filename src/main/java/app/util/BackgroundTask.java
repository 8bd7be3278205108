/*
 * Base for one-off background jobs: a subclass puts its work in doWork(), which runs under a
 * one-minute wake lock. Any exception is passed to ExceptionReporter instead of crashing.
 */
package app.util;

import android.os.AsyncTask;

import java.util.concurrent.TimeUnit;

public abstract class BackgroundTask extends AsyncTask<Void, Void, Void> {
    protected abstract void doWork() throws Exception;

    @Override
    protected final Void doInBackground(Void... args) {
        String wakeLockId = WakeLocks.acquireWakeLock(TimeUnit.MINUTES.toMillis(1));
        try {
            doWork();
        } catch (Exception e) {
            ExceptionReporter.reportException(e);
        } finally {
            // Released in finally so the lock is freed whether doWork() returns or throws.
            WakeLocks.releaseWakeLock(wakeLockId);
        }
        return null;
    }

    /**
     * Uses the serial executor, so tasks run one at a time in the order they were started. A call
     * with no arguments picks this method over AsyncTask's varargs execute().
     */
    public void execute() {
        executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[]{null});
    }
}
