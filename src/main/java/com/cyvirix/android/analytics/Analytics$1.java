package com.cyvirix.android.analytics;

import android.util.Log;

import com.cyvirix.android.util.L;
import com.cyvirix.android.util.Requests;
import com.cyvirix.android.util.Task;

import java.io.IOException;

final class Analytics$1 extends Task {
    final AnalyticsEvent event;

    Analytics$1(AnalyticsEvent analyticsEvent) {
        this.event = analyticsEvent;
    }

    /**
     * Any failure, including a non-success response, is logged and swallowed. The event is not
     * retried.
     */
    @Override
    protected final void doWork() {
        try {
            if (!Requests.create("https://analytics.example/").send(this.event.toJson()).isSuccessful()) {
                throw new IOException("Failed to report event " + this.event.eventName);
            }
        } catch (Throwable e) {
            L.error(Log.getStackTraceString(e));
        }
    }
}
