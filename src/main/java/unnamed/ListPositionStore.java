/*
 * Persists a scroll position and a pixel-style offset for each of four tabs in a static
 * SharedPreferences. Nothing works until the public preferences field is assigned: before that,
 * writes are silently skipped and reads return 0. Each tab maps to a fixed pair of keys, and
 * TabType supplies the tab ids that the switch statements recognise. An id outside TabType falls
 * through every switch, so it writes nothing and reads 0.
 */
package unnamed;

import android.content.SharedPreferences;

public final class ListPositionStore {
    /**
     * Shared by every method here. isInitialized checks only this field for null.
     */
    public static SharedPreferences preferences = null;

    /**
     * Each tab uses a position key and a matching offset key. Renaming a key makes any previously
     * saved value unreachable, and reads then return the default 0.
     */
    private static final String contactPositionKey = "CONTACT_POSITION";
    private static final String contactOffsetKey = "CONTACT_POSITION_OFFSET";
    private static final String messagePositionKey = "MESSAGE_POSITION";
    private static final String messageOffsetKey = "MESSAGE_POSITION_OFFSET";
    private static final String logsPositionKey = "LOGS_POSITION";
    private static final String logsOffsetKey = "LOGS_POSITION_OFFSET";
    private static final String moreTabPositionKey = "MORE_TAB_POSITION";
    private static final String moreTabOffsetKey = "MORE_TAB_POSITION_OFFSET";

    private ListPositionStore() {
    }

    private static ListPositionStore getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Singleton lazy holder
     * jvm will make sure this gets inited only when referenced for the first time
     * 1. implements laziness
     * 2. forces jvm to use synchronization
     */
    public static final class SingletonHolder {
        public static final ListPositionStore instance = new ListPositionStore();

        private SingletonHolder() {
        }
    }

    private static void setPreferences(final SharedPreferences preferences) {
        ListPositionStore.preferences = preferences;
    }

    public static boolean isInitialized() {
        return preferences != null;
    }

    /**
     * Zeroes both the position and the offset of one tab. An unknown tabId changes nothing.
     */
    private static void resetPosition(final int tabId) {
        if (isInitialized()) {
            switch (tabId) {
                case ListPositionStore.TabType.CONTACT:
                    // Each putInt uses its own editor and apply(). apply updates the in-memory
                    // values at once and writes to disk in the background, so a following
                    // getPosition already sees 0.
                    preferences.edit().putInt(ListPositionStore.contactPositionKey, 0).apply();
                    preferences.edit().putInt(ListPositionStore.contactOffsetKey, 0).apply();
                    break;
                case ListPositionStore.TabType.MESSAGE:
                    preferences.edit().putInt(ListPositionStore.messagePositionKey, 0).apply();
                    preferences.edit().putInt(ListPositionStore.messageOffsetKey, 0).apply();
                    break;
                case ListPositionStore.TabType.LOGS:
                    preferences.edit().putInt(ListPositionStore.logsPositionKey, 0).apply();
                    preferences.edit().putInt(ListPositionStore.logsOffsetKey, 0).apply();
                    break;
                case ListPositionStore.TabType.MORE_TAB:
                    preferences.edit().putInt(ListPositionStore.moreTabPositionKey, 0).apply();
                    preferences.edit().putInt(ListPositionStore.moreTabOffsetKey, 0).apply();
                    break;
            }
        }
    }

    /**
     * Stores both values for the tab. For example, savePosition(TabType.LOGS, 12, -40) stores 12
     * under the logs position key and -40 under the logs offset key.
     */
    public static void savePosition(final int tabId, final int position, final int offset) {
        if (!isInitialized())
            return;
        switch (tabId) {
            case ListPositionStore.TabType.CONTACT:
                preferences.edit().putInt(ListPositionStore.contactPositionKey, position).apply();
                preferences.edit().putInt(ListPositionStore.contactOffsetKey, offset).apply();
                break;
            case ListPositionStore.TabType.MESSAGE:
                preferences.edit().putInt(ListPositionStore.messagePositionKey, position).apply();
                preferences.edit().putInt(ListPositionStore.messageOffsetKey, offset).apply();
                break;
            case ListPositionStore.TabType.LOGS:
                preferences.edit().putInt(ListPositionStore.logsPositionKey, position).apply();
                preferences.edit().putInt(ListPositionStore.logsOffsetKey, offset).apply();
                break;
            case ListPositionStore.TabType.MORE_TAB:
                preferences.edit().putInt(ListPositionStore.moreTabPositionKey, position).apply();
                preferences.edit().putInt(ListPositionStore.moreTabOffsetKey, offset).apply();
                break;
        }
    }

    /**
     * Returns the stored position for the tab. It returns 0 if nothing was stored, if preferences
     * is unset, or if tabId is unknown.
     */
    public static int getPosition(final int tabId) {
        if (isInitialized())
            switch (tabId) {
                case ListPositionStore.TabType.CONTACT:
                    return preferences.getInt(ListPositionStore.contactPositionKey, 0);
                case ListPositionStore.TabType.MESSAGE:
                    return preferences.getInt(ListPositionStore.messagePositionKey, 0);
                case ListPositionStore.TabType.LOGS:
                    return preferences.getInt(ListPositionStore.logsPositionKey, 0);
                case ListPositionStore.TabType.MORE_TAB:
                    return preferences.getInt(moreTabPositionKey , 0);
            }

        return 0;
    }

    /**
     * Returns the stored offset, with the same fallback to 0 as getPosition.
     */
    public static int getOffset(final int tabId) {
        if (isInitialized())
            switch (tabId) {
                case ListPositionStore.TabType.CONTACT:
                    return preferences.getInt(ListPositionStore.contactOffsetKey, 0);
                case ListPositionStore.TabType.MESSAGE:
                    return preferences.getInt(ListPositionStore.messageOffsetKey, 0);
                case ListPositionStore.TabType.LOGS:
                    return preferences.getInt(ListPositionStore.logsOffsetKey, 0);
                case ListPositionStore.TabType.MORE_TAB:
                    return preferences.getInt(moreTabOffsetKey , 0);
            }

        return 0;
    }

    /**
     * Zeroes only the four position keys. The offsets keep their stored values, so getOffset can
     * still return a non-zero value afterwards.
     */
    public static void resetAll() {
        if (isInitialized()) {
            preferences.edit().putInt(ListPositionStore.contactPositionKey, 0).apply();
            preferences.edit().putInt(ListPositionStore.messagePositionKey, 0).apply();
            preferences.edit().putInt(ListPositionStore.logsPositionKey, 0).apply();
            preferences.edit().putInt(ListPositionStore.moreTabPositionKey, 0).apply();
        }
    }

    /**
     * The ids 1 to 4 are the only values the switch statements in this class handle.
     */
    public static final class TabType {
        public static final int CONTACT = 1;
        public static final int MESSAGE = 2;
        public static final int LOGS = 3;
        public static final int MORE_TAB = 4;

        private static final int[] tabIds = new int[]{CONTACT, MESSAGE, LOGS, MORE_TAB};

        public static int[] getValues() {
            // Returns a copy, so a caller that changes the returned array cannot alter tabIds.
            return tabIds.clone();
        }
    }
}
