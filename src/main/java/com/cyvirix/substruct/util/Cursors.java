/*
 * Reads a named column from the cursor's current row. getColumnIndexOrThrow throws
 * IllegalArgumentException when the column is missing, rather than returning -1.
 */
package com.cyvirix.substruct.util;

import android.database.Cursor;

public class Cursors {
    public static String getString(final Cursor cursor, final String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));

    }
    public static long getLong(final Cursor cursor, final String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }
}
