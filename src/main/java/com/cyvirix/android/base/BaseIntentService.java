/*
 * Base for intent services. Each intent runs through the subclass's handleIntent while a wake lock
 * is held, and any throwable is caught instead of escaping. onHandleIntent is final, so subclasses
 * supply only handleIntent.
 */
package com.cyvirix.android.base;

import android.app.IntentService;
import android.content.Intent;
import android.os.PowerManager;

import com.cyvirix.android.etc.LogService;
import com.cyvirix.android.util.Errors;
import com.cyvirix.android.util.L;
import com.cyvirix.android.util.WakeLock;

import java.io.IOException;

public abstract class BaseIntentService extends IntentService {
    protected abstract void handleIntent(Intent intent) throws IOException;

    public BaseIntentService() {
        super(L.tag());
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        // Keep the device awake while the intent is handled
        PowerManager.WakeLock wakeLock = WakeLock.newWakeLock2();
        try {
            wakeLock.acquire();
            handleIntent(intent);
        } catch (Throwable e) {
            // Failures inside LogService are printed with printStackTrace; all other subclasses
            // pass them to Errors.report.
            if (this instanceof LogService) {
                e.printStackTrace();
            } else {
                Errors.report(e);
            }
        } finally {
            // Runs on every path, so the lock is released even when handleIntent throws.
            wakeLock.release();
        }
    }
}
