/*
 * Appends timestamped lines to log.txt in the app's cache directory, one line per intent, on the
 * IntentService worker thread. log() can be called from any component to queue a line.
 * handleIntent starts a new file when more than a day has passed since the creation time stored in
 * KV, and writes a device and version header at the top of it. Because IntentService handles
 * intents one at a time, appended lines do not interleave.
 */
package com.cyvirix.android.etc;

import android.content.Intent;
import android.os.Build;

import com.cyvirix.android.base.BaseIntentService;
import com.cyvirix.android.portal.PortalApplication;
import com.cyvirix.android.util.AndroidUtils;
import com.cyvirix.android.util.KV;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class LogService extends BaseIntentService {
    /**
     * SimpleDateFormat is not thread-safe. This shared instance is used only in handleIntent,
     * which runs on the single worker thread.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    @Override
    protected final void handleIntent(Intent intent) throws IOException {
        String message = intent.getStringExtra("android.intent.extra.TEXT");
        boolean newFile = false;
        long timestamp = System.currentTimeMillis();
        String timestampStr = dateFormat.format(Long.valueOf(timestamp));
        // Start a fresh log file once a day
        if (timestamp - KV.getLong("log_file_created") > 86400000) {
            // The result of delete is ignored; when the file does not exist, the new file is
            // created by the stream opened below.
            getLogFile().delete();
            KV.putLong("log_file_created", timestamp);
            newFile = true;
        }
        // Opening in append mode lets lines build up until the next daily restart.
        FileOutputStream fileOutputStream = new FileOutputStream(getLogFile(), true);
        try {
            PrintWriter printWriter = new PrintWriter(fileOutputStream);
            if (newFile) {
                printWriter.println("Device: " + Build.BRAND + " " + Build.MANUFACTURER + " " + Build.MODEL);
                printWriter.println("Android Version: " + Build.VERSION.SDK_INT);
                printWriter.println("App Version: " + AndroidUtils.getPackageInfo2().versionCode);
                printWriter.println("Locale: " + Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());
                printWriter.println("--------------------------------------------------------------------------------");
            }
            printWriter.println(timestampStr + " - " + message);
            // PrintWriter buffers its output and only the underlying stream is closed below, so
            // the flush is needed for the text to reach the file.
            printWriter.flush();
        } finally {
            // Closing runs even when a write fails; the IOException then goes to
            // BaseIntentService, which prints it for this class.
            fileOutputStream.close();
        }
    }

    private static File getLogFile() {
        return new File(PortalApplication.context.getCacheDir(), "log.txt");
    }

    /**
     * A null text is written as the word "null", because the message is joined to the timestamp by
     * string concatenation.
     */
    public static void log(String text) {
        Intent intent = new Intent(PortalApplication.context, LogService.class);
        intent.putExtra("android.intent.extra.TEXT", text);
        PortalApplication.context.startService(intent);
    }
}
