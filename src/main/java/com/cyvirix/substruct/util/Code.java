/*
 * Formats with Locale.US so the output matches on every device; for example, "%.1f" with 1.5 gives
 * 1.5 rather than a comma form.
 */
package com.cyvirix.substruct.util;

import java.util.Locale;

public class Code {
    public static String format(final String string, final Object... args) {
        return String.format(Locale.US, string, args);
    }
}
