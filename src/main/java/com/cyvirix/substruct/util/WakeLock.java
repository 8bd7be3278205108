/*
 * Creates a partial wake lock but leaves acquiring it to the caller.
 */
package com.cyvirix.substruct.util;

import android.content.Context;

import com.cyvirix.android.portal.PortalApplication;

public class WakeLock {
    public static android.os.PowerManager.WakeLock create() {
        android.os.PowerManager pm = (android.os.PowerManager) PortalApplication.instance.getSystemService(Context.POWER_SERVICE);
        android.os.PowerManager.WakeLock wl = pm.newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "");
        // Because it is not reference counted, one release frees the lock no matter how many times
        // acquire was called.
        wl.setReferenceCounted(false);
        return wl;
    }
}
