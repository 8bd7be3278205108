/*
 * Gives access to the app-wide ContentResolver from the application context.
 */
package app.util;

import android.content.ContentResolver;

import com.cyvirix.android.portal.PortalApplication;

public class ContentUtils {
    public static ContentResolver getContentResolver() {
        return PortalApplication.instance.getContentResolver();
    }
}
