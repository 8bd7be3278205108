/*
 * Checks runtime permissions against the application context and asks only for those not yet
 * granted. The result comes back through BaseActivity.onRequestPermissionsResult() as a sticky bus
 * event.
 */
package app.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cyvirix.android.portal.PortalApplication;

import java.util.ArrayList;
import java.util.List;

public class Permissions {
    public static boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(PortalApplication.instance, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * An empty array counts as all granted.
     */
    public static boolean areGranted(String[] permissions) {
        for (String permission : permissions) {
            if (!isGranted(permission)) {
                return false;
            }
        }
        return true;
    }

    public static void requestMissing(Activity activity, String[] permissions, int requestCode) {
        final List<String> list = new ArrayList<>();
        for (String permission : permissions) {
            if (!isGranted(permission)) {
                list.add(permission);
            }
        }
        // When everything is already granted, no request is made, so no result event is posted.
        if (list.size() > 0) {
            ActivityCompat.requestPermissions(activity, list.toArray(new String[list.size()]), requestCode);
        }
    }
}
