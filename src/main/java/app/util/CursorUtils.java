/*
 * Reads a column of the cursor's current row by name. getColumnIndexOrThrow throws
 * IllegalArgumentException when the column is absent.
 */
package app.util;

import android.database.Cursor;

public class CursorUtils {
    public static long getLongColumn(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }

    public static String getStringColumn(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }
}
