/*
 * Gates service binding. A lazily created singleton holds instance state, while the static helpers
 * check an explicit target's package with ServiceUtils.isPackageBlocked before delegating to
 * Context.bindService, and hand unbinding straight to the context.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import java.util.Collections;
import java.util.List;

@Keep
public final class ConnectionTracker {
    /**
     * Volatile so that the double-checked read in getInstance sees a fully constructed object
     * published by another thread.
     */
    private static volatile ConnectionTracker instance;
    private static final Object lock = new Object();
    @Guarded
    private static boolean debug = false;
    private final List<String> allowed = Collections.EMPTY_LIST;
    private final List<String> blocked = Collections.EMPTY_LIST;
    private final List<String> exempt = Collections.EMPTY_LIST;
    private final List<String> skipped = Collections.EMPTY_LIST;

    @Keep
    public static ConnectionTracker getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ConnectionTracker();
                }
            }
        }
        return instance;
    }

    private ConnectionTracker() {
    }

    /**
     * Only an explicit intent is checked: when getComponent() is null the block check is skipped
     * and the bind goes ahead. A blocked package returns false without calling bindService, so no
     * connection callback will arrive.
     */
    public static boolean bindService(Context context, Intent intent, ServiceConnection serviceConnection, int i) {
        ComponentName component = intent.getComponent();
        if ((component == null ? false : ServiceUtils.isPackageBlocked(context, component.getPackageName()))) {
            return false;
        }
        return context.bindService(intent, serviceConnection, i);
    }

    /**
     * Delegates to bindService, so it applies the same block check and gives the same return
     * value.
     */
    @Keep
    public static boolean bindServiceWithLogging(Context context, Intent intent, ServiceConnection serviceConnection, int i) {
        context.getClass().getName();
        return bindService(context, intent, serviceConnection, i);
    }

    @Keep
    @SuppressLint({"UntrackedBindService"})
    public static void unbindService(Context context, ServiceConnection serviceConnection) {
        context.unbindService(serviceConnection);
    }
}
