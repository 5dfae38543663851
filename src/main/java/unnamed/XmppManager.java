/*
 * Drives the XMPP session lifecycle from a lazily created singleton. Its inner EventHandler
 * receives bus events and turns each result into the next background task. Login success leads to
 * service discovery, then roster loading, registration and a repeating ping. User search, roster
 * sync, MUC rejoin and message-archive sync follow one another through their result events. Guard
 * flags in the shared XmppConnectionState (user search, roster sync, discovery, ping, disconnect)
 * keep steps from starting twice or out of order, and reset() clears them along with account,
 * contact-filter and room-cache state. destroy() also removes the ping receiver and the bus
 * registration, so a later getInstance() builds a fresh manager.
 */
package unnamed;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import com.bribevik.sip.MainApplication;
import com.bribevik.sip.event.PlayAudio;
import com.bribevik.sip.event.QueryDatabaseMessageOverview;
import com.bribevik.sip.service.SyncContactService;
import com.bribevik.utils.events.RegistrationEvent;
import com.bribevik.utils.events.ServiceEvent;
import com.bribevik.xmpp.events.XmppDeleteRosterEntriesEvent;
import com.bribevik.xmpp.events.XmppResultFileUploadEvent;
import com.bribevik.xmpp.events.XmppResultJidSaveEvent;
import com.bribevik.xmpp.events.XmppResultJoinMucEvent;
import com.bribevik.xmpp.events.XmppResultMessageArchiveSyncEvent;
import com.bribevik.xmpp.events.XmppResultMessageSaveEvent;
import com.bribevik.xmpp.events.XmppResultMucRejoinEvent;
import com.bribevik.xmpp.events.XmppResultResendMessagesEvent;
import com.bribevik.xmpp.events.XmppResultRosterSyncEvent;
import com.bribevik.xmpp.events.XmppResultUserSearchEvent;
import com.bribevik.xmpp.events.XmppStartMucVCardQueryEvent;
import com.bribevik.xmpp.events.XmppStartRosterSyncEvent;
import com.bribevik.xmpp.events.XmppStartUserSearchEvent;
import com.bribevik.xmpp.events.XmppStatusEvent;
import com.bribevik.xmpp.service.XmppService;

import java.util.ArrayList;
import java.util.List;

import net.vtr.softphone.R;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.forward.packet.Forwarded;
import org.jivesoftware.smackx.muc.packet.GroupChatInvitation;
import org.jivesoftware.smackx.ping.PingManager;

public class XmppManager {
    /**
     * Set only by enableContactSync() and cleared by reset(). When it is true at ROSTER_LOAD_END,
     * the handler runs ContactSyncTask, or a roster sync without contacts permission, instead of
     * starting SyncContactService.
     */
    public boolean contactSyncPending = false;
    private XmppConnectionState xmppState;

    /* -----------------------------------------------------------------------------------------------------------------
     * Singleton
     * ----------------------------------------------------------------------------------------------------------------- */

    private static XmppManager instance = null;
    /**
     * Created and registered in the constructor, then unregistered and nulled by destroy(), so it
     * exists only while this instance is the live singleton.
     */
    private EventHandler eventHandler;

    /**
     * Creates the instance on first call. The constructor registers a receiver and a bus handler,
     * so after destroy() the next call registers both again for the new instance.
     */
    public static XmppManager getInstance() {
        if (instance == null) {
            Logger.logInfo(XmppManager.class, "--- NEW INSTANCE ---");
            instance = new XmppManager();
        }

        return instance;
    }

    /**
     * True from the first getInstance() of a session until destroy().
     */
    static boolean hasInstance() {
        return instance != null;
    }

    /**
     * Runs once per singleton: registers the ping broadcast receiver and the bus handler, then
     * captures the shared connection state.
     */
    private XmppManager() {
        registerPingReceiver();
        eventHandler = new EventHandler();
        eventHandler.registerBus();
        xmppState = XmppConnectionState.getInstance();
    }

    /**
     * reset() cancels the ping alarm and clears shared state first. Then the receiver and handler
     * are unregistered and the static instance is dropped, so getInstance() starts over.
     */
    public final void destroy() {
        reset();
        unregisterPingReceiver();

        eventHandler.unregisterBus();
        eventHandler = null;

        XmppManager.instance = null;
        Logger.logInfo(this, "--- DESTROYED ---");
    }

    /* -----------------------------------------------------------------------------------------------------------------
     * Xmpp Ping/Pong Handling
     * ----------------------------------------------------------------------------------------------------------------- */

    private final BroadcastReceiver pingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Each ping broadcast sends one XMPP ping when connected, then schedules the next
            // broadcast, which makes the ping a self-repeating loop. The loop stops when
            // PresenceManager is gone, when cancelPing() removes the pending broadcast, or when
            // the receiver is unregistered.
            String intentAction = intent.getAction();
            Logger.logVerbose(XmppManager.this, "XMPP BROADCAST: %s", intentAction);
            if (ValueChecks.textEquals(intentAction, XmppConstants.PING_ACTION)) {
                if (PresenceManager.getInstance() != null) {
                    final PresenceManager manager = PresenceManager.getInstance();
                    // The ping runs on the thread pool, which keeps network I/O off the receiver's
                    // main thread. The null check on connection guards the PingManager lookup.
                    if (manager.isConnected() && manager.connection != null) {
                        AsyncTaskExecutor.executeOnThreadPool(new PingTask(PingManager.getInstanceFor(manager.connection)));
                    }
                    // Rescheduled whether or not a ping was sent, so a temporary disconnect does
                    // not end the loop.
                    schedulePing();
                }
            }
        }
    };

    private void registerPingReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(XmppConstants.PING_ACTION);
        // The overload taking RECEIVER_NOT_EXPORTED exists from API 33. With it, only broadcasts
        // from this app reach the receiver, which matches the package-bound intent built by
        // schedulePing().
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            MainApplication.getInstance().registerReceiver(pingReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            MainApplication.getInstance().registerReceiver(pingReceiver, filter);
        }
    }

    private void unregisterPingReceiver() {
        // Swallows the exception Android throws for a receiver that is not registered, so an
        // unregister without a matching registration is ignored.
        try {
            MainApplication.getInstance().unregisterReceiver(pingReceiver);
        } catch (Exception ex) { /* do nothing */ }
    }

    /* -----------------------------------------------------------------------------------------------------------------
     * Event Handling
     * ----------------------------------------------------------------------------------------------------------------- */

    public final class EventHandler{
        private void registerBus(){
            EventBroadcaster.registerIfNeeded(this);
        }

        private void unregisterBus(){
            EventBroadcaster.unregisterIfNeeded(this);
        }

        public void onEventMainThread(ServiceEvent event) {
            // Only events of the XMPP and GENERAL groups are logged; all others pass silently to
            // the action switch below.
            switch(ServiceEvent.Action.groupOf(event.action)){
                case ServiceEvent.Action.Group.XMPP:
                case ServiceEvent.Action.Group.GENERAL: Logger.logInfo(this, "Received ServiceEvent: %s", event.action); break;
                default: break;
            }

            // Both a full stop and an XMPP-only stop go through disconnect(), which only
            // queues the disconnect task once per cycle.
            switch(event.action){
                case XMPP_STOP:
                case STOP: XmppManager.disconnect(); break;
                default: break;
            }
        }


        /**
         * Any request for the message overview reloads conversations off the main thread; the
         * event's contents are not read.
         */
        public void onEventMainThread(QueryDatabaseMessageOverview event) {
            AsyncTaskExecutor.executeOnThreadPool(new LoadConversationsTask());
        }

        /* -------------------------------------------------------------------------------------------------------------
         * Xmpp Routines (Main)
         * ------------------------------------------------------------------------------------------------------------- */
        /**
         * When the JidSave/UserSearch routine starts, set the 'connected' status to true
         */
        public void onEventMainThread(XmppStartUserSearchEvent event) {
            // startUserSearch() starts the search only when the roster is loaded and no search is
            // running; otherwise the request is dropped without a log.
            XmppManager.startUserSearch();
        }

        /**
         * On success the 'connected' status is set to false and a roster sync is started
         */
        public void onEventMainThread(XmppResultUserSearchEvent event){
            // On failure the userSearchRunning flag stays set, so startRosterSync() keeps refusing
            // until the JidSave result handler below clears it.
            if(event.success){
                Logger.logInfo(XmppService.class, "finishing user search, start syncRoster()");
                XmppConnectionState.getInstance().setUserSearchRunning(false);
                startRosterSync();
            }
            else {
                Logger.logInfo(XmppService.class, "finishing user search, waiting for XmppJidSave to finish before syncRoster()");
            }
        }

        public void onEventMainThread(XmppResultJidSaveEvent event) {
            // The user-search-running flag must be cleared before startRosterSync(). Otherwise startRosterSync() refuses to start.
            XmppConnectionState.getInstance().setUserSearchRunning(false);
            startRosterSync();
        }

        public void onEventMainThread(XmppStartRosterSyncEvent event){
            startRosterSync();
        }

        /**
         * The MUC rejoin starts whatever the sync result was, and its own result event starts the
         * archive sync below. Resending starts only when isRosterReady() reports true.
         */
        public void onEventMainThread(XmppResultRosterSyncEvent event) {
            Logger.logDebug(XmppService.class, "%s result: %b", XmppResultRosterSyncEvent.class.getSimpleName(), event.success);
            AsyncTaskExecutor.executeOnThreadPool(new MucRejoinTask());
            if(PresenceManager.getInstance().isRosterReady()) {
                AsyncTaskExecutor.executeOnThreadPool(new ResendMessagesTask());
            }
        }

        public void onEventMainThread(XmppResultMucRejoinEvent event) {
            AsyncTaskExecutor.executeOnThreadPool(new MessageArchiveSyncTask());
        }

        public void onEventMainThread(XmppResultMessageArchiveSyncEvent event) {
            // Turns archived forwarded stanzas into ChatMessage3 objects and dispatches them as
            // one batch. Group invitations are handled on the spot and left out of the batch.
            XmppStanzaListener stanzaListener = XmppStanzaListener.getInstance();

            List<Forwarded> forwardedMessages = event.forwardedMessages;
            if (ValueChecks.hasListItems(forwardedMessages)) {
                Logger.logInfo(stanzaListener, "Received %d messages from Message Archive", forwardedMessages.size());
                List<ChatMessage3> messages = new ArrayList<>();
                // The label lets an invitation found in the inner extension loop skip straight to
                // the next forwarded item, bypassing the delay copy and message parsing.
                forwardedLoop:
                for (Forwarded forwarded : forwardedMessages) {
                    if (forwarded != null) {
                        Stanza forwardedStanza = forwarded.getForwardedStanza();
                        // Null entries and stanzas that are not messages are dropped silently.
                        if (forwardedStanza instanceof Message) {
                            for (ExtensionElement element : forwardedStanza.getExtensions()) {
                                // Both the conference namespace and the GroupChatInvitation type
                                // must match. An extension with that namespace but another class
                                // falls through to normal parsing.
                                if (ValueChecks.textEquals(element.getNamespace(), "jabber:x:conference")) {
                                    if (element instanceof GroupChatInvitation) {
                                        XmppStanzaListener.handleGroupInvitation((Message) forwardedStanza, true);
                                        continue forwardedLoop;
                                    }
                                }
                            }

                            // parse single message
                            DelayInformation delayInformation = forwarded.getDelayInformation();
                            // The delay sits on the Forwarded wrapper, not on the inner stanza;
                            // copying it onto the stanza makes it available to fromMessage.
                            if (delayInformation != null) {
                                forwardedStanza.addExtension(delayInformation);
                            }
                            ChatMessage3 chatMessage3 = ChatMessage3.fromMessage((Message) forwardedStanza);

                            // fromMessage may return null; such results are left out of the batch.
                            if (chatMessage3 != null) {
                                messages.add(chatMessage3);
                            }
                        }
                    }
                }

                if (ValueChecks.hasListItems(messages)) {
                    XmppStanzaListener.dispatchMessages(messages);
                }
            }
            // Posted even when the archive returned nothing, so listeners see the end of the sync
            // in every case.
            EventBus.getDefault().post(new XmppStatusEvent(XmppStatusEvent.Status.MESSAGE_SYNC_END).from(stanzaListener));
        }

        public void onEventMainThread(XmppResultResendMessagesEvent event) {
            Logger.logDebug(this, "%s result: %b", event.getClass().getSimpleName(), event.success);
        }

        public void onEventMainThread(XmppDeleteRosterEntriesEvent event){
            // deleteRosterEntries() checks the same roster-loaded and no-user-search conditions as
            // startRosterSync(), and also requires a non-empty list.
            deleteRosterEntries(event.jids);
        }

        /**
         * Sends the message once its file upload has finished
         */
        public void onEventMainThread(XmppResultFileUploadEvent event) {
            // The upload result carries the message to send as slot; a success without it only
            // logs an error and sends nothing.
            if (event.success) {
                if (event.slot != null) {
                    AsyncTaskExecutor.executeOnThreadPool(new SendMessageTask(event.slot));
                } else {
                    Logger.logError(this, "Can't send message because returned message after file upload is empty");
                }
            } else {
                Logger.logError(this, "Can't send message because file upload failed");
                // On upload failure, chat updates are posted before the user sees the toast.
                EventBroadcaster.postChatUpdates(this);

                Toast toast = Toast.makeText(MainApplication.getInstance(), R.string.messaging_upload_failed, Toast.LENGTH_LONG);
                toast.show();
            }
        }

        /**
         * Start fetching VCard
         */
        public void onEventMainThread(XmppStartMucVCardQueryEvent event) {
            // Null events and blank room JIDs are ignored, so no VCard task runs without a room to
            // query.
            if (event != null && ValueChecks.hasText(event.roomJid)) {
                AsyncTaskExecutor.executeOnThreadPool(new VCardFetchTask(event.roomJid));
            }
        }

        /**
         * Start the Group Invitation Notification Task for a room that was joined and created
         */
        public void onEventMainThread(XmppResultJoinMucEvent event) {
            if (event != null) {
                // Only a room this client both joined and created triggers the notification;
                // joining an existing room does not. The subject comes from the room cache.
                if (event.joined && event.created) {
                    AsyncTaskExecutor.executeTask(new GroupInvitationNotificationTask(event.roomJid,
                            ContactRoomCache.getInstance().getSubject(event.roomJid), null));
                }
            }
        }

        /**
         * After saved messages, starts pending attachment downloads and VCard fetches
         */
        public void onEventMainThread(XmppResultMessageSaveEvent event) {
            if (event != null) {
                if (event.success) {
                    if (ValueChecks.hasListItems(event.messages)) {
                        // Each saved message is checked on its own. A DOWNLOADING attachment
                        // starts a download, and a chat message without a contact record starts a
                        // VCard fetch for its sender, so one message can start both tasks.
                        for (ChatMessage3 chatMessage : event.messages) {
                            if (chatMessage.attachment != null && chatMessage.attachment.uploadState == ChatAttachment.TransferState.DOWNLOADING) {
                                AsyncTaskExecutor.executeTask(new FileDownloadTask(chatMessage));
                            }

                            if (chatMessage.getContactRecord() == null && chatMessage.isChatMessage()) {
                                AsyncTaskExecutor.executeOnThreadPool(new VCardFetchTask2(chatMessage.getSenderJid()));
                            }
                        }
                    }
                } else {
                    // A failed save only shows a toast; no download or VCard task starts.
                    Toast toast = Toast.makeText(MainApplication.getInstance(), R.string.messaging_save_failed, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }

        public void onEventMainThread(XmppStatusEvent event) {
            Logger.logDebug(this, "Received new XmppStatusEvent: %s", event.status);
            // LOGIN_START, DISCOVER_SERVICES_START and ROSTER_LOAD_START have no work of their own
            // here and fall through as no-ops.
            switch(event.status){
                case DISCONNECT_OR_ERROR:
                    // A disconnect or error marks the account unregistered, then destroys this
                    // manager, which also unregisters this handler; a later getInstance() builds a
                    // new one.
                    EventBus.getDefault().post(new RegistrationEvent(RegistrationEvent.Status.UNREGISTERED).from(this));
                    destroy();
                    break;
                case LOGIN_START:
                    break;
                case LOGIN_SUCCESS:
                    // startServiceDiscovery() launches DiscoverServicesTask only when no local
                    // domains are known and no discovery is running; otherwise this login starts
                    // nothing further here.
                    startServiceDiscovery();
                    break;
                case DISCOVER_SERVICES_START:
                    break;
                case DISCOVER_SERVICES_END:
                    // The discovery-running flag is cleared here, after startServiceDiscovery() set it, so
                    // a later login can run discovery again.
                    XmppConnectionState.getInstance().setDiscoveryRunning(false);
                    onServiceDiscoveryEnd();
                    break;
                case ROSTER_LOAD_START:
                    break;
                case ROSTER_LOAD_END:
                    Logger.logInfo(this, "List of local XMPP domains: %s", ContactFilter2.getInstance().getLocalDomains());
                    Logger.logInfo(this, "List of external XMPP domains: %s", ContactFilter2.getInstance().getExternalDomains());
                    // A pending contact sync runs ContactSyncTask if READ_CONTACTS is granted, and
                    // falls back to a plain roster sync without the permission. With nothing
                    // pending, SYNC_CONTACTS_START is announced before SyncContactService is
                    // started.
                    if (contactSyncPending) {
                        if (ActivityHelper.hasPermission(MainApplication.getInstance(), Manifest.permission.READ_CONTACTS)) {
                            AsyncTaskExecutor.executeOnThreadPool(new ContactSyncTask());
                        } else {
                            startRosterSync();
                        }
                    } else {
                        EventBus.getDefault().post(new ServiceEvent(ServiceEvent.Action.SYNC_CONTACTS_START).from(this));
                        MainApplication.getInstance().startService(new Intent(MainApplication.getInstance(), SyncContactService.class));
                    }
                    break;
            }
        }
    }

    /* -----------------------------------------------------------------------------------------------------------------
     * Helpers
     * ----------------------------------------------------------------------------------------------------------------- */

    private static void startServiceDiscovery() {
        // Discovery starts only when the allowed-number list is empty and no discovery is in
        // flight. The discoveryRunning flag works as the in-flight guard.
        if(ContactFilter2.getInstance().getLocalDomainCount() == 0 && !XmppConnectionState.getInstance().discoveryRunning.get()) {
            // Cleared again by the DISCOVER_SERVICES_END handler or by clearState(); until one of
            // them runs, discovery cannot start again.
            XmppConnectionState.getInstance().setDiscoveryRunning(true);
            AsyncTaskExecutor.executeOnThreadPool(new DiscoverServicesTask());
        }
    }

    /**
     * Does nothing while PresenceManager is missing. Otherwise it loads the roster if it is not
     * loaded yet, marks the account registered, and starts the ping loop, each step guarded by its
     * own state check.
     */
    private void onServiceDiscoveryEnd() {
        if (PresenceManager.getInstance() != null) {
            if (!XmppConnectionState.getInstance().status.isRosterLoaded()) {
                if (PresenceManager.getInstance().isConnected()) {
                    try {
                        Logger.logDebug(PresenceManager.getInstance(), "Loading Roster");
                        // The roster listener is attached before reload(). Any failure is printed,
                        // and the registration and ping steps below still run.
                        PresenceManager.getInstance().roster.addRosterListener(XmppRosterListener.getInstance());
                        PresenceManager.getInstance().roster.reload();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            // REGISTERED is posted only on the change from unregistered, so repeated discovery
            // ends do not post it again; clearState() resets the flag to false.
            if (!AccountManager2.getInstance().getIsRegistered()) {
                notifyRegistered();
            }

            // The pingStarted flag makes sure the ping loop starts only once per session, even if
            // login succeeds more than once.
            if (!XmppConnectionState.getInstance().pingStarted.get()) {
                XmppConnectionState.getInstance().pingStarted.set(true);
                schedulePing();
            }
        }
    }

    private void notifyRegistered() {
        // The flag is set before the event is posted, so it is already true when REGISTERED goes
        // out.
        AccountManager2.getInstance().setRegistered(true);
        EventBus.getDefault().post(new RegistrationEvent(RegistrationEvent.Status.REGISTERED).from(this));
    }


    /* -----------------------------------------------------------------------------------------------------------------
     * Internal Routines & Helpers
     * ----------------------------------------------------------------------------------------------------------------- */

    private static void clearState(){
        // Resets everything a session builds up: registration, domain filter, room cache and every
        // guard flag of the shared state. The state object is then unregistered from the bus and
        // the static instance field is nulled, so existing references to it hold the cleared
        // values.
        AccountManager2.getInstance().setRegistered(false);
        ContactFilter2.getInstance().reset();
        ContactRoomCache.getInstance().clear();

        final XmppConnectionState s = XmppConnectionState.getInstance();
        s.status = XmppStatusEvent.Status.DISCONNECT_OR_ERROR;
        s.userSearchRunning.set(false);
        s.contactSyncRunning.set(false);
        s.rosterSyncRunning.set(false);
        s.pingStarted.set(false);
        s.discoveryRunning.set(false);
        s.disconnectScheduled.set(false);
        EventBroadcaster.unregisterIfNeeded(s);
        XmppConnectionState.instance = null;
        Logger.logInfo(s, "--- CLEARED ---");
    }

    private static void schedulePing(){
        try {
            // Schedules one PING_ACTION broadcast after the configured interval in seconds,
            // converted to milliseconds; an interval of 30 gives 30000. Failures are swallowed, so
            // no next ping is scheduled and nothing is logged.
            Intent intent = new Intent(XmppConstants.PING_ACTION).setPackage(MainApplication.getInstance().getPackageName());
            PendingIntent pendingIntent = PendingIntent.getBroadcast(MainApplication.getInstance(), 12648762, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            DelayedBroadcast.sendDelayed(MainApplication.getInstance(), pendingIntent, AppConfig.getInstance().getIntById(R.string.xmpp_ping_interval) * 1000);
        } catch(Exception ex){}
    }

    private static void cancelPing(){
        try {
            // Builds the same package-bound intent and request code as schedulePing(), so the
            // PendingIntent matches the scheduled one and can be cancelled. Exceptions are
            // ignored.
            Intent intent = new Intent(XmppConstants.PING_ACTION).setPackage(MainApplication.getInstance().getPackageName());
            PendingIntent pendingIntent = PendingIntent.getBroadcast(MainApplication.getInstance(), 12648762,
                    intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            DelayedBroadcast.cancelDelayed(MainApplication.getInstance(), pendingIntent);
        } catch(Exception ex){}
    }

    /* -----------------------------------------------------------------------------------------------------------------
     * Xmpp Routines (Main)
     * ----------------------------------------------------------------------------------------------------------------- */
    /**
     * Starts a roster sync when the roster is loaded and no user search is running
     */
    private void startRosterSync() {
        // Both conditions are required. A running user search or an unloaded roster only logs, and
        // the request is not kept for later. rosterSyncRunning is set before the task launches.
        if(!XmppConnectionState.getInstance().userSearchRunning.get() && XmppConnectionState.getInstance().status.isRosterLoaded()) {
            XmppConnectionState.getInstance().setRosterSyncRunning(true);
            AsyncTaskExecutor.executeOnThreadPool(new RosterSyncTask());
        } else {
            Logger.logError(this, "Can't start XmppRosterSync. Roster loaded: %b, UserSearch ongoing: %b",
                    XmppConnectionState.getInstance().status.isRosterLoaded(), XmppConnectionState.getInstance().userSearchRunning.get());
        }
    }

    private void deleteRosterEntries(List<String> jids) {
        if(!XmppConnectionState.getInstance().userSearchRunning.get() && XmppConnectionState.getInstance().status.isRosterLoaded()) {
            if(ValueChecks.hasListItems(jids)) {
                AsyncTaskExecutor.executeOnThreadPool(new ContactSyncTask2(jids));
            } else {
                Logger.logError(this, "Can't start XmppRosterEntriesDelete because list of Roster entries to delete is empty");
            }
        } else {
            Logger.logError(this, "Can't start XmppRosterEntriesDelete. Roster loaded: %b, UserSearch ongoing: %b",
                    XmppConnectionState.getInstance().status.isRosterLoaded(), XmppConnectionState.getInstance().userSearchRunning.get());
        }
    }

    /**
     * Starts the user search once the roster is loaded; the userSearchRunning flag guards against starting it twice
     */
    private static void startUserSearch() {
        // Setting userSearchRunning before starting the task keeps a second start event from launching
        // another search.
        if(XmppConnectionState.getInstance().status.isRosterLoaded() && !XmppConnectionState.getInstance().userSearchRunning.get()) {
            XmppConnectionState.getInstance().setUserSearchRunning(true);
            AsyncTaskExecutor.executeOnThreadPool(new UserSearchTask());
        }
    }

    /**
     * Runs the disconnect task unless one is already scheduled
     */
    public static void disconnect(){
        // disconnectScheduled stays true until clearState() resets it, so further STOP events in
        // the same session do nothing.
        if(!XmppConnectionState.getInstance().disconnectScheduled.get()){
            XmppConnectionState.getInstance().disconnectScheduled.set(true);
            AsyncTaskExecutor.executeOnThreadPool(new DisconnectTask());
        }
    }

    public final void sendMessage(ChatMessage3 chatMessage3, int action) {
        // Messages without an attachment, or whose attachment is a location or vCard, are sent
        // directly. Any other attachment is uploaded first, and the message is then sent from the
        // upload-result handler. The action value goes only to the upload task.
        if(chatMessage3.attachment == null || (chatMessage3.attachment.hasLocation() || chatMessage3.attachment.isVcard())) {
            AsyncTaskExecutor.executeOnThreadPool(new SendMessageTask(chatMessage3));
        }
        else {
            AsyncTaskExecutor.executeOnThreadPool(new FileUploadTask(chatMessage3, action));
        }

        // The sound event is posted as soon as the task is queued, before the send or upload
        // finishes.
        EventBus.getDefault().post(new PlayAudio(PlayAudio.AudioType.FIRST).from(this));
    }

    /* -----------------------------------------------------------------------------------------------------------------
     * Mgmt
     * ----------------------------------------------------------------------------------------------------------------- */

    public final void reset() {
        // The pending-sync flag and ping alarm are cleared first, then clearState() wipes the
        // shared state. Only after the static instance is nulled is xmppState re-read from
        // XmppConnectionState.getInstance().
        contactSyncPending = false;
        cancelPing();
        clearState();
        Logger.logInfo(this, "--- CLEARED ---");
        xmppState = XmppConnectionState.getInstance();
    }

    private void enableContactSync() {
        contactSyncPending = true;
    }

    public final void registerXmpp() {
        // Missing credentials or no PresenceManager only log. A connection that is not both
        // connected and authenticated starts LoginTask, unless the status already reads
        // LOGIN_START. A connected, authenticated session skips login and goes straight to service
        // discovery.
        if (hasCredentials()) {
            if (PresenceManager.getInstance() != null) {
                if (!PresenceManager.getInstance().isConnected() || !PresenceManager.getInstance().isAuthenticated()) {
                    if (XmppConnectionState.getInstance().status != XmppStatusEvent.Status.LOGIN_START) {
                        // LOGIN_START is posted before LoginTask is queued; the status check above
                        // treats LOGIN_START as a login already in progress and refuses a second
                        // one.
                        EventBus.getDefault().post(new XmppStatusEvent(XmppStatusEvent.Status.LOGIN_START).from(this));
                        Logger.logInfo(this, "Starting XmppConnectionLogin");
                        AsyncTaskExecutor.executeOnThreadPool(new LoginTask());
                    } else {
                        Logger.logInfo(this, "Not doing anything as XmppConnectionLogin is currently running");
                    }
                } else {
                    Logger.logInfo(this, "Setting Xmpp as Registered");
                    startServiceDiscovery();
                }
            } else {
                Logger.logError(this, "XmppConnection is null during initial xmppRegister()");
            }
        } else {
            Logger.logError(this, "Can't start Xmpp register because of missing credentials!");
        }
    }

    /**
     * Resets the state and reconnects, unless a login is already running
     */
    private void restartXmpp() {
        if (hasCredentials()) {
            // Unlike registerXmpp(), this reconnects even when the connection is up. LOGIN_START
            // is posted before reset() clears the state, and then ReconnectTask runs. A missing
            // PresenceManager or a LOGIN_START status makes it do nothing, without a log.
            if(PresenceManager.getInstance() != null && XmppConnectionState.getInstance().status != XmppStatusEvent.Status.LOGIN_START){
                EventBus.getDefault().post(new XmppStatusEvent(XmppStatusEvent.Status.LOGIN_START).from(this));
                reset();
                AsyncTaskExecutor.executeOnThreadPool(new ReconnectTask());
            }
        } else {
            Logger.logError(this, "Can't restart Xmpp register because of missing credentials!");
        }
    }

    public final boolean hasCredentials() {
        // Checks server, username and password in that order and returns false at the first empty
        // one, logging only that one. For example, a missing server is reported even if the
        // password is also empty.
        if (ValueChecks.isEmptyText(AppConfig.getInstance().getStringById(R.string.xmpp_server))) {
            Logger.logError(this, "No XMPP server address found");
            return false;
        }
        if (ValueChecks.isEmptyText(AppConfig.getInstance().getStringById(R.string.xmpp_username))) {
            Logger.logError(this, "No XMPP username found");
            return false;
        }
        if (ValueChecks.isEmptyText(AppConfig.getInstance().getStringById(R.string.xmpp_password))) {
            Logger.logError(this, "No XMPP password found");
            return false;
        }
        return true;
    }
}
