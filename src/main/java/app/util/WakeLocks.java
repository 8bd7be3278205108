/*
 * Gives out partial wake locks with a timeout, each tracked by a random token, so callers release
 * exactly the lock they acquired.
 */
package app.util;

import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class WakeLocks {
    private static final Map<String, PowerManager.WakeLock> wakeLocks = new HashMap<>();

    /**
     * Each call creates a new lock. The timeout frees the lock on its own even if it is never
     * released, though its map entry stays until releaseWakeLock() is called.
     */
    public synchronized static String acquireWakeLock(long timeout) {
        String token = UUID.randomUUID().toString();
        PowerManager.WakeLock wakeLock = newWakeLock();
        wakeLock.acquire(timeout);
        wakeLocks.put(token, wakeLock);
        return token;
    }

    public synchronized static void releaseWakeLock(String token) {
        // An unknown or already released token is ignored.
        PowerManager.WakeLock wakeLock = wakeLocks.remove(token);
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    private static PowerManager.WakeLock newWakeLock() {
        PowerManager.WakeLock wakeLock = SystemServices.getPowerManager().newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, Logger.tag());
        // Not reference counted, so one release() frees the lock.
        wakeLock.setReferenceCounted(false);
        return wakeLock;
    }
}
