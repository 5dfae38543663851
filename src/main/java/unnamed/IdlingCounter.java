/*
 * Holds the named counter state of one mode, shared between threads.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Use count of one AppModeManager mode: how many operations hold it, and since when it has been
 * busy or idle.
 */
public final class IdlingCounter {
    public final String name;
    /**
     * Atomic so several threads can change it. The two timestamps are volatile for visibility, but
     * debug and callback are plain fields.
     */
    public final AtomicInteger count = new AtomicInteger(0);
    public volatile long busySince;
    public volatile long idleSince;
    public boolean debug = false;
    /** Run when the count goes back to zero; none is set by default. */
    public Runnable callback;

    public IdlingCounter(String name) {
        this.name = name;
    }
}
