/*
 * Counts in-progress operations per AppMode as idling resources. Each mode gets an IdlingCounter
 * on first lookup; acquire increments it and stamps when it went busy, while release decrements
 * it, stamps when it went idle and runs the counter's callback on reaching zero. Releasing a
 * counter already at zero changes nothing and only logs an error while AccountManager2 reports
 * idle mode.
 */
package unnamed;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppModeManager {
    public static AppModeManager instance = null;

    /**
     * One counter per mode, created on demand by getCounter or getAllCounters.
     */
    public final HashMap<AppMode, IdlingCounter> counters = new HashMap<>();

    private AppModeManager() {

    }

    public static AppModeManager getInstance() {
        if (instance == null) {
            synchronized (AppModeManager.class) {
                if (instance == null) {
                    instance = new AppModeManager();
                }
            }
        }
        return instance;
    }

    /**
     * Drops the counters and the singleton, so the next getInstance builds a fresh manager.
     */
    private void reset() {
        counters.clear();
        instance = null;
    }

    /**
     * Creates any missing counters first, so the array holds one entry per AppMode in enum order.
     */
    private IdlingCounter[] getAllCounters() {
        List<IdlingCounter> allCounters = new ArrayList<>();
        for (AppMode type : AppMode.values()) {
            if (counters.get(type) == null) {
                counters.put(type, new IdlingCounter(type.toString()));
            }
            allCounters.add(counters.get(type));
        }
        IdlingCounter[] rT = new IdlingCounter[allCounters.size()];
        allCounters.toArray(rT);
        return rT;
    }

    private IdlingCounter getCounter(AppMode type) {
        if (counters.get(type) == null) {
            counters.put(type, new IdlingCounter(type.toString()));
        }
        return counters.get(type);
    }

    private void acquire(AppMode type) {
        if (AccountManager2.getInstance().isIdle()) {
            Logger.logWarn(this, "Waiting for IdlingResource: %s", type.toString());
        }
        IdlingCounter counter = getCounter(type);
        // getAndIncrement returns the old value, so 0 here means the count just went from 0 to 1
        // and busySince is stamped.
        int counterVal = counter.count.getAndIncrement();
        // if we went 0 -> 1 we need to mark resource as busy
        if (counterVal == 0) {
            counter.busySince = SystemClock.uptimeMillis();
        }
        if (counter.debug) {
            StringBuilder builder = new StringBuilder("Resource: ").append(counter.name).append(" in-use-count incremented to: ").append(counterVal + 1);
        }
    }

    public final void release(AppMode type) {
        // A zero count has nothing to release, and decrementing it would go negative.
        boolean idle = getCounter(type).count.get() == 0;
        if (!idle) {
            if (AccountManager2.getInstance().isIdle()) {
                Logger.logWarn(this, "Finished waiting for IdlingResource: %s", type.toString());
            }
            IdlingCounter counter = getCounter(type);
            int counterVal = counter.count.decrementAndGet();
            if (counterVal == 0) {
                // transition from non-idle to idle
                if (counter.callback != null) {
                    Runnable callback = counter.callback;
                    // The callback runs before idleSince is stamped on the 1 to 0 transition.
                    callback.run();
                }
                counter.idleSince = SystemClock.uptimeMillis();
            }

            if (counter.debug) {
                if (counterVal == 0) {
                    StringBuilder builder = new StringBuilder("Resource: ").append(counter.name);
                    builder.append(" went idle! (Time spent not idle: ").append(counter.idleSince -
                            counter.busySince).append(")");
                } else {
                    StringBuilder builder = new StringBuilder("Resource: ").append(counter.name);
                    builder.append(" in-use-count decremented to: ").append(counterVal);
                }
            }

            // Enforces that the count never drops below zero after a decrement.
            if (counterVal < 0) {
                throw new IllegalStateException(new StringBuilder(50)
                        .append("Counter has been corrupted! counterVal=")
                        .append(counterVal).toString());
            }
        } else {
            if (AccountManager2.getInstance().isIdle()) {
                Logger.logError(this, "Can't finish waiting for IdlingResource because not idle: %s", type.toString());
            }
        }
    }

    public enum AppMode {
        PROVISIONING,
        MESSAGE_SYNC,
        MESSAGE_SEND,
        UPLOAD_FILE,
        DELETE_ROOM,
        RENAME_ROOM;
    }
}
