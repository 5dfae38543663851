/*
 * Keeps one pending delayed task per integer key on a single scheduler thread. init creates the
 * scheduler, schedule replaces any task already under a key, cancel removes a task and cancels it,
 * and destroy cancels everything and drops the scheduler. Every method locks on the class, and a
 * fired task takes the same lock to remove its own entry, so the map is only touched under that
 * lock. Scheduling before init or after destroy returns -1.
 */
package unnamed;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Timers the SIP stack asks for through Callback.timer_schedule / timer_cancel, keyed by the
 * stack's user data. A timer that fires is dropped from the table.
 */
public final class TimerWrapper {
    private static ScheduledExecutorService scheduler;
    private static final Map<Integer, ScheduledFuture<?>> timers = new HashMap<>();

    private TimerWrapper() {
    }

    public static synchronized boolean init(Context context) {
        // The scheduler is created once; later init calls keep it and still return true. Its
        // thread is a daemon, so a pending timer never keeps the process alive.
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "TimerWrapper");
                thread.setDaemon(true);
                return thread;
            });
        }
        return true;
    }

    public static synchronized void destroy() {
        for (ScheduledFuture<?> timer : timers.values()) {
            timer.cancel(false);
        }
        timers.clear();
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }

    /** 0 when scheduled, -1 when the wrapper is not initialised. */
    public static synchronized int schedule(int delayMs, final int userData) {
        if (scheduler == null) {
            return -1;
        }
        // Scheduling a key twice cancels the earlier task first, so only the latest delay fires
        // for that key.
        ScheduledFuture<?> previous = timers.remove(userData);
        if (previous != null) {
            previous.cancel(false);
        }
        // A negative delay is clamped to 0, so the task runs as soon as the thread is free.
        timers.put(userData, scheduler.schedule(() -> {
            synchronized (TimerWrapper.class) {
                timers.remove(userData);
            }
            Logger.logVerbose(TimerWrapper.class, "Timer %d fired", userData);
        }, Math.max(delayMs, 0), TimeUnit.MILLISECONDS));
        return 0;
    }

    /** 1 when a pending timer was cancelled, 0 otherwise. */
    public static synchronized int cancel(int userData) {
        ScheduledFuture<?> timer = timers.remove(userData);
        // cancel(false) lets a task that is already running finish. A key that has already fired
        // has no entry left, so the result is 0.
        return timer != null && timer.cancel(false) ? 1 : 0;
    }
}
