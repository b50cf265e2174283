/*
 * Creates a partial wake lock, which keeps the CPU running while the screen may be off, tagged
 * "WorkManager: " plus the given name; acquiring and releasing it is left to the caller.
 */
package androidx.work.impl.utils;

import android.content.Context;
import android.os.PowerManager;

public class WakeLocks {
    public static PowerManager.WakeLock newWakeLock(Context context, String name) {
        Context appContext = context.getApplicationContext();
        PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        return pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WorkManager: " + name);
    }
}
