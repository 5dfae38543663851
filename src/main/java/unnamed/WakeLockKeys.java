/*
 * Builds string keys that identify wake-lock activity. It also drops values that only name the
 * host package literal before they go into a WakeLockEvent.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.text.TextUtils;

import java.util.List;

@Keep
public final class WakeLockKeys {
    @Keep
    private static String createKey(Context context, Intent intent) {
        // Context hash in the high 32 bits, intent hash OR-ed into the low bits.
        return String.valueOf(System.identityHashCode(intent) | (((long) System.identityHashCode(context)) << 32));
    }

    /**
     * Packs the process id into the high 32 bits and ORs the lock's identity hash into the low
     * bits, then appends the reason. For example, pid 1234 and hash 5 give 5299989643269, and the
     * reason "sync" makes that 5299989643269sync. A null or empty reason appends nothing.
     */
    @Keep
    public static String createWakeLockKey(PowerManager.WakeLock wakeLock, String reason) {
        String valueOf = String.valueOf(String.valueOf((((long) android.os.Process.myPid()) << 32) | ((long) System.identityHashCode(wakeLock))));
        String str = TextUtils.isEmpty(reason) ? "" : reason;
        String valueOf2 = String.valueOf(str);
        return valueOf.concat(valueOf2.length() != 0 ? valueOf2 : new String(str));
    }

    @KeyLookup
    static List<String> nullIfGmsOnly(@KeyLookup List<String> list) {
        if (list != null && list.size() == 1 && "com.google.android.gms".equals(list.get(0))) {
            return null;
        }
        return list;
    }

    /**
     * Any other package name, including null, passes through as given.
     */
    @KeyLookup
    static String nullIfGms(String packageName) {
        return "com.google.android.gms".equals(packageName) ? null : packageName;
    }
}
