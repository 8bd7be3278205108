package com.cyvirix.android.etc;

import android.content.Intent;

import com.cyvirix.android.base.BaseIntentService;
import com.cyvirix.android.util.Errors;
import com.cyvirix.android.util.L;

public class CrashService extends BaseIntentService {
    @Override
    protected final void handleIntent(Intent intent) {
        L.error("Reporting crash");
        Errors.sendReport(intent.getStringExtra("android.intent.extra.SUBJECT"), intent.getStringExtra("android.intent.extra.TEXT"), true);
    }
}
