/*
 * Requests presence subscriptions on a background thread for one or many JIDs that lack a full
 * subscription; it returns nothing and posts no result.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.packet.RosterPacket;

public final class RosterSubscribeTask extends EventAsyncTask<Object, Void, Void> {
    private final List<String> jids;

    public RosterSubscribeTask(String jid)
    {
        jids = Collections.singletonList(jid);
    }

    public RosterSubscribeTask(List<String> jids)
    {
        this.jids = jids;
    }

    @Override public Void doInBackground(Object[] params)
    {
        Logger.logDebug(this, "Starting Xmpp Subscribe");

        // The task ends at once when there is no presence manager or the list is empty; blank JIDs
        // are skipped below.
        if (PresenceManager.getInstance() == null || !ValueChecks.hasListItems(jids)) return null;

        for (String jid : jids) {
            if (!ValueChecks.hasText(jid)) continue;

            final RosterEntry rosterEntry = PresenceManager.getInstance().getRosterEntry(jid);
            boolean notSubscribed = !PresenceManager.getInstance().isSubscribed(jid);
            boolean userHasRequested = PresenceManager.getInstance().isSubscribed(jid) && RosterPacket.ItemType.from == rosterEntry.getType();

            // Subscribes when there is no subscription at all, or when the roster item type is
            // from, meaning the contact receives our presence but we do not receive theirs.
            if (notSubscribed || userHasRequested) {
                Logger.logDebug(this, "Subscribing to JID: %s", jid);
                PresenceManager.getInstance().subscribeTo(jid);
            }
        }

        return null;
    }
}
