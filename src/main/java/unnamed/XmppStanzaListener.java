/*
 * Receives every stanza from the XMPP connection and turns it into background tasks and event-bus
 * events. processStanza reposts each stanza to the main looper, so routing runs there in arrival
 * order. Presences with MUC user data go to MucPresenceTask. Messages are checked in turn for
 * invitations, room data, receipts, receipt requests and chat states, and are then saved and
 * possibly notified according to their type. Delayed groupchat messages and roster packets are
 * debounced through Handler messages delayed by 100 ms, so a burst is processed once.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.bribevik.sip.event.PlayAudio;
import com.bribevik.xmpp.events.XmppStatusEvent;
import com.bribevik.xmpp.events.XmppUpdateChatStateEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.carbons.packet.CarbonExtension;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.forward.packet.Forwarded;
import org.jivesoftware.smackx.muc.packet.GroupChatInvitation;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.search.UserSearch;
import org.jxmpp.jid.impl.JidCreate;

/**
 * Handles all XMPP message's/presence's
 *
 */
public class XmppStanzaListener implements StanzaListener {

    /**
     * Shared instance, created on the first getInstance call. reset sets it back to null, so the
     * next call builds a fresh listener with new handlers.
     */
    public static XmppStanzaListener instance = null;
    /**
     * Delayed groupchat messages held until PendingFlushHandler saves them as one batch; the list
     * is cleared after each flush.
     */
    public final List<Message> pendingGroupMessages = new ArrayList<>();
    public Handler mainHandler;
    public Handler rosterHandler;
    public Handler groupHandler;
    //--constructor-------------------------------------------------------------

    private XmppStanzaListener() {
        mainHandler = new Handler(Looper.getMainLooper());
        // These handlers use Handler's no-argument constructor, so they bind to the looper of the
        // thread that first calls getInstance, and that thread must have a Looper.
        rosterHandler = new RosterLoadHandler();
        groupHandler = new PendingFlushHandler(this);
    }


    //--instanceMethods---------------------------------------------------------

    public static XmppStanzaListener getInstance() {
        if (instance == null) {
            instance = new XmppStanzaListener();
        }
        return instance;
    }

    /**
     * Drops the handlers and the queued group messages and clears the singleton, so the next
     * getInstance call starts over.
     */
    private void reset() {
        mainHandler = null;
        rosterHandler = null;
        groupHandler = null;
        pendingGroupMessages.clear();
        instance = null;
        Logger.logInfo(this, "--- CLEARED ---");
    }


    private void post(Runnable r) {
        mainHandler.post(r);
    }

    //--main---------------------------------------------------------

    @Override
    public void processStanza(Stanza packet) {
        // Handled on the main looper rather than inline, so all routing and the shared pending
        // list are driven from one queue in FIFO order.
        mainHandler.post(() -> handleStanza(packet));
    }

    private void handleStanza(Stanza packet) {
        try {
            if (packet == null) {
                return;
            }
            // UserSearch stanzas are routed as usual but skip the verbose log line.
            if (!(packet instanceof UserSearch))
                Logger.logVerbose(XmppStanzaListener.class, "%s stanza with id %s received from %s", packet.getClass().getSimpleName(), packet.getStanzaId(), packet.getFrom());

            List<ExtensionElement> extensions = packet.getExtensions();

            if (packet instanceof Presence) {
                // The loop does not break, so a presence is sent to MucPresenceTask once for each
                // muc#user extension it carries.
                for (final ExtensionElement element : extensions) {
                    if (ValueChecks.textEquals(element.getNamespace(), "http://jabber.org/protocol/muc#user")) {
                        final Presence presence = (Presence) packet;
                        if (ValueChecks.hasText(presence.getFrom()) && presence.getType() != null) {
                            Logger.logVerbose(this, "incomingGroupChatPresence: %s", presence.getType());
                            AsyncTaskExecutor.executeOnThreadPool(new MucPresenceTask(presence));
                        }
                    }
                }
            } else if (packet instanceof Message) {

                final Message message = (Message) packet;
                // A delay element marks a replayed message. It suppresses notifications and sends
                // groupchat messages down the batch path.
                boolean isDelayedMessage = message.getExtension("urn:xmpp:delay") instanceof DelayInformation;
                // An invitation ends processing here, so receipts, chat states and saving are all
                // skipped for it.
                if (message.getExtension("jabber:x:conference") instanceof GroupChatInvitation) {
                    //INVITATION
                    handleGroupInvitation(message, isDelayedMessage);
                    return;
                } else if (message.getExtension("http://jabber.org/protocol/muc#user") instanceof MUCUser &&
                        ValueChecks.hasText(message.getFrom())) {
                    // Processing continues after this task starts, so the same message can still
                    // be saved by the type switch below.
                    AsyncTaskExecutor.executeOnThreadPool(new RoomRenameTask(message));
                }

                //RECEIPTS
                if (message.getExtension("urn:xmpp:receipts") instanceof DeliveryReceipt) {
                    // The receipts namespace holds either a receipt or a request. These are
                    // distinct classes, so at most one of the two branches matches. A receipt with
                    // an empty id is ignored.
                    final DeliveryReceipt deliveryReceipt = (DeliveryReceipt) message.getExtension("urn:xmpp:receipts");
                    if (deliveryReceipt != null && ValueChecks.hasText(deliveryReceipt.getId())) {
                        AsyncTaskExecutor.executeOnThreadPool(new UpdateChatTask(deliveryReceipt.getId()));
                    }
                }
                //REQUESTS
                if (message.getExtension("urn:xmpp:receipts") instanceof DeliveryReceiptRequest) {
                    // Answers a request with a receipt that carries this message's stanza id, sent
                    // back to the sender.
                    AsyncTaskExecutor.executeOnThreadPool(new SendReceiptTask(StringUtils.maybeToString(message.getFrom()), message.getStanzaId()));
                }
                if (message.getExtension("http://jabber.org/protocol/chatstates") instanceof ChatStateExtension) {
                    // Chat states become events but do not stop processing, so a message carrying
                    // only a state still reaches the switch below.
                    handleChatState(message, (ChatStateExtension) message.getExtension("http://jabber.org/protocol/chatstates"));
                }

                // Headline, normal and chat share the one-to-one path. Every other type is dropped
                // after the checks above.
                switch (message.getType()) {
                    case headline:
                    case normal:
                    case chat:
                        handleChatMessage(message, isDelayedMessage);
                        break;
                    case groupchat:
                        // handle groupchat messages
                        if (isDelayedMessage) {
                            pendingGroupMessages.add(message);// delayed groupchat messages are collected and flushed together
                            // Debounce: each delayed message cancels the pending flush and
                            // schedules it again 100 ms later. For example, backlog messages
                            // arriving at 0, 40 and 80 ms produce a single flush at about 180 ms
                            // that saves all three.
                            groupHandler.removeMessages(0);
                            groupHandler.sendEmptyMessageDelayed(0, 100);
                        } else {
                            handleChatMessage(message, false);
                        }
                        break;
                    default:
                        break;
                }
            } else if (packet instanceof RosterPacket) {
                // Roster packets are debounced the same way, so a burst of them leads to one
                // RosterLoadHandler run 100 ms after the last packet.
                rosterHandler.removeMessages(0);
                rosterHandler.sendEmptyMessageDelayed(0, 100);
            }
        } catch (Exception ex) {
            Logger.logError(XmppStanzaListener.class, "Exception in XmppStanzaListener.processPacket!", ex);
        }
    }

    /**
     * Flushes the delayed groupchat batch. It holds the listener only through a WeakReference, so
     * queued flush messages do not keep the listener reachable.
     */
    static final class PendingFlushHandler extends Handler {
        final WeakReference<XmppStanzaListener> owner;

        PendingFlushHandler(XmppStanzaListener owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public final void handleMessage(@NonNull android.os.Message msg) {
            XmppStanzaListener owner = this.owner.get();
            // The batch is converted and saved as one SaveMessagesTask and then cleared. Messages
            // that go through this path never raise notifications or sounds.
            if (ValueChecks.hasListItems(owner.pendingGroupMessages)) {
                handleMessages(owner.pendingGroupMessages);
                owner.pendingGroupMessages.clear();
            }

        }
    }

    /**
     * Posts ROSTER_LOAD_END when the debounce timer fires, but only while the connection status
     * still reports the roster as not loaded.
     */
    static final class RosterLoadHandler extends Handler {
        @Override
        public final void handleMessage(@NonNull android.os.Message msg) {
            if (!XmppConnectionState.getInstance().status.isRosterLoaded()) {
                EventBus.getInstance().post(new XmppStatusEvent(XmppStatusEvent.Status.ROSTER_LOAD_END).from(XmppStanzaListener.class));
            }
        }
    }

    /**
     * Publishes only active and composing, comparing the extension's element name with the enum
     * names. Other states are ignored, as are messages without a sender.
     */
    private void handleChatState(final Message message, final ChatStateExtension extension) {
        final String from = StringUtils.maybeToString(message.getFrom());
        if (ValueChecks.hasText(from) && extension != null) {
            if (ValueChecks.textEquals(ChatState.active.name(), extension.getElementName())) {
                EventBus.getInstance().post(new XmppUpdateChatStateEvent(ChatState.active, from).from(this));
            }
            if (ValueChecks.textEquals(ChatState.composing.name(), extension.getElementName())) {
                EventBus.getInstance().post(new XmppUpdateChatStateEvent(ChatState.composing, from).from(this));
            }
        }
    }

    /**
     * Starts JoinRoomTask with the message sender and a flag that is the inverse of
     * isDelayedMessage. The flag is false for delayed invitations and for those found in the
     * archive, which always passes true.
     */
    public static void handleGroupInvitation(final Message message, final boolean isDelayedMessage) {
        final String from = StringUtils.maybeToString(message.getFrom());
        final GroupChatInvitation extension = (GroupChatInvitation) message.getExtension("jabber:x:conference");
        if (ValueChecks.hasText(from) && extension != null) {
            AsyncTaskExecutor.executeOnThreadPool(new JoinRoomTask(from, !isDelayedMessage));
        }
    }

    private void handlePresence(Presence presence) {
        if (ValueChecks.hasText(presence.getFrom()) && presence.getType() != null) {
            Logger.logVerbose(this, "incomingGroupChatPresence: %s", presence.getType());
            AsyncTaskExecutor.executeOnThreadPool(new MucPresenceTask(presence));
        }
    }

    /**
     * Picks a notification task or a sound for outgoing messages that are not carbons, service
     * messages or delayed. A closed chat queues a one-to-one or group notification task; an open
     * chat plays the SECOND audio type when sound is enabled.
     */
    private void notifyMessage(ChatMessage3 message, boolean isDelayedMessage, boolean isCarbon) {
        boolean serviceMessage = ChatUtils.isServiceBody(message.getChatJid());
        boolean chatOpen = false;
        if (message != null) {
            if (message instanceof ChatMessage2) {
                chatOpen = AccountManager2.getInstance().isActiveChat(AccountManager2.NotificationType.GROUP_CHAT, ((ChatMessage2) message).roomJid);
            } else if (message instanceof ChatMessage) {
                chatOpen = AccountManager2.getInstance().isActiveChat(AccountManager2.NotificationType.CHAT, ((ChatMessage) message).peerJid);
            }
        }

        if (message.isOutgoing()
                && !isCarbon
                && !serviceMessage
                && !isDelayedMessage
        ) {
            if (!chatOpen) {
                if (message.isChatMessage()) {
                    AsyncTaskExecutor.executeTask(new MessageNotificationTask2(message));
                } else if (message.isGroupMessage()) {
                    AsyncTaskExecutor.executeTask(new MessageNotificationTask(message));
                }
            } else if (AppConfig.getInstance().isEnableNotificationSound()) {
                EventBus.getInstance().post(new PlayAudio(PlayAudio.AudioType.SECOND).from(this));
            }
        }
    }

    private void handleChatMessage(final Message message, final boolean isDelayedMessage) {
        // Carbons are unwrapped first, so a copy of a message from another session of our account
        // is parsed as the inner message and flagged as a carbon.
        Message carbonMessage = extractCarbon(message);
        boolean isCarbon = carbonMessage != null;
        ChatMessage3 msg = ChatMessage3.fromMessage(carbonMessage != null ? carbonMessage : message);

        // Saved only when the parsed message reports isSent or the message arrived delayed.
        // Messages that fail to parse are dropped.
        if ((msg != null) && (msg.isSent() || isDelayedMessage)) {

            //dispatch save task to thread pool
            AsyncTaskExecutor.executeOnThreadPool(new SaveMessagesTask(msg));

            boolean serviceMessage = ChatUtils.isServiceBody(msg.body);
            boolean chatOpen = isChatOpen(msg);
            // Notifies only for live incoming messages that are not service bodies or carbons. For
            // example, a delayed incoming chat message is saved but raises neither a notification
            // nor a sound.
            if (msg.isIncoming()
                    && !isDelayedMessage
                    && !serviceMessage
                    && !isCarbon) {
                // With the chat closed, a notification task is queued: MessageNotificationTask2
                // for one-to-one chats and MessageNotificationTask for groups. With the chat open
                // there is only a sound, and only if sound is enabled.
                if (!chatOpen) {
                    if (msg.isChatMessage()) {
                        AsyncTaskExecutor.executeTask(new MessageNotificationTask2(msg));
                    } else if (msg.isGroupMessage()) {
                        AsyncTaskExecutor.executeTask(new MessageNotificationTask(msg));
                    }
                } else if (AppConfig.getInstance().isEnableNotificationSound()) {
                    EventBus.getInstance().post(new PlayAudio(PlayAudio.AudioType.SECOND).from(this));
                }
            }
        }
    }

    /**
     * Converts raw stanzas to ChatMessage3, skipping any that fail to parse, and saves the rest in
     * one batch. A list with nothing parseable saves nothing.
     */
    private static void handleMessages(List<Message> messages) {
        if (ValueChecks.isEmptyList(messages))
            return;
        List<ChatMessage3> result = new ArrayList<>();
        for (final Message message : messages) {
            ChatMessage3 msg = ChatMessage3.fromMessage(message);
            if (msg != null) {
                result.add(msg);
            }
        }
        if (ValueChecks.hasListItems(result)) {
            dispatchMessages(result);
        }
    }

    /**
     * Save message archive result and emit events
     */
    private void handleArchive(List<Forwarded> messages) {
        // Invitations found in the archive are joined as delayed. Other forwarded messages get the
        // archive's delay information added to the inner stanza before parsing, and then all of
        // them are saved in one batch.
        if (ValueChecks.hasListItems(messages)) {
            Logger.logInfo(this, "Received %d messages from Message Archive", messages.size());
            List<ChatMessage3> temporaryList = new ArrayList<>();
            for (final Forwarded forwarded : messages) {
                if (forwarded != null) {
                    final Stanza packet = forwarded.getForwardedStanza();
                    if (packet instanceof Message) {
                        boolean isGroupInvite = false;
                        final List<ExtensionElement> extensions = packet.getExtensions();
                        for (final ExtensionElement element : extensions) {
                            if (ValueChecks.textEquals(element.getNamespace(), "jabber:x:conference")
                                    && element instanceof GroupChatInvitation) {
                                isGroupInvite = true;
                                handleGroupInvitation((Message) packet, true);
                                break;
                            }
                        }
                        if (!isGroupInvite) {
                            final DelayInformation delayInformation = forwarded.getDelayInformation();
                            if (delayInformation != null) {
                                packet.addExtension(delayInformation);
                            }
                            final ChatMessage3 msg = ChatMessage3.fromMessage((Message) packet);
                            if (msg != null) {
                                temporaryList.add(msg);
                            }
                        }
                    }
                }
            }
            if (ValueChecks.hasListItems(temporaryList)) {
                dispatchMessages(temporaryList);
            }
        }
        // Posted even when the archive list is null or empty, so sync listeners still get the end
        // signal.
        EventBus.getInstance().post(new XmppStatusEvent(XmppStatusEvent.Status.MESSAGE_SYNC_END).from(this));
    }

    private static void handleMessage2(final Message message) {
        if (ValueChecks.hasText(message.getFrom())) {
            AsyncTaskExecutor.executeOnThreadPool(new RoomRenameTask(message));
        }
    }

    private static void handleReceipt(final DeliveryReceipt deliveryReceipt) {
        if (deliveryReceipt != null && ValueChecks.hasText(deliveryReceipt.getId())) {
            AsyncTaskExecutor.executeOnThreadPool(new UpdateChatTask(deliveryReceipt.getId()));
        }
    }

    /**
     * Returns the inner message of a carbon copy, or null if there is none. A carbons:2 wrapper is
     * accepted only from our own bare JID and only if it forwards a Message. Without such a
     * wrapper, the message's string form is searched for the carbons namespace, and on a match the
     * message itself is returned.
     */
    private static Message extractCarbon(Message message) {
        if (message == null) return null;
        Message carbonMessage = null;
        if (message.getExtension("urn:xmpp:carbons:2") != null && message.getExtension("urn:xmpp:carbons:2") instanceof CarbonExtension) {
            final CarbonExtension carbonExtension = (CarbonExtension) message.getExtension("urn:xmpp:carbons:2");
            if (carbonExtension != null) {
                if (!isFromOwnAccount(message))
                    return null;
                if (carbonExtension.getForwarded() == null)
                    return null;
                final Forwarded forwarded = carbonExtension.getForwarded();
                final Stanza forwardedStanza = forwarded.getForwardedStanza();

                if (!(forwardedStanza instanceof Message)) {
                    return null;
                }
                carbonMessage = (Message) forwardedStanza;
            }
        } else if (message.toString().contains("urn:xmpp:carbons")) {
            carbonMessage = message;
        }
        return carbonMessage;
    }

    /**
     * Compares bare JIDs, so a sender that differs from our JID only in the resource part still
     * matches. A missing sender counts as our own account; a missing own JID or a JID that cannot
     * be parsed counts as not ours.
     */
    private static boolean isFromOwnAccount(final Message message) {
        final String from = StringUtils.maybeToString(message.getFrom());
        if (from == null) return true;
        final String ownJid = AppConfig.getInstance().getXmppJid();
        if (!ValueChecks.hasText(ownJid)) return false;
        try {
            return JidCreate.from(from).asBareJid().equals(JidCreate.from(ownJid).asBareJid());
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isChatOpen(final ChatMessage3 message) {
        if (message == null) return false;
        // Group messages are checked by room JID and one-to-one messages by peer JID. Any other
        // ChatMessage3 subtype counts as a closed chat.
        if (message instanceof ChatMessage2) {
            return AccountManager2.getInstance()
                    .isActiveChat(AccountManager2.NotificationType.GROUP_CHAT, ((ChatMessage2) message).roomJid);
        } else if (message instanceof ChatMessage) {
            return AccountManager2.getInstance()
                    .isActiveChat(AccountManager2.NotificationType.CHAT, ((ChatMessage) message).peerJid);
        }
        return false;
    }

    private static void sendReceiptRequest(final Message message) {
        AsyncTaskExecutor.executeOnThreadPool(new SendReceiptTask(StringUtils.maybeToString(message.getFrom()), message.getStanzaId()));
    }

    private static void dispatchMessage(final ChatMessage3 m) {
        AsyncTaskExecutor.executeOnThreadPool(new SaveMessagesTask(m));
    }

    /**
     * Wraps the whole list in a single SaveMessagesTask on the thread pool. The batch flush and
     * the archive path both save this way.
     */
    public static void dispatchMessages(final List<ChatMessage3> objects) {
        AsyncTaskExecutor.executeOnThreadPool(new SaveMessagesTask(objects));
    }


}
