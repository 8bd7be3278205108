/*
 * Static access to the app's default SharedPreferences. Missing keys read as 0, null or false.
 * Writes use apply(), so they are visible to reads at once and saved to disk later.
 */
package app.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cyvirix.android.portal.PortalApplication;

public class Prefs {
    private static SharedPreferences prefs;

    /**
     * Must run before any other Prefs call, since every accessor uses the field set here.
     */
    public synchronized static void init() {
        prefs = PreferenceManager.getDefaultSharedPreferences(PortalApplication.instance);
    }

    public synchronized static void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public synchronized static long getLong(String key) {
        return prefs.getLong(key, 0);
    }

    public synchronized static String getString(String key) {
        return prefs.getString(key, null);
    }

    public synchronized static void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public synchronized static int getInt(String key) {
        return getIntWithDefault(key, 0);
    }

    public synchronized static void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public synchronized static boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    /**
     * Backs getInt(), and lets a caller choose a default other than 0.
     */
    public static int getIntWithDefault(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public synchronized static void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }
}
