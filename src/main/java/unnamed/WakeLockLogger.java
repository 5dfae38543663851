/*
 * Turns wake-lock acquire, release and detailed records into WakeLockEvent objects and sends each
 * one to the stats service with startService. Acquire and release read the key from the intent's
 * WAKE_LOCK_KEY extra and go through log, which requires a non-empty key and a listed event type.
 * logDetailed builds its event directly, without a key. Every sending path first asks isEnabled.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.android.gms.common.stats.WakeLockEvent;

import java.util.Arrays;
import java.util.List;

@Keep
public final class WakeLockLogger {
    private static WakeLockLogger instance = new WakeLockLogger();
    @Guarded
    private static boolean debug = false;
    private static Boolean enabled;

    @Keep
    public static WakeLockLogger getInstance() {
        return instance;
    }

    @Keep
    private static void logAcquire(Context context, Intent intent, String script, String category, String packageName, int i, String paths) {
        // Wraps the single paths string in a one-element list so it can be passed as the
        // work-source list.
        List asList = Arrays.asList(new String[]{paths});
        // Acquire records use event type 7; release below uses type 8.
        log(context, intent.getStringExtra(StatsConstants.WAKE_LOCK_KEY), 7, script, category, packageName, i, asList);
    }

    @Keep
    private static void logRelease(Context context, Intent intent) {
        // Release passes only the key and type 8; the tag, names, uid and work source are null or
        // 0.
        log(context, intent.getStringExtra(StatsConstants.WAKE_LOCK_KEY), 8, null, null, null, 0, null);
    }

    @Keep
    public static void log(Context context, String key, int logLevel, String tag, String wakeLockName, String libraryName, int uid, List<String> workSource) {
        // Behaves like the full overload with a timeout of 0.
        log(context, key, logLevel, tag, wakeLockName, libraryName, uid, workSource, 0);
    }

    @Keep
    public static void log(Context context, String key, int logLevel, String tag, String wakeLockName, String libraryName, int uid, List<String> workSource, long timeout) {
        if (!isEnabled()) {
            return;
        }
        // A null or empty key ends the call without sending anything.
        if (TextUtils.isEmpty(key)) {
            String valueOf = String.valueOf(key);
            if (valueOf.length() != 0) {
                "missing wakeLock key. ".concat(valueOf);
                return;
            }
            new String("missing wakeLock key. ");
            return;
        }
        // Only types 7, 8, 10 and 11 produce an event here; any other value returns silently. Type
        // 16 events are built by logDetailed instead.
        if (7 == logLevel || 8 == logLevel || 10 == logLevel || 11 == logLevel) {
            long currentTimeMillis = System.currentTimeMillis();
            // The work source and host package pass through nullIfGmsOnly and nullIfGms, and
            // device state and battery level are sampled at send time.
            sendEvent(context, new WakeLockEvent(currentTimeMillis, logLevel, tag, uid, WakeLockKeys.nullIfGmsOnly(workSource), key, SystemClock.elapsedRealtime(), DeviceInfo.getDeviceState(context), wakeLockName, WakeLockKeys.nullIfGms(context.getPackageName()), DeviceInfo.getBatteryLevel(context), timeout, libraryName, false));
        }
    }

    @Keep
    private static void logDetailed(Context context, String threadName, String category, String packageName, int i, List<String> paths, boolean isTimeout, long elapsedRealtime) {
        if (!isEnabled()) {
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        // Uses type 16 with a null key, taking the caller's elapsed-realtime value rather than
        // reading the clock.
        sendEvent(context, new WakeLockEvent(currentTimeMillis, 16, threadName, i, WakeLockKeys.nullIfGmsOnly(paths), null, elapsedRealtime, DeviceInfo.getDeviceState(context), category, WakeLockKeys.nullIfGms(context.getPackageName()), DeviceInfo.getBatteryLevel(context), 0, packageName, isTimeout));
    }

    /**
     * Any exception from startService is swallowed, so a failed send never reaches the caller.
     */
    private static void sendEvent(Context context, WakeLockEvent event) {
        try {
            context.startService(new Intent().setComponent(StatsConstants.STATS_SERVICE).putExtra("com.google.android.gms.common.stats.EXTRA_LOG_EVENT", event));
        } catch (Exception e) {
        }
    }

    /**
     * Sets the flag to false on the first call. Nothing in this class sets it to true, so each log
     * path returns before it builds an event.
     */
    private static boolean isEnabled() {
        if (enabled == null) {
            enabled = Boolean.valueOf(false);
        }
        return enabled.booleanValue();
    }
}
