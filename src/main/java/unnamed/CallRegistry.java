/*
 * Keeps an in-memory map from call id to CallEntry (session, group id and SIP address with its
 * parameters removed), so calls can be grouped, counted and looked up. A single placeholder under
 * key -1 holds a group id for an address whose call has no id yet, and addEntry moves that group
 * id onto the real entry. Queries run through findEntries, which narrows by group and address,
 * then filterEntries and matchesFilter, which apply the CallFilter and address lists. The registry
 * is a lazily created singleton, and its limit checks compare counts against the
 * "supported_count_concurrent_calls" setting.
 */
package unnamed;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Central in-memory registry that tracks SipCallSession objects and groups them by group id.
 */
@SuppressWarnings("JavaDoc")
public class CallRegistry {

    /**
     * Has two roles: the map key of the one placeholder entry, and the group id meaning "not
     * grouped yet". getGroupId also returns it for call ids that are not in the map.
     */
    private static final int PROVISIONAL_ID = -1;
    /**
     * Passed as groupId to findEntries and the query helpers to turn off group filtering; a real
     * group id equal to this value could not be selected on its own.
     */
    @SuppressWarnings("RedundantFieldInitialization")
    private static final int ANY_ID = -9999;

    /**
     * matchesFilter combines every filter in a list with AND, so [IS_ACTIVE, NOT_HELD] keeps only
     * sessions that are active and not held.
     */
    public enum CallFilter {
        IS_ACTIVE,
        IS_INACTIVE,
        IS_RINGING,
        IS_CONFIRMED,
        IS_LOCAL_HELD,
        IS_REMOTE_HELD,
        IS_HELD,
        NOT_HELD,
        VIDEO_ENABLED,
        VIDEO_DISABLED
    }

    /**
     * One map value: the call id, its session (null for the placeholder), a mutable group id, and
     * the address as stripped by stripParams.
     */
    public final class CallEntry {

        private final int callId;
        public final CallData session;
        public int groupId;
        final String sipAddress;

        private CallEntry(int callId, CallData session, int groupId, String sipAddress) {
            this.callId = callId;
            this.session = session;
            this.groupId = groupId;
            // Stored stripped so that comparisons with other stripped addresses ignore ";param"
            // and "," suffixes.
            this.sipAddress = stripParams(sipAddress);
        }

        /**
         * True only for entries built by addProvisional, which pass both a -1 id and a null
         * session.
         */
        private boolean isPlaceholder() {
            return this.callId == PROVISIONAL_ID && this.session == null;
        }

        /**
         * Matches only a real, active call that is still ungrouped (groupId -1) and whose stripped
         * address equals the given one; that address is expected to be stripped already.
         */
        final boolean matchesAddress(String address) {
            return this.session != null && this.session.isActive()
                    && this.callId != PROVISIONAL_ID
                    && this.groupId == PROVISIONAL_ID
                    && ValueChecks.textEquals(sipAddress, address);
        }
    }

    public static CallRegistry instance;
    /**
     * Keyed by call id, with -1 for the placeholder. ConcurrentHashMap iterators are weakly
     * consistent, so the loops over entrySet here do not throw when another thread changes the
     * map.
     */
    public final ConcurrentHashMap<Integer, CallEntry> callEntries = new ConcurrentHashMap<>();
    /**
     * Only set and read through setInProgress and isInProgress; no registry query consults it.
     */
    public final AtomicBoolean inProgress = new AtomicBoolean(false);

    private CallRegistry() {
        // no init needed
    }

    /**
     * Double-checked lazy creation. reset() sets instance back to null, so the next call builds an
     * empty registry.
     */
    public static CallRegistry getInstance() {
        if (instance == null) {
            synchronized (CallRegistry.class) {
                if (instance == null) {
                    instance = new CallRegistry();
                }
            }
        }
        return instance;
    }

    /**
     * Records that calls to sipAddress should join groupId. An ungrouped active call with that
     * address is regrouped in place. Otherwise the placeholder slot is written, unless an
     * identical placeholder is already there.
     */
    public final void addProvisional(int groupId, String sipAddress) {
        CallEntry entry = new CallEntry(PROVISIONAL_ID, null, groupId, sipAddress);

        for (CallEntry current : findEntries(PROVISIONAL_ID, entry.sipAddress)) {
            // an active, ungrouped entry with the same address only needs its groupId updated
            if (current != null && current.matchesAddress(entry.sipAddress)) {
                Logger.logInfo(this, "Found entry where we can update the groupId instead of creating new provisional entry!");
                current.groupId = groupId;
                // Puts the same entry back under its session's call id. The groupId change has
                // already taken effect on the shared object.
                callEntries.put(current.session.callId, current);
                return;
            }
        }

        // There is only one placeholder slot, so a second pending address replaces the first.
        CallEntry current = getEntry(PROVISIONAL_ID);

        if (current != null) {
            if (current.groupId != groupId || !ValueChecks.textEquals(current.sipAddress, entry.sipAddress)) {
                // A differing placeholder is only logged; execution falls through and overwrites
                // it at the put below.
                Logger.logError(this, "Error: attempting to overwrite provisional entry that is different from the new one!");
            } else {
                Logger.logError(this, "Identical provisional entry already existing, skipping update!");
                return;
            }
        }

        callEntries.put(PROVISIONAL_ID, entry);
    }

    /**
     * Adds or replaces the entry for callId. An ungrouped entry first takes the group id of a
     * placeholder with the same stripped address, and that placeholder is removed.
     */
    public final void addEntry(int callId, CallData session, int groupId, String sipAddress) {
        CallEntry entry = new CallEntry(callId, session, groupId, sipAddress);

        // if groupId is "-1" we need to check if we have a corresponding provisional entry to update
        if (entry.groupId == PROVISIONAL_ID) {
            CallEntry provisional = getEntry(PROVISIONAL_ID);

            if (provisional != null && ValueChecks.textEquals(provisional.sipAddress, entry.sipAddress)) {
                Logger.logInfo(this, "Found provisional entry that we can use to update group id of new entry, removing old provisional entry!");

                // Example: addProvisional(7, "sip:bob@host") then addEntry(42, s, -1,
                // "sip:bob@host;tag=1"). Both strip to "sip:bob@host", so entry 42 gets group 7
                // and the key -1 entry is deleted.
                entry.groupId = provisional.groupId;
                removeEntry(PROVISIONAL_ID);
            }
        }

        callEntries.put(callId, entry);
    }

    public final void removeEntry(int callId) {
        callEntries.remove(callId);
    }

    /**
     * Iterator.remove on the ConcurrentHashMap view deletes from the map itself, placeholders
     * included.
     */
    public final void removeByGroup(int groupId) {
        Iterator<Map.Entry<Integer, CallEntry>> it = callEntries.entrySet().iterator();

        while (it.hasNext()) {
            CallEntry entry = it.next().getValue();

            if (entry.groupId == groupId) {
                it.remove();
            }
        }
    }

    /*
            Extensions/Wrapper functions
     */

    private void reset() {
        // Also drops the singleton so getInstance creates a new one.
        callEntries.clear();
        instance = null;
    }

    /**
     * Sessions are collected before removal because removeByGroup would otherwise lose them. Only
     * entries with a session are re-added, so a placeholder in either group is dropped.
     */
    private void mergeGroups(int dstGroupId, int srcGroupId) {
        List<CallData> group1 = new ArrayList<>();
        group1.addAll(sessionsInGroup(dstGroupId));
        group1.addAll(sessionsInGroup(srcGroupId));

        // remove all entries of both groups
        removeByGroup(dstGroupId);
        removeByGroup(srcGroupId);

        // now add group again
        for (CallData call : group1) {
            // Each merged call gets a fresh entry in dstGroupId, with its address taken from the
            // session and stripped by the constructor.
            callEntries.put(call.callId, new CallEntry(call.callId, call, dstGroupId, call.sipAddress));
        }
    }

    /**
     * Moves every session into newGroupId. The placeholder has no session, so allSessions skips it
     * and clear() removes it.
     */
    public final void regroupAll(int newGroupId) {
        List<CallData> all = allSessions();
        callEntries.clear();

        for (CallData session : all) {
            callEntries.put(session.callId, new CallEntry(session.callId, session, newGroupId, session.sipAddress));
        }
    }

    /*
            (Filtered) count functions
     */

    /**
     * Returns the GroupId for a given callId.
     */
    public final int getGroupId(int callId) {
        CallEntry entry = getEntry(callId);
        // Returns -1 both for an unknown call id and for an ungrouped call.
        return entry != null ? entry.groupId : PROVISIONAL_ID;
    }

    /**
     * True when some grouped entry with this address has an active session; an address without
     * text always yields false.
     */
    private boolean hasActiveCallFor(String address) {
        if (ValueChecks.hasText(address)) {
            for (CallEntry entry : findEntries(ANY_ID, address)) {
                if (entry.groupId != PROVISIONAL_ID && entry.session != null && entry.session.isActive()) {
                    return true;
                }
            }
        }

        return false;
    }


    /*
            (Filtered) getter functions
     */

    /**
     * Returns the associated SipCallSession for a given call id.
     */
    public final CallData getSession(int callId) {
        CallEntry entry = getEntry(callId);
        return entry != null ? entry.session : null;
    }

    private CallData copySession(int callId) {
        final CallData session = getSession(callId);
        // Returns a new CallData made by its copy constructor rather than the stored instance.
        return session != null ? new CallData(session) : null;
    }

    /**
     * Returns a map with GroupId/SipCallSession mappings.
     */
    private SparseArray<List<CallData>> getGroupedSessions() {
        return getSessionsByGroup();
    }

    /**
     * Builds one list per group id in map iteration order. With no filters, filterEntries returns
     * the copied list unchanged.
     */
    public final SparseArray<List<CallData>> getSessionsByGroup() {
        SparseArray<List<CallData>> map = new SparseArray<>();

        for (CallEntry entry : filterEntries(new ArrayList<>(callEntries.values()), null, null)) {
            if (map.get(entry.groupId) != null) {
                List<CallData> sessionList = map.get(entry.groupId);
                sessionList.add(entry.session);
            } else {
                map.put(entry.groupId, new ArrayList<>(Collections.singletonList(entry.session)));
            }
        }

        return map;
    }

    /**
     * Returns the number of ringing calls globally.
     */
    private int countRinging() {
        return countMatching(Collections.singletonList(CallFilter.IS_RINGING));
    }

    /**
     * Returns the number of active calls globally.
     */
    public final int countActive() {
        return countMatching(Collections.singletonList(CallFilter.IS_ACTIVE));
    }

    private int countInactive() {
        return countMatching(Collections.singletonList(CallFilter.IS_INACTIVE));
    }

    public final int countConfirmed() {
        return countMatching(Collections.singletonList(CallFilter.IS_CONFIRMED));
    }

    /**
     * Example: a placeholder and an active call both in group 5 plus an ungrouped call give 1,
     * because -1 is never counted.
     */
    public final int countGroups() {
        // active + placeholder entries can belong to the same group
        Set<Integer> addedGroups = new HashSet<>();

        for (CallEntry entry : copyEntries()) {
            if (entry.groupId != PROVISIONAL_ID) {
                addedGroups.add(entry.groupId);
            }
        }

        return addedGroups.size();
    }

    private List<CallData> allSessions() {
        return getSessionsMatching(ANY_ID, null, null);
    }

    public final List<CallData> sessionsInGroup(int groupId) {
        return getSessionsMatching(groupId, null, null);
    }

    /**
     * Filters by groupid and call status.
     */
    private List<CallData> sessionsInGroupMatching(int groupId, List<CallFilter> filters) {
        return getSessionsMatching(groupId, filters, null);
    }

    public final List<CallData> sessionsMatching(List<CallFilter> filters) {
        return getSessionsMatching(ANY_ID, filters, null);
    }

    private List<CallData> sessionsMatchingAddress(List<CallFilter> filters, List<String> sipAddresses) {
        return getSessionsMatching(ANY_ID, filters, sipAddresses);
    }

    /**
     * Placeholders never reach the result: with filters, matchesFilter rejects a null session;
     * without filters, the null check below skips it.
     */
    public final List<CallData> getSessionsMatching(int groupId, List<CallFilter> filters, List<String> sipAddresses) {
        final List<CallData> sessions = new ArrayList<>();
        // filtering here makes this call at worst O(n) for a size n
        final List<CallEntry> entries = findEntries(groupId, null);

        for (CallEntry entry : filterEntries(entries, filters, sipAddresses)) {
            if (entry.session != null) {
                sessions.add(entry.session);
            }
        }

        return sessions;
    }

    private int countAll() {
        return countMatchingAll(ANY_ID, null, null);
    }

    private int countInGroup(int groupId) {
        return countMatchingAll(groupId, null, null);
    }

    private int countInGroupMatching(int groupId, List<CallFilter> filters) {
        return countMatchingAll(groupId, filters, null);
    }

    public final int countMatching(List<CallFilter> filters) {
        return countMatchingAll(ANY_ID, filters, null);
    }

    private int countMatchingAddress(List<CallFilter> filters, List<String> sipAddresses) {
        return countMatchingAll(ANY_ID, filters, sipAddresses);
    }

    /**
     * Counts entries rather than sessions. With no filters and no addresses the placeholder is
     * counted too. Example: one active call plus a placeholder gives 2 here, while
     * countMatching([IS_ACTIVE]) gives 1.
     */
    public final int countMatchingAll(int groupId, List<CallFilter> filters, List<String> sipAddresses) {
        // filtering here makes this call at worst O(n) for a size n
        final List<CallEntry> entries = findEntries(groupId, null);
        return filterEntries(entries, filters, sipAddresses).size();
    }

    public final void setInProgress(boolean inProgress) {
        this.inProgress.set(inProgress);
    }

    private boolean isInProgress() {
        return this.inProgress.get();
    }

    /**
     * Example with a setting of 2: two confirmed calls already reach the limit.
     */
    public final boolean isConfirmedLimitReached() {
        return countConfirmed() >= AppSettings.getInstance().getInt("supported_count_concurrent_calls");
    }

    /**
     * Strictly greater, unlike isActiveLimitReached. With a limit of 2 and 2 active calls, this is
     * false while isActiveLimitReached is true.
     */
    private boolean isActiveOverLimit() {
        return countActive() > AppSettings.getInstance().getInt("supported_count_concurrent_calls");
    }

    public final boolean isActiveLimitReached() {
        return countActive() >= AppSettings.getInstance().getInt("supported_count_concurrent_calls");
    }

    /**
     * Needs at least two active sessions in the group.
     */
    public final boolean hasMultipleActiveInGroup(int groupId) {
        return getSessionsMatching(groupId, Collections.singletonList(CallFilter.IS_ACTIVE), null).size() > 1;
    }

    /*
            Debugging functions
     */

    private void dumpSelf() {
        dump(this);
    }

    /**
     * Logs every entry, or a single "empty" line. caller is passed on so the log lines carry the
     * caller's identity.
     */
    public final void dump(Object caller) {
        if (ValueChecks.hasMapEntries(callEntries)) {
            for (Map.Entry<Integer, CallEntry> set : callEntries.entrySet()) {
                dumpEntryTo(caller, set.getKey(), set.getValue());
            }
        } else {
            Logger.logInfo(this, "%s is empty!", CallRegistry.class.getSimpleName());
        }
    }

    private void dumpEntry(int callId, CallEntry entry) {
        dumpEntryTo(this, callId, entry);
    }

    private void dumpEntryTo(Object caller, int key, CallEntry entry) {
        // Real calls use non-negative keys, so the placeholder under -1, or any entry without a
        // session, goes to the short form below.
        if (entry.session != null && key >= 0) {
            if (key != entry.session.callId) {
                Logger.logError(caller, "Error, callId between SipCallSession and Map do not match, Map callId: %d, SipCallSession callId: %d", key, entry.session.callId);
            }

            Logger.logInfo(caller, "callId: %d, groupId: %s, sipAddress: %s", entry.session.callId, entry.groupId != PROVISIONAL_ID ? String.valueOf(entry.groupId) : "PROVISIONAL", entry.session.sipAddress);
            Logger.logInfo(caller, "isActive: %b, isRinging: %b, isConfirmed: %b, isHeld: %b, hasVideo: %b", entry.session.isActive(), entry.session.isRinging(), entry.session.isEstablished(), entry.session.isHeld(), entry.session.hasVideo());
        } else {
            Logger.logInfo(caller, "Entry without SipCallSession, groupId: %d, sipAddress: %s", entry.groupId, entry.sipAddress);
        }

        // The separator is printed only when there is more than one entry to separate.
        if (callEntries.size() > 1) {
            Logger.logInfo(caller, "---------------------------------");
        }
    }

    /**
     * An empty or null input is logged and returned as is. With neither filters nor addresses the
     * same list object is returned, not a copy.
     */
    private List<CallData> filterSessions(List<CallData> sessions, List<CallFilter> filters, List<String> sipAddresses) {
        if (ValueChecks.isEmptyList(sessions)) {
            Logger.logError(this, "Can't apply filter, list is empty!");
            return sessions;
        }

        if (ValueChecks.isEmptyList(filters) && ValueChecks.isEmptyList(sipAddresses)) {
            return sessions;
        }

        final List<CallData> filteredSessions = new ArrayList<>();

        for (CallData session : sessions) {
            if (matchesFilter(session, filters, sipAddresses) != null) {
                filteredSessions.add(session);
            }
        }

        return filteredSessions;
    }

    /**
     * Returns the input list itself when there is nothing to filter, so callers that go on to
     * modify the result should pass a copy, as findEntries and getSessionsByGroup do.
     */
    private static List<CallEntry> filterEntries(List<CallEntry> entries, List<CallFilter> filters, List<String> sipAddresses) {
        if (ValueChecks.isEmptyList(entries)) {
            return entries;
        }

        if (ValueChecks.isEmptyList(filters) && ValueChecks.isEmptyList(sipAddresses)) {
            return entries;
        }

        final List<CallEntry> filteredEntries = new ArrayList<>();

        for (CallEntry entry : entries) {
            if (matchesFilter(entry.session, filters, sipAddresses) != null) {
                filteredEntries.add(entry);
            }
        }

        return filteredEntries;
    }

    /**
     * Returns the session when it passes, or null. The address list matches if any entry is equal
     * (OR), while the filters must all hold (AND). Example: an active, held call with [IS_ACTIVE,
     * NOT_HELD] returns null at NOT_HELD.
     */
    private static CallData matchesFilter(CallData session, List<CallFilter> filters, List<String> callerAddresses) {
        if (session == null) {
            Logger.logError(CallRegistry.class, "Can't apply filter, SipCallSession is null!");
            return null;
        }

        // scans callerAddresses up to the first match; without a match the session is dropped
        if (ValueChecks.hasListItems(callerAddresses)) {
            boolean found = false;
            for (String address : callerAddresses) {
                // Each candidate is stripped before it is compared with the session's own
                // sipAddress.
                if (ValueChecks.textEquals(stripParams(address), session.sipAddress)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return null;
            }
        }

        if (ValueChecks.hasListItems(filters)) {
            for (CallFilter filter : filters) {
                switch (filter) {
                    case IS_ACTIVE: {
                        if (!session.isActive()) {
                            return null;
                        }

                        break;
                    }

                    case IS_INACTIVE: {
                        if (!session.isInactive()) {
                            return null;
                        }

                        break;
                    }

                    case IS_RINGING: {
                        if (!session.isRinging()) {
                            return null;
                        }

                        break;
                    }

                    case IS_CONFIRMED: {
                        if (!session.isEstablished()) {
                            return null;
                        }

                        break;
                    }

                    case IS_LOCAL_HELD: {
                        if (!session.isLocalHold()) {
                            return null;
                        }

                        break;
                    }

                    case IS_REMOTE_HELD: {
                        if (!session.isRemoteHold()) {
                            return null;
                        }

                        break;
                    }

                    case IS_HELD: {
                        if (!session.isHeld()) {
                            return null;
                        }

                        break;
                    }

                    case NOT_HELD: {
                        if (session.isHeld()) {
                            return null;
                        }

                        break;
                    }

                    case VIDEO_ENABLED: {
                        if (!session.hasVideo()) {
                            return null;
                        }

                        break;
                    }

                    case VIDEO_DISABLED: {
                        if (session.hasVideo()) {
                            return null;
                        }

                        break;
                    }
                }
            }
        }

        return session;
    }

    /*
            Getter functions
     */

    private CallEntry getEntry(int callId) {
        return callEntries.get(callId);
    }

    private List<CallEntry> copyEntries() {
        return new ArrayList<>(callEntries.values());
    }

    private List<CallEntry> entriesForAddress(String sipAddress) {
        return findEntries(ANY_ID, sipAddress);
    }

    /**
     * @param groupId Optional, limit to this group id
     * @param sipAddress     Optional, limit matches to this caller. Can be complete uri (sip:user@example.com) or sip address (user@example.com)
     */
    public final List<CallEntry> findEntries(int groupId, String sipAddress) {
        final List<CallEntry> entries = new ArrayList<>();

        for (Map.Entry<Integer, CallEntry> set : callEntries.entrySet()) {
            CallEntry entry = set.getValue();

            if (groupId != ANY_ID && entry.groupId != groupId) {
                continue;
            }

            if (!ValueChecks.isEmptyText(stripParams(sipAddress))
                    && !ValueChecks.textEquals(entry.sipAddress, stripParams(sipAddress))) {
                continue;
            }

            entries.add(entry);
        }

        return entries;
    }

    private static String stripParams(String address) {
        if (ValueChecks.hasText(address)) {
            // RFC 3261 19.1.1: a SIP URI can contain "name=value" parameters and headers
            // strip everything from first ',' or ';'
            String[] patterns = address.split("[,;].+");

            return patterns[0];
        } else {
            return address;
        }
    }

}
