/*
 * Runs a subclass's doWork on the AsyncTask background thread while holding a wake lock from
 * WakeLock.create, ignoring the task parameters and returning null.
 */
package com.cyvirix.substruct.app;

import android.os.AsyncTask;
import android.os.PowerManager;

import com.cyvirix.substruct.util.WakeLock;

public abstract class BaseAsyncTask extends AsyncTask {
    protected abstract void doWork();

    private Void runWithWakeLock() {
        PowerManager.WakeLock wl = WakeLock.create();
        // The release in finally ensures an exception from doWork does not leave the lock held.
        try {
            wl.acquire();
            doWork();
        } finally {
            wl.release();
        }
        return null;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return runWithWakeLock();
    }
}
