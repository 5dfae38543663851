/*
 * Keeps one XMPP session per process behind a lazily created singleton. isConnected is the entry
 * point: off the main thread, while a session is wanted, it builds the connection from AppConfig
 * and connects it. Then login authenticates and turns on carbons. disconnect clears connection and
 * roster, so the next isConnected starts over with a freshly built connection. The three public
 * fields are read by every query without locking. Most queries catch their own failures and answer
 * null, an empty collection or false; login, sendStanza and getLastActivity throw instead.
 * Incoming messages, presences and roster pushes go to XmppStanzaListener, and an error close is
 * posted on the EventBus.
 */
package unnamed;

import android.os.Looper;

import com.bribevik.xmpp.events.XmppStatusEvent;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.vtr.softphone.R;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.StanzaError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.carbons.CarbonManager;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.disco.packet.DiscoverInfo;
import org.jivesoftware.smackx.disco.packet.DiscoverItems;
import org.jivesoftware.smackx.iqlast.LastActivityManager;
import org.jivesoftware.smackx.iqlast.packet.LastActivity;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.search.ReportedData;
import org.jivesoftware.smackx.search.UserSearchManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.xdata.Form;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.DomainBareJid;
import org.jxmpp.jid.impl.JidCreate;

/**
 * Owns the XMPP connection (also called XmppSession): builds it from the settings, connects and
 * logs in, and answers the roster, presence, discovery, search and vCard queries of the app.
 */
public final class PresenceManager {

    /**
     * Created on the first getInstance call; no code here ever sets it back to null.
     */
    private static PresenceManager instance = null;

    /**
     * Null until the first successful buildConnection and again after disconnect. roster and
     * xmppRoster are always assigned and cleared together with it.
     */
    public XMPPTCPConnection connection;
    public Roster roster;
    /**
     * Holds the same Roster object as roster, so either field can be used.
     */
    public Roster xmppRoster;

    static {
        // Incoming jabber:x:oob elements are parsed into OutOfBandData, as ChatMessage expects.
        ProviderManager.addExtensionProvider("x", "jabber:x:oob", new OutOfBandData.OobProvider());
        // Receipts are answered by the app itself (SendReceiptTask), not a second time by Smack.
        DeliveryReceiptManager.setDefaultAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.disabled);
    }

    /**
     * Synchronized so that two threads calling for the first time still share one instance.
     */
    public static synchronized PresenceManager getInstance() {
        if (instance == null) {
            Logger.logInfo(PresenceManager.class, "--- NEW INSTANCE ---");
            instance = new PresenceManager();
        }
        return instance;
    }

    private PresenceManager() {
    }

    /* -----------------------------------------------------------------------------------------------------------------
     * Connection
     * ----------------------------------------------------------------------------------------------------------------- */

    /**
     * Reports whether the connection is up. Off the main thread, while a session is wanted (an
     * XmppManager exists and no disconnect is queued), a missing or closed connection is first
     * (re)built from the settings and connected, so the login tasks can call it right after
     * disconnect().
     */
    public boolean isConnected() {
        if (connection != null && connection.isConnected()) {
            return true;
        }
        // The main thread never connects, because Android forbids network I/O there. Once a
        // disconnect is queued, a closed connection is not revived.
        if (Looper.myLooper() == Looper.getMainLooper() || !isSessionWanted()) {
            return false;
        }
        return connect();
    }

    private static boolean isSessionWanted() {
        XmppConnectionState state = XmppConnectionState.instance;
        // A missing XmppConnectionState counts as wanted. Only a queued disconnect, or the absence
        // of an XmppManager, stops the reconnect.
        return XmppManager.hasInstance() && (state == null || !state.disconnectScheduled.get());
    }

    public boolean isAuthenticated() {
        return connection != null && connection.isAuthenticated();
    }

    public boolean isLoggedIn() {
        return connection != null && connection.isConnected() && connection.isAuthenticated();
    }

    /**
     * Synchronized so two background callers cannot build two connections or call connect twice.
     * Any failure is logged and gives false. A connection that was built but not connected stays
     * in the field, and the next call retries connect on that same object.
     */
    private synchronized boolean connect() {
        try {
            if (connection == null) {
                buildConnection();
            }
            if (!connection.isConnected()) {
                Logger.logInfo(this, "Connecting to %s:%d", connection.getHost(), connection.getPort());
                connection.connect();
            }
            return connection.isConnected();
        } catch (Exception e) {
            Logger.logError(this, "Can't connect to XMPP server: %s", e.toString());
        }
        return false;
    }

    /**
     * InetAddress.getByName does a blocking DNS lookup, which is one more reason connect runs off
     * the main thread. An unknown host throws out of here before the fields are assigned, so
     * connection stays null.
     */
    private void buildConnection() throws Exception {
        final AppConfig config = AppConfig.getInstance();
        final String server = config.getXmppServer();
        final int port = config.getXmppPort();

        XMPPTCPConnectionConfiguration.Builder builder = XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(server)
                .setHostAddress(InetAddress.getByName(server))
                .setPort(port > 0 ? port : 5222)
                .setSecurityMode(config.getXmppSecurityMode())
                .setSendPresence(true);
        // Without a configured resource, Smack picks one itself.
        if (ValueChecks.hasText(config.getXmppResource())) {
            builder.setResource(config.getXmppResource());
        }

        XMPPTCPConnection newConnection = new XMPPTCPConnection(builder.build());
        // Stream management (XEP-0198) is requested. The reply timeout of 15000 ms means every
        // blocking IQ call (disco, search, vCard, last activity) gives up after 15 seconds.
        newConnection.setUseStreamManagement(true);
        newConnection.setReplyTimeout(15000);
        // Only message, presence and roster stanzas reach the shared listener. disconnect removes
        // this same singleton from the old connection.
        newConnection.addAsyncStanzaListener(XmppStanzaListener.getInstance(),
                new OrFilter(StanzaTypeFilter.MESSAGE, StanzaTypeFilter.PRESENCE, new StanzaTypeFilter(RosterPacket.class)));
        newConnection.addConnectionListener(new AbstractConnectionListener() {
            @Override
            public void connectionClosedOnError(Exception e) {
                Logger.logError(PresenceManager.this, "XMPP connection closed on error: %s", e.toString());
                // Only error closes are posted. A deliberate disconnect goes through Smack's
                // normal close and posts nothing here.
                EventBus.getInstance().post(new XmppStatusEvent(XmppStatusEvent.Status.DISCONNECT_OR_ERROR).from(PresenceManager.this));
            }
        });

        Roster newRoster = Roster.getInstanceFor(newConnection);
        // The roster is loaded by the session chain (roster.reload() after service discovery).
        newRoster.setRosterLoadedAtLogin(false);
        // accept_all makes the roster approve every incoming subscription request without asking
        // the user.
        newRoster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);

        // The fields are assigned last, so other threads see either the old value or a fully
        // configured connection and roster.
        connection = newConnection;
        roster = newRoster;
        xmppRoster = newRoster;
    }

    /**
     * Logs in on the connected connection with the given credentials and enables carbons.
     *
     * @throws XmppErrorException when the server refuses the login.
     */
    public boolean login(String username, String password) throws XmppErrorException {
        // login never connects by itself: with no connected connection it returns false without
        // trying, so callers run isConnected first. An already authenticated session skips the
        // login but still enables carbons.
        try {
            if (connection == null || !connection.isConnected()) {
                return false;
            }
            if (!connection.isAuthenticated()) {
                connection.login(username, password);
            }
            enableCarbons();
            return connection.isAuthenticated();
        } catch (XMPPException.XMPPErrorException e) {
            // Server stanza errors keep their own condition. SASL failures become not_authorized
            // of type AUTH, so wrong credentials reach callers as the same exception type. Other
            // failures, such as I/O or timeouts, are only logged and give false.
            throw XmppErrorException.from(e.getStanzaError());
        } catch (SASLErrorException e) {
            throw XmppErrorException.from(StanzaError.from(StanzaError.Condition.not_authorized, e.getMessage())
                    .setType(StanzaError.Type.AUTH).build());
        } catch (Exception e) {
            Logger.logError(this, "XMPP login failed: %s", e.toString());
        }
        return false;
    }

    private void enableCarbons() {
        try {
            CarbonManager carbonManager = CarbonManager.getInstanceFor(connection);
            // Carbons are only enabled when the server supports them and they are off; a failure
            // here never fails the login.
            if (carbonManager.isSupportedByServer() && !carbonManager.getCarbonsEnabled()) {
                carbonManager.enableCarbons();
            }
        } catch (Exception e) {
            Logger.logError(this, "Can't enable carbons: %s", e.toString());
        }
    }

    /**
     * Detaches the roster listener; the next connect builds the connection anew from the settings.
     */
    public void reset() {
        // A null roster means nothing is attached, so there is nothing to detach.
        if (roster != null) {
            roster.removeRosterListener(XmppRosterListener.getInstance());
        }
    }

    public void disconnect() {
        // The fields are cleared before the old connection is closed, so other threads see null at
        // once instead of a closing connection.
        XMPPTCPConnection oldConnection = connection;
        connection = null;
        roster = null;
        xmppRoster = null;
        if (oldConnection != null) {
            oldConnection.removeAsyncStanzaListener(XmppStanzaListener.getInstance());
            oldConnection.disconnect();
        }
    }

    public void sendMessage(Message message) throws SmackException.NotConnectedException, SmackException.NotLoggedInException, InterruptedException {
        sendStanza(message);
    }

    public void sendStanza(Stanza stanza) throws SmackException.NotConnectedException, SmackException.NotLoggedInException, InterruptedException {
        // The field is read once into a local, so a concurrent disconnect that nulls it cannot
        // break the checks or the send in between.
        XMPPTCPConnection current = connection;
        if (current == null || !current.isConnected()) {
            throw new SmackException.NotConnectedException();
        }
        if (!current.isAuthenticated()) {
            throw new SmackException.NotLoggedInException();
        }
        current.sendStanza(stanza);
    }

    /* -----------------------------------------------------------------------------------------------------------------
     * Service discovery and search
     * ----------------------------------------------------------------------------------------------------------------- */

    public DiscoverItems getDiscoverItems() {
        try {
            // A null connection throws inside the try and, like any other failure, gives null.
            return ServiceDiscoveryManager.getInstanceFor(connection).discoverItems(connection.getXMPPServiceDomain());
        } catch (Exception e) {
            Logger.logError(this, "disco#items failed: %s", e.toString());
        }
        return null;
    }

    public DiscoverInfo getDiscoverInfo(String server) {
        try {
            return ServiceDiscoveryManager.getInstanceFor(connection).discoverInfo(JidCreate.from(server));
        } catch (Exception e) {
            Logger.logError(this, "disco#info of %s failed: %s", server, e.toString());
        }
        return null;
    }

    /**
     * The search service's answer to its blank search form.
     */
    public ReportedData getReportedData() {
        try {
            UserSearchManager searchManager = new UserSearchManager(connection);
            // The search service address comes from the settings, not from the server's discovery
            // answer.
            DomainBareJid service = JidCreate.domainBareFrom(AppConfig.getInstance().getSearchServer());
            Form form = searchManager.getSearchForm(service);
            // The answer form is left blank, so the server returns whatever it gives for a search
            // with no criteria.
            return searchManager.getSearchResults(form.createAnswerForm(), service);
        } catch (Exception e) {
            Logger.logError(this, "Search without criteria failed: %s", e.toString());
        }
        return null;
    }

    /**
     * Searches each number in the search service's e164 field; only numbers with result rows are
     * returned, keyed by the number.
     */
    public HashMap<String, ReportedData> searchByNumbers(List<String> numbers) {
        HashMap<String, ReportedData> results = new HashMap<>();
        try {
            UserSearchManager searchManager = new UserSearchManager(connection);
            DomainBareJid service = JidCreate.domainBareFrom(AppConfig.getInstance().getSearchServer());
            // The form is fetched once, and each number gets a fresh answer form so values never
            // carry over. Example: for ["100","200"], where only "100" has rows, the map holds
            // just "100". A failure on one number skips that number only. A failure fetching the
            // form returns the empty map.
            Form form = searchManager.getSearchForm(service);
            for (String number : numbers) {
                try {
                    Form answer = form.createAnswerForm();
                    answer.setAnswer("e164", number);
                    ReportedData data = searchManager.getSearchResults(answer, service);
                    if (data != null && ValueChecks.hasListItems(data.getRows())) {
                        results.put(number, data);
                    }
                } catch (Exception e) {
                    Logger.logError(this, "Search for %s failed: %s", number, e.toString());
                }
            }
        } catch (Exception e) {
            Logger.logError(this, "User search failed: %s", e.toString());
        }
        return results;
    }

    public List<VCard> getVCards(List<String> jids) {
        List<VCard> vCards = new ArrayList<>();
        VCardManager vCardManager = VCardManager.getInstanceFor(connection);
        for (String jid : jids) {
            try {
                // A vCard that fails to load is skipped, so the list can be shorter than jids and
                // its positions no longer match the input.
                vCards.add(vCardManager.loadVCard(JidCreate.entityBareFrom(jid)));
            } catch (Exception e) {
                Logger.logError(this, "vCard of %s failed: %s", jid, e.toString());
            }
        }
        return vCards;
    }

    public LastActivity getLastActivity(String jid) throws Exception {
        // Unlike the other queries, failures propagate to the caller.
        return LastActivityManager.getInstanceFor(connection).getLastActivity(JidCreate.from(jid));
    }

    /* -----------------------------------------------------------------------------------------------------------------
     * Roster and presence
     * ----------------------------------------------------------------------------------------------------------------- */

    public boolean isRosterReady() {
        // Stays false until the session chain reloads the roster, because loading at login is
        // turned off in buildConnection.
        return roster != null && roster.isLoaded();
    }

    public RosterEntry getRosterEntry(String jid) {
        try {
            // A jid string that cannot be parsed gives null, and so does a missing roster.
            return roster != null ? roster.getEntry(JidCreate.bareFrom(jid)) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True when the jid is in the roster, whatever the subscription type.
     */
    public boolean isSubscribed(String jid) {
        return getRosterEntry(jid) != null;
    }

    public void subscribeTo(String jid) {
        try {
            BareJid bareJid = JidCreate.bareFrom(jid);
            // With null name and groups, Smack adds the roster item and sends a subscription
            // request. A null roster throws and is logged.
            roster.createEntry(bareJid, null, null);
        } catch (Exception e) {
            Logger.logError(this, "Subscribing to %s failed: %s", jid, e.toString());
        }
    }

    public boolean isOnline(String jid) {
        try {
            return roster != null && roster.getPresence(JidCreate.bareFrom(jid)).isAvailable();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True while any resource of the jid is available.
     */
    public boolean hasAvailableResource(String jid) {
        try {
            if (roster != null) {
                // One available resource is enough. For example, a contact whose phone is offline
                // but whose desktop is available counts as true.
                for (Presence presence : roster.getAllPresences(JidCreate.bareFrom(jid))) {
                    if (presence.isAvailable()) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public boolean shouldKeepAvailable(String jid) {
        return hasAvailableResource(jid);
    }

    /**
     * Presence of each roster entry, keyed by bare jid.
     */
    public HashMap<String, Presence> getPresences() {
        HashMap<String, Presence> presences = new HashMap<>();
        if (roster != null) {
            for (RosterEntry entry : roster.getEntries()) {
                // Keyed by the bare jid string; the value is the roster's presence for that bare
                // jid.
                presences.put(entry.getJid().toString(), roster.getPresence(entry.getJid()));
            }
        }
        return presences;
    }

    /**
     * Asks for the peer's last activity; the answer arrives as XmppUpdateLastActivityEvent.
     */
    public void requestLastActivity(String jid) {
        // The query runs on the thread pool, so the caller never blocks on the network.
        AsyncTaskExecutor.executeOnThreadPool(new LastActivityTask(jid));
    }

    /**
     * Ends a composing state sent to the jid.
     */
    public void clearComposing(String jid) {
        // A null or empty jid sends nothing.
        if (ValueChecks.hasText(jid)) {
            AsyncTaskExecutor.executeOnThreadPool(new SendChatStateTask(jid, ChatState.active));
        }
    }

    /**
     * During a call the own presence shows busy (do not disturb); afterwards available again.
     */
    public void setAvailable(final boolean inCall) {
        // The login check happens on the caller's thread. If the session drops before the task
        // runs, sendStanza throws and the failure is only logged.
        if (!isLoggedIn()) {
            return;
        }
        AsyncTaskExecutor.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The type stays available and only the mode changes, so contacts see busy
                    // instead of offline during a call.
                    Presence presence = new Presence(Presence.Type.available);
                    presence.setMode(inCall ? Presence.Mode.dnd : Presence.Mode.available);
                    sendStanza(presence);
                } catch (Exception e) {
                    Logger.logError(PresenceManager.this, "Presence update failed: %s", e.toString());
                }
            }
        });
    }
}
