/*
 * Answers questions about device shape from the application's current resources, so
 * BaseApplication.instance must already be set. isTablet reads the sw600dp boolean resource, and
 * isLandscape checks the configuration's orientation.
 */
package com.cyvirix.substruct.util;

import android.content.res.Configuration;
import android.os.Build;

import com.cyvirix.android.portal.R;
import com.cyvirix.substruct.app.BaseApplication;

public class DeviceUtils
{
    public static boolean isTablet() { return BaseApplication.instance.getResources().getBoolean(R.bool.sw600dp); }

    public static boolean isLandscape() { return BaseApplication.instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE; }

    public static String getScreenSizeName()
    {
        Configuration c = BaseApplication.instance.getResources().getConfiguration();
        // Keeps only the size bits of screenLayout. Large and xlarge get their own names, while
        // small, normal and undefined all report normal. The xlarge comparison runs only when
        // SDK_INT is above 9.
        int size = c.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        if(size == Configuration.SCREENLAYOUT_SIZE_LARGE)
            return "large";
        else if(Build.VERSION.SDK_INT > 9 && size == Configuration.SCREENLAYOUT_SIZE_XLARGE)
            return "xlarge";
        else
            return "normal";
    }
}
