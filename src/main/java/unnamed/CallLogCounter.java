/*
 * Holds the call-log records in a static list with a count of unseen ones, and serves them
 * filtered by the log_list_id value in default SharedPreferences. setEntries replaces the list and
 * recounts records whose seen flag is false; clear empties it and drops the cached preferences,
 * which getFilteredEntries then reloads from MainApplication on its next call.
 */
package unnamed;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bribevik.sip.MainApplication;

import java.util.ArrayList;
import java.util.List;

public class CallLogCounter {
    /**
     * getFilteredEntries returns this same list for ALL and EXCEPTION, so those callers see later
     * changes made by setEntries or clear.
     */
    public static final List<MessageRecord> entries = new ArrayList<>();
    private static CallLogCounter instance;
    private static SharedPreferences preferences;
    private static int missedCount = 0;

    private CallLogCounter() {
        preferences = PreferenceManager.getDefaultSharedPreferences(MainApplication.
						    getInstance());
    }

    public static CallLogCounter getInstance() {
        if (instance == null) {
            synchronized (CallLogCounter.class) {
                if (instance == null) {
                    instance = new CallLogCounter();
                }
            }
        }
        return instance;
    }

    public static void clear() {
            entries.clear();
            missedCount = 0;
            preferences = null;
        }

    private static int size() {
        return entries.size();
    }

    public static List<MessageRecord> getFilteredEntries() {
        // Reloads preferences after clear has set them to null.
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance());
        }
        // A missing key falls back to ALL; the stored int is an ordinal turned back into a filter
        // by LogFilter.fromOrdinal.
        int logListId = preferences.getInt("log_list_id", LogFilter.ALL.ordinal());
        LogFilter filter = LogFilter.fromOrdinal(logListId);
        // ALL and EXCEPTION return the live list; the other filters copy matches into a new list.
        // Example: filter MISSED over three entries with one missed gives a list of one.
        if (filter == LogFilter.ALL || filter == LogFilter.EXCEPTION) {
            return entries;
        } else {
            List<MessageRecord> items = new ArrayList<>();
            for (MessageRecord item : entries) {
                switch (filter) {
                    case MISSED: {
                        if (item.isMissed()) {
                            items.add(item);
                        }
                        break;
                    }
                    case INCOMING: {
                        if (item.isIncoming()) {
                            items.add(item);
                        }
                        break;
                    }
                    case OUTGOING: {
                        if (item.isOutgoing()) {
                            items.add(item);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            return items;
        }
    }

    private static List<MessageRecord> search(String query) {
        // An empty query or empty list falls back to the filtered entries.
        if (ValueChecks.hasText(query) && ValueChecks.hasListItems(entries)) {
            List<MessageRecord> items = new ArrayList<>();
            String lowerCaseQuery = query.toLowerCase();
            String numberQuery = NumberFormatter.formatNumber(query);
            for (MessageRecord item : entries) {
                if (item != null) {
                    if (ContactMatcher.wordsMatch(item.displayName, lowerCaseQuery, true)) {
                        items.add(item);
                    } else if (ValueChecks.hasText(numberQuery) && ValueChecks.hasText(item.normalizedNumber) && ("+" + item.normalizedNumber).startsWith(numberQuery)) {
                        items.add(item);
                    }
                }
            }
            return items;
        }
        return getFilteredEntries();
    }

    public static void setEntries(List<MessageRecord> items) {
        entries.clear();
        entries.addAll(items);
        // The count restarts at zero before the loop, so it reflects only the new items. Example:
        // five records, two with seen false, gives 2.
        missedCount = 0;
        for (MessageRecord item : entries) {
            if (!item.seen) {
                missedCount++;
            }
        }
    }

    public static boolean isEmpty() {
        return entries.size() <= 0;
    }

    public static int getMissedCount() {
        return missedCount;
    }
}
