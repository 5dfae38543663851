/*
 * Keeps one partial wake lock held while any registered holder object remains. acquire and release
 * add and remove holders, and all methods synchronize on the helper. A separate timed lock is
 * created lazily for acquisition by duration.
 */
package unnamed;

import android.os.PowerManager;

import java.util.HashSet;

public class WakeLockHelper {

    private final PowerManager powerManager;
    private PowerManager.WakeLock wakeLock, timerWakeLock;
    /**
     * A set, so acquiring twice with the same object registers it once, and a single release
     * removes it.
     */
    private final HashSet<Object> holders = new HashSet<>();

    public WakeLockHelper(PowerManager powerManager) {
        this.powerManager = powerManager;
    }

    /**
     * Drops every holder, then releases repeatedly until the lock no longer reports being held.
     */
    public final synchronized void releaseAll() {
        holders.clear();
        release(null);
        if (wakeLock != null) {
            while (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    private synchronized void acquireForDuration(final long duration) {
        if (timerWakeLock == null) {
            timerWakeLock = this.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WakeLockHelper.class.getSimpleName() + ".timer");
            timerWakeLock.setReferenceCounted(true);
        }
        timerWakeLock.acquire(duration);
    }

    public final synchronized void acquire(final Object object) {
        holders.add(object);
        if (wakeLock == null) {
            wakeLock = this.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WakeLockHelper.class.getSimpleName());
        }
        // The lock is acquired only when not already held, so one release drops it once holders is
        // empty.
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    public final synchronized void release(final Object object) {
        holders.remove(object);
        if (wakeLock != null && holders.isEmpty() && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

}
