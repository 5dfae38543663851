package unnamed;

import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Static store for chat items, display-name entries and per-key counts.
 */
public class ChatMessageStore {
    private static final List<ChatMessage3> items = new ArrayList<>();
    private static final HashMap<String, TimedEntry> entriesByKey = new HashMap<>();
    private static ChatMessageStore instance;
    private static SparseIntArray counts = new SparseIntArray();

    private ChatMessageStore() {

    }

    public static ChatMessageStore getInstance() {
        if (instance == null) {
            synchronized (ChatMessageStore.class) {
                if (instance == null) {
                    instance = new ChatMessageStore();
                }
            }
        }
        return instance;
    }

    /**
     * Keeps the caller's array itself, so the caller's later changes show up here.
     */
    public static void setCounts(SparseIntArray counts) {
        ChatMessageStore.counts = counts;
    }

    /**
     * Sums every stored count. For example, counts of 2 and 3 give 5.
     */
    public static int getTotalCount() {
        int rT = 0;
        for (int i = 0; i < counts.size(); i++) {
            rT += counts.valueAt(i);
        }

        return rT;
    }

    public static int getCountFor(String key) {
        int rT = 0;
        if (ValueChecks.hasText(key)) {
            // Looks the count up by key.hashCode(), so the array must be filled with the same
            // hashing. A missing key gives 0.
            rT = counts.get(key.hashCode());
        }
        return rT;
    }

    /**
     * Populate the data store using the given items
     *
     * @param items the new chat items to populate the current store with
     */
    public static void setItems(List<ChatMessage3> items) {
        ChatMessageStore.items.clear();
        ChatMessageStore.items.addAll(items);
    }

    /**
     * Retrieve the chat items in the data store
     *
     * @return chat items from the data store
     */
    public static List<ChatMessage3> getItems() {
        return items;
    }

    public static List<ChatMessage3> search(String query) {
        if (ValueChecks.hasText(query)) {
            List<ChatMessage3> items = new ArrayList<>();
            String lowerCaseQuery = query.toLowerCase();
            String numberQuery = NumberFormatter.formatNumber(query);
            // lowerCaseQuery has text whenever query does, so in practice this only depends on
            // there being items.
            if (ValueChecks.hasText(lowerCaseQuery) && ValueChecks.hasListItems(ChatMessageStore.items)) {
                for (ChatMessage3 item : ChatMessageStore.items) {
                    if (item != null) {
                        // Room messages match only through the room entry found under their chat
                        // jid. Other messages are tried on the display name, then the sender jid,
                        // then the contact number, and the first hit adds them once.
                        if (item.isGroupMessage()) {
                            TimedEntry entry = entriesByKey.get(item.getChatJid());
                            if (entry != null && ContactMatcher.wordsMatch(entry.description, lowerCaseQuery, true)) {
                                items.add(item);
                            }
                        } else if (ContactMatcher.wordsMatch(item.getDisplayName(), lowerCaseQuery, true)) {
                            items.add(item);
                        } else if (ContactMatcher.wordsMatch(item.getSenderJid(), lowerCaseQuery, false)) {
                            items.add(item);
                        } else if (ContactMatcher.numberMatches(item.getContactPhone(), numberQuery)) {
                            items.add(item);
                        }
                    }
                }
            }
            // ChatMessage3 must be Comparable for this sort. The empty-query path below returns
            // the live list unsorted.
            Collections.sort(items);
            return items;
        }
        return ChatMessageStore.items;
    }

    /**
     * Replaces all name entries with copies of the given mappings.
     */
    public static void setNames(HashMap<String, TimedEntry> items) {
        entriesByKey.clear();
        entriesByKey.putAll(items);
    }

    public static TimedEntry getEntry(String key) {
        if (ValueChecks.hasText(key)) {
            return entriesByKey.get(key);
        }
        return null;
    }


    public static String getDisplayName(String key) {
        if (ValueChecks.hasText(key)) {
            // Returns the entry's key field as the display name, or null when there is no entry.
            return (entriesByKey.get(key) != null) ? entriesByKey.get(key).description : null;
        }
        return null;
    }

    public static boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * Empties the chat items only; names and counts stay.
     */
    public static void reset() {
        items.clear();
    }

    /**
     * Clear the entire data store
     */
    public static void clear() {
        items.clear();
        entriesByKey.clear();
        counts.clear();
    }

    private static int size() {
        return items.size();
    }
}
