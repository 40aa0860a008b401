package com.velnenor.xperiatransfermobile2.ios.util;

import android.app.Service;
import android.content.Context;
import android.os.PowerManager;

import com.velnenor.xperiatransfermobile2.util.TransferLog;

/**
 * This class provides means for a running process to keep the CPU
 * from going to sleep.
 */

public class WakeLockUtil {

    /**
     * One lock is shared by all callers. Acquiring while held does nothing, so a single release
     * drops it however many acquires came before.
     */
    private static PowerManager.WakeLock mWakeLock;

    /**
     * Acquire a lock that prevents the CPU from going to sleep.
     */
    public static void acquireWakeLock(Service service) {
        if (mWakeLock == null) {
            PowerManager powerManager = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "XT2_iOS");
            // No timeout is given, so the lock is held until releaseWakeLock runs.
            mWakeLock.acquire();
            TransferLog.v();
        }
    }

    /**
     * Release the currently held lock that prevents the CPU from going to sleep.
     */
    public static void releaseWakeLock(Service service) {
        if (mWakeLock != null) {
            mWakeLock.release();
            // Cleared so the next acquire creates and acquires a new lock.
            mWakeLock = null;
            TransferLog.v();
        }
    }
}
