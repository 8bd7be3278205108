/*
 * Reports screen properties from the application's current configuration for the analytics device
 * fields.
 */
package app.util;

import android.content.res.Configuration;
import android.os.Build;

import com.cyvirix.android.portal.PortalApplication;

public class ScreenUtils {
    public static String getScreenSizeName() {
        // The mask keeps only the size bits of screenLayout. A large screen gives "large", and an
        // xlarge screen gives "xlarge" only above Gingerbread.
        int screenSize = PortalApplication.instance.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Small and undefined sizes both give "normal".
        return (screenSize != Configuration.SCREENLAYOUT_SIZE_LARGE) ? Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD && screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE ? "xlarge" : "normal" : "large";
    }

    public static boolean isLandscape() {
        // Square or undefined orientation counts as not landscape, so Analytics reports
        // "portrait".
        return PortalApplication.instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
