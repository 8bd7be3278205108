/*
 * Picks the first usable string among several candidates.
 */
package app.util;

import android.text.TextUtils;

public class StringUtils {
    public static String firstNonEmpty(CharSequence... strings) {
        for (CharSequence string : strings) {
            if (string != null && !TextUtils.isEmpty(string)) {
                return string.toString();
            }
        }
        // Returned when every argument is null or empty, or none is given, so callers never get
        // null.
        return "";
    }
}
