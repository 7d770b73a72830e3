/*
 * Holds one partial wake lock, taken as soon as the object is built, which keeps the CPU running
 * with the screen off until releaseWakeLock. Exceptions from acquiring or releasing the lock are
 * ignored.
 */
package com.weltevo.runningcaloriecounter.app2;

import android.content.Context;
import android.os.PowerManager;

import com.weltevo.runningcaloriecounter.MainActivity;

public class WakeLockHolder {
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    public WakeLockHolder(MainActivity context, String tag) {
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        // Without reference counting, one release frees the lock however many times it was
        // acquired.
        wakeLock.setReferenceCounted(false);

        acquireWakeLock();
    }

    public void releaseWakeLock() {
        if (wakeLock != null) {
            try {
                wakeLock.release();
            } catch (Exception e) { }
        }
    }

    public void acquireWakeLock() {
        if (wakeLock != null) {
            try {
                wakeLock.acquire();
            } catch (Exception e) { }
        }
    }
}
