package app.util;

import android.util.Log;

/**
 * Static wrapper over android.util.Log, with one tag for the whole app.
 */
public class Logger {
    public static String tag() {
        return "Portal";
    }

    public static void log(String message) {
        Log.v(tag(), message);
    }

    public static void debug(String message) {
        Log.d(tag(), message);
    }

    public static void info(String message) {
        Log.i(tag(), message);
    }

    public static void warn(String message) {
        Log.w(tag(), message);
    }
}
