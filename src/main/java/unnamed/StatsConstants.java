/*
 * Holds the stats service component that WakeLockLogger sends events to, and the intent extra name
 * under which a wake-lock key is passed.
 */
package unnamed;

import android.content.ComponentName;

@Keep
public final class StatsConstants {
    public static final ComponentName STATS_SERVICE = new ComponentName("com.google.android.gms", "com.google.android.gms.common.stats.GmsCoreStatsService");
    @Keep
    public static final String WAKE_LOCK_KEY = "WAKE_LOCK_KEY";
    private static int NONE = 0;
    private static int FLAG_ONE = 1;
    private static int FLAG_TWO = 2;
    private static int FLAG_FOUR = 4;
    private static int FLAG_EIGHT = 8;
    private static int FLAG_SIXTEEN = 16;
    private static int FLAG_THIRTY_TWO = 32;
    private static int DEFAULT_FLAG = 1;

    /**
     * Private so that this constants holder is never instantiated.
     */
    private StatsConstants() {
    }
}
