package app.util;

import android.content.res.Configuration;
import android.os.Build;

import com.cyvirix.android.portal.PortalApplication;

public class ScreenUtils {
    public static String getScreenSizeName() {
        int screenSize = PortalApplication.instance.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // 3 and 4 are the LARGE and XLARGE size values. Small and undefined sizes both give
        // "normal".
        return (screenSize != 3) ? Build.VERSION.SDK_INT > 9 && screenSize == 4 ? "xlarge" : "normal" : "large";
    }

    public static boolean isLandscape() {
        return PortalApplication.instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
