/*
 * Resends each stored message that is still pending, on a background thread, and reports through
 * an XmppResultResendMessagesEvent whether a resend pass completed. sendUnacknowledgedMessages
 * checks the pending count, loads pending one-to-one and group messages, and rebuilds an XMPP
 * stanza for each under its stored message id. Before each send it registers a stream-management
 * acknowledgement listener that marks the database row ACKNOWLEDGED and rejoins the group room if
 * needed. After each send the stored timestamp is refreshed and, for media attachments, the upload
 * state is set to finished.
 */
package unnamed;

import android.content.Context;

import com.bribevik.sip.MainApplication;
import com.bribevik.xmpp.events.XmppResultResendMessagesEvent;

import java.util.ArrayList;
import java.util.List;

import net.vtr.softphone.R;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

public final class ResendMessagesTask extends EventAsyncTask {

    /**
     * Per-message flag, reset at the top of each loop pass and set only for image, audio or video
     * attachments; it decides whether the attachment row is updated after sending.
     */
    private boolean hasAttachment;

    @Override
    protected Object doInBackground(Object[] objects) {
        return sendUnacknowledgedMessages();
    }

    @Override
    public void onPostExecute(Object result) {
        // True only when at least one message was loaded and the whole loop ran without an
        // exception.
        Boolean b = (Boolean) result;
        super.onPostExecute(b);
        EventBus.getInstance().post(new XmppResultResendMessagesEvent(b).from(this));
    }

    public ResendMessagesTask() {
        hasAttachment = false;
    }

    private Boolean sendUnacknowledgedMessages() {
        try {
            final Context context = MainApplication.getInstance();
            if (context == null) {
                Logger.logError(this, "Cancel because Context is null!");
                return false;
            }

            final int msgCount = MessageManager.countPendingMessages(context);
            Logger.logVerbose(this, "Count unacknowledged messages: %d", msgCount);
            // Zero or a negative count ends the task with false before any messages are loaded.
            if (msgCount <= 0) {
                return false;
            }

            // One-to-one messages are added first, then group messages, and they are resent in
            // that order.
            final List<ChatMessage3> messages = new ArrayList<>();
            if (context != null) {
                messages.addAll(MessageStore.getPendingMessages(context));
                messages.addAll(GroupMessageStore.getPendingMessages(context));
            }

            if (ValueChecks.isEmptyList(messages)) {
                return false;
            }
            Logger.logVerbose(this, "Count unacknowledged messages fetched from database: %d", messages.size());

            for (ChatMessage3 msg : messages) {
                hasAttachment = false;
                // A ChatMessage2 is a group message, sent as groupchat to its room JID from its
                // own full JID; any other message is cast to ChatMessage and sent as chat to its
                // peer JID from the account JID.
                final boolean isGroupMessage = msg instanceof ChatMessage2;
                final String toJid = isGroupMessage
                        ? ((ChatMessage2) msg).roomJid
                        : ((ChatMessage) msg).peerJid;
                final String fromJid = isGroupMessage
                        ? ((ChatMessage2) msg).fullJid
                        : AppConfig.getInstance().getXmppJid();
                final Message stanza = new Message();

                stanza.setTo(JidCreate.from(toJid));
                stanza.setFrom(JidCreate.from(fromJid));
                stanza.setType(isGroupMessage
                        ? Message.Type.groupchat
                        : Message.Type.chat);

                // Both kinds request a delivery receipt and carry the active chat state.
                stanza.addExtension(new DeliveryReceiptRequest());
                stanza.addExtension(new ChatStateExtension(ChatState.active));

                // Reusing the stored id keys the acknowledgement listener and the database updates
                // to the same row that was created when the message was first sent.
                stanza.setStanzaId(msg.messageId);

                // With an attachment, the body becomes the text, a space and the attachment URL,
                // e.g. text "hi" with URL "u" gives "hi u"; with no text only the URL is sent. A
                // MIME type that matches none of the cases below adds no extension and, without
                // text, sets no body.
                if (msg.attachment != null
                        && ValueChecks.hasText(msg.attachment.mimeType)) {
                    final OutOfBandData oob = new OutOfBandData();
                    final StringBuilder oobBuffer = new StringBuilder();
                    oob.mimeType = msg.attachment.mimeType;
                    oob.fileShare = "true";
                    if (ValueChecks.hasText(msg.body)) {
                        oob.description = msg.body;
                        oobBuffer.append(msg.body);
                    }
                    if (ValueChecks.textEquals(msg.attachment.mimeType,
                            "text/geolocation")) {
                        // A location is sent only when its GeoJSON is non-empty; the URL is a map
                        // query of latitude and longitude, e.g. 1.5 and 2.5 give q=1.5,2.5.
                        if (ValueChecks.hasText(msg.attachment.toGeoJson())) {
                            oob.location = msg.attachment.toGeoJson();
                            oob.url = "https://maps.google.com?q="
                                    + msg.attachment.latitude
                                    + ","
                                    + msg.attachment.longitude;
                            stanza.addExtension(oob);
                        }
                    } else if (msg.attachment.mimeType.contains("image")
                            || msg.attachment.mimeType.contains("audio")
                            || msg.attachment.mimeType.contains("video")) {
                        // Reached by a substring match on the MIME type, so "image/png" or
                        // "audio/ogg" both land here; the already uploaded URL is sent.
                        oob.url = msg.attachment.url;
                        stanza.addExtension(oob);
                        hasAttachment = true;
                    }
                    if (ValueChecks.hasText(oob.url)) {
                        if (ValueChecks.hasText(oobBuffer)) {
                            oobBuffer.append(" ");
                        }
                        oobBuffer.append(oob.url);
                    }
                    if (ValueChecks.hasText(oobBuffer)) {
                        stanza.setBody(oobBuffer.toString());
                    }
                } else {
                    // No attachment, or one without a MIME type, sends only the stored body.
                    stanza.setBody(msg.body);
                }

                // The listener is registered only while connected; a failure here is printed and
                // the message is still sent.
                try {
                    if (PresenceManager.getInstance().isConnected()) {
                        PresenceManager.getInstance().connection.addStanzaIdAcknowledgedListener(
                                stanza.getStanzaId(),
                                s -> onStanzaAcknowledged(context, stanza, s));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                /* rejoin chat room if it is not joined */
                if (isGroupMessage) {
                    final String roomJid = ((ChatMessage2) msg).roomJid;
                    // A room missing from the cache, or cached but not joined, is joined again
                    // under the configured username and recached before sending; if the manager
                    // returns no chat object, the message is skipped without being sent or
                    // updated.
                    if (!ContactRoomCache.getInstance().containsEntry(roomJid)
                            || !ContactRoomCache.getInstance().getEntry(roomJid).muc.isJoined()) {
                        final MultiUserChat muc = MultiUserChatManager.getInstanceFor(
                                PresenceManager.getInstance().connection).getMultiUserChat(
                                JidCreate.entityBareFrom(roomJid));
                        if (muc == null) {
                            continue;
                        }
                        final MucRoom room = new MucRoom(muc);
                        ContactRoomCache.getInstance().putEntry(StringUtils.maybeToString(muc.getRoom()), room);
                        muc.join(Resourcepart.from(AppConfig.getInstance().getStringById(R.string.xmpp_username)));
                        room.applyRoomInfo(MultiUserChatManager.getInstanceFor(
                                PresenceManager.getInstance().connection).getRoomInfo(JidCreate.entityBareFrom(roomJid)));
                    }
                }
                PresenceManager.getInstance().sendMessage(stanza);
                // The timestamp becomes the resend time before the row is rewritten.
                msg.timestamp = System.currentTimeMillis();
                MessageManager.updateMessage(context, msg.messageId, msg);

                // Only media attachments are marked as finished uploads, because only their URL
                // was sent as already uploaded.
                if (hasAttachment) {
                    msg.attachment.uploadState = ChatAttachment.TransferState.FINISH_UPLOAD;
                    AttachmentStore.updateAttachment(context, msg.messageId, msg.attachment);
                }
            }
            // An exception on any message aborts the remaining ones and returns false, even when
            // earlier messages were already sent.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Marks the row for the sent stanza's id as ACKNOWLEDGED; the stanza passed in by the
     * connection is used only for the log line.
     */
    private static void onStanzaAcknowledged(Context context, Message stanza, Stanza stanza1) {
        final boolean success = MessageManager.updateServerAckById(context,
                stanza.getStanzaId(), ChatMessage3.MessageState.ACKNOWLEDGED);
        Logger.logInfo(SendMessageTask.class,
                "Stream Management: Message with id %s was acknowledged! Db update successful: %b",
                stanza1.getStanzaId(), success);
    }

    private void finishResend(Boolean b) {
        super.onPostExecute(b);
        EventBus.getInstance().post(new XmppResultResendMessagesEvent(b).from(this));
    }

}
