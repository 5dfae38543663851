/*
 * Receives Smack roster callbacks and turns them into application events. For additions, deletions
 * and presence changes it converts the affected JIDs to strings and posts an event on EventBus.
 * Added entries also extend ContactFilter2's external-domain list for JIDs outside the configured
 * server. They then start a RosterSubscribeTask on the thread pool before the roster sync event is
 * posted. getInstance supplies one shared instance, and reset clears it.
 */
package unnamed;

import com.bribevik.xmpp.events.XmppDeleteRosterEntriesEvent;
import com.bribevik.xmpp.events.XmppStartRosterSyncEvent;
import com.bribevik.xmpp.events.XmppUpdatePresenceEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.vtr.softphone.R;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.util.StringUtils;
import org.jxmpp.jid.Jid;

public class XmppRosterListener implements RosterListener {

    public static XmppRosterListener instance;

    private XmppRosterListener() {
    }

    /**
     * Creates the instance under the class lock with a second null check. The verbose log runs
     * whenever the lock is entered, even if another thread has already created the instance.
     */
    public static XmppRosterListener getInstance() {
        if (instance == null) {
            synchronized (XmppRosterListener.class) {
                if (instance == null) {
                    instance = new XmppRosterListener();
                }
                Logger.logVerbose(XmppRosterListener.class, "Created new XmppRosterListener");
            }
        }

        return instance;
    }

    private void reset() {
        instance = null;

        Logger.logInfo(this, "--- CLEARED ---");
    }


    @Override
    public void entriesAdded(final Collection<Jid> addresses) {
        // Does nothing when the collection is empty or no PresenceManager instance exists; null
        // JIDs in the collection are skipped below.
        if (ValueChecks.hasCollectionItems(addresses) && PresenceManager.getInstance() != null) {
            Logger.logDebug(this, "entriesAdded: %s", Arrays.toString(addresses.toArray()));

            final List<String> addedParticipantsNames = new ArrayList<>();
            for (Jid address : addresses) {
                if (address != null) {
                    addedParticipantsNames.add(StringUtils.maybeToString(address));
                }
            }

            // Automatically add a domain to a list of valid external domains, if it's not allowed already
            for (String jid : addedParticipantsNames) {
                if (!jid.endsWith(AppConfig.getInstance().getStringById(R.string.xmpp_server))) {
                    if (!ContactFilter2.getInstance().isExternalDomain(JidUtils.getDomain(jid))) {
                        String domain = JidUtils.getDomain(jid);
                        Logger.logInfo(this, "Adding domain to list of external domains: %s", domain);
                        ContactFilter2.getInstance().addExternalDomain(domain);
                    }
                }
            }

            // The subscription runs asynchronously, so the sync event below may be posted before
            // the task finishes.
            AsyncTaskExecutor.executeOnThreadPool(new RosterSubscribeTask(addedParticipantsNames));
            EventBus.getInstance().post(new XmppStartRosterSyncEvent().from(this));
        }
    }

    @Override
    public void entriesUpdated(Collection<Jid> addresses) {

    }


    @Override
    public void entriesDeleted(Collection<Jid> addresses) {
        // Unlike entriesAdded, this method does not check for a PresenceManager instance.
        if (ValueChecks.hasCollectionItems(addresses)) {
            Logger.logDebug(this, "entriesDeleted: %s", Arrays.toString(addresses.toArray()));

            final List<String> deletedParticipantsNames = new ArrayList<>();
            for (Jid address : addresses) {
                if (address != null) {
                    deletedParticipantsNames.add(StringUtils.maybeToString(address));
                }
            }

            EventBus.getInstance().post(new XmppDeleteRosterEntriesEvent(deletedParticipantsNames).from(this));
        }
    }


    @Override
    public void presenceChanged(Presence presence) {
        // Filter out presence updates without from field
        if (presence == null || !ValueChecks.hasText(presence.getFrom())) return;

        final Jid from = presence.getFrom();
        if (ValueChecks.hasText(from)) {
            Logger.logDebug(this, "presenceChanged: %s, type %s", from, presence.getType());

            // Posts the sender as a string together with the same Presence object that Smack
            // passed in.
            EventBus.getInstance().post(new XmppUpdatePresenceEvent(StringUtils.maybeToString(from), presence).from(this));
        }
    }


}
