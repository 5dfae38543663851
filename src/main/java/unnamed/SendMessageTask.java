/*
 * Sends a single one-to-one or group chat message over XMPP on a background thread and reacts to
 * the outcome. sendMessage builds the stanza, adds out-of-band data for location, vCard or media
 * attachments, and stores non-media messages under a fresh UUID. It then registers an
 * acknowledgement listener that marks the stored row ACKNOWLEDGED and passes the stanza to the
 * presence manager. onPostExecute then releases the message-send app mode and, for media,
 * refreshes the overview and chat views on success; on failure it shows a toast.
 */
package unnamed;

import android.content.Context;
import android.widget.Toast;

import com.bribevik.sip.MainApplication;
import com.bribevik.sip.event.QueryDatabaseMessageOverview;

import java.util.UUID;

import net.vtr.softphone.R;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jxmpp.jid.impl.JidCreate;

public class SendMessageTask extends EventAsyncTask {

    /**
     * Set only by sendMessage, for image, audio or video attachments; it decides how the id is
     * handled and which refresh or toast onPostExecute uses.
     */
    private boolean hasMedia;
    /**
     * The message object itself is changed for non-media messages: its id and the attachment's
     * file id are overwritten before it is stored.
     */
    private final ChatMessage3 message;

    @Override
    protected Object doInBackground(Object[] objects) {
        return sendMessage();
    }

    @Override
    public void onPostExecute(Object result) {
        Boolean b = (Boolean) result;
        super.onPostExecute(b);
        Logger.logInfo(this, "Result: %b", b);
        // True only when no exception escaped sendMessage; on failure a media message shows the
        // save-failed text and any other message the send-failed text.
        if (b) {
            AppModeManager.getInstance().release(AppModeManager.AppMode.MESSAGE_SEND);
            if (hasMedia) {
                EventBus.getInstance().post(new QueryDatabaseMessageOverview().from(this));
                EventBroadcaster.postChatUpdates(this);
            }
        } else {
            final MainApplication app = MainApplication.getInstance();
            if (hasMedia && app != null) {
                Toast.makeText(app, R.string.messaging_save_failed, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(app, R.string.messaging_send_failed, Toast.LENGTH_LONG).show();
            }
        }
    }

    public SendMessageTask(ChatMessage3 message) {
        hasMedia = false;
        this.message = message;
    }

    private Boolean sendMessage() {
        try {
            final Context context = MainApplication.getInstance();
            if (context == null) {
                // The exception is caught at the end of the method, so a missing application only
                // makes the task return false.
                throw new NullPointerException("Cancel task because Context is null!");
            }
            // A message that is not a chat message is treated as a group message, cast to
            // ChatMessage2 and sent as groupchat from its full JID to its room JID.
            final String toJid = !message.isChatMessage()
                    ? ((ChatMessage2)message).roomJid
                    : ((ChatMessage)message).peerJid;
            final String fromJid = !message.isChatMessage()
                    ? ((ChatMessage2)message).fullJid
                    : AppConfig.getInstance().getXmppJid();
            final Message stanza = new Message();

            stanza.setTo(JidCreate.from(toJid));
            stanza.setFrom(JidCreate.from(fromJid));
            stanza.setType(!message.isChatMessage()
                    ? Message.Type.groupchat
                    : Message.Type.chat);

            // Only one-to-one messages request a delivery receipt and carry the active chat state;
            // group messages get neither extension.
            if (message.isChatMessage()) {
                stanza.addExtension(new DeliveryReceiptRequest());
                stanza.addExtension(new ChatStateExtension(ChatState.active));
            }

            // With an attachment, the body becomes the text, a space and any URL, e.g. text "hi"
            // with URL "u" gives "hi u"; without text only the URL is sent, and without both no
            // body is set.
            if (message.attachment != null && ValueChecks.hasText(message.attachment.mimeType)) {
                final OutOfBandData oob = new OutOfBandData();
                final StringBuilder oobBuffer = new StringBuilder();
                oob.mimeType = message.attachment.mimeType;
                oob.fileShare = "true";
                if (ValueChecks.hasText(message.body)) {
                    oob.description = message.body;
                    oobBuffer.append(message.body);
                }
                if (ValueChecks.textEquals(message.attachment.mimeType,
                        "text/geolocation")) {
                    // A location is sent only when its GeoJSON is non-empty; the URL is a map
                    // query of latitude and longitude, e.g. 1.5 and 2.5 give q=1.5,2.5.
                    if (ValueChecks.hasText(message.attachment.toGeoJson())) { // location
                        oob.location = message.attachment.toGeoJson();
                        oob.url = "https://maps.google.com?q="
                                + message.attachment.latitude
                                + ","
                                + message.attachment.longitude;
                        stanza.addExtension(oob);
                    }
                } else if (message.attachment.mimeType.contains("vcard")) {
                    // Any MIME type containing "vcard" sends the stored vCard in the extension; no
                    // URL is set, so the body is only the text, if any.
                    oob.vcard = message.attachment.vcard;
                    stanza.addExtension(oob);
                } else if (message.attachment.mimeType.contains("image")
                        || message.attachment.mimeType.contains("audio")
                        || message.attachment.mimeType.contains("video")) {
                    // A substring match, so "video/mp4" lands here; the already uploaded URL is
                    // sent and the message counts as media.
                    oob.url = message.attachment.url;
                    stanza.addExtension(oob);
                    hasMedia = true;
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
                // Smack escapes the body when it writes the stanza.
                stanza.setBody(message.body);
            }

            // An uploaded media message must keep its id so it matches the attachment already
            // stored. Other messages get a fresh UUID that is copied to the attachment's message
            // id.
            if (hasMedia) {
                /* use already generated message id for uploaded media messages */
                stanza.setStanzaId(message.messageId);
            } else {
                /* assign a new message id and store the message */
                stanza.setStanzaId(UUID.randomUUID().toString());
                // For non-media messages, the stanza id, the stored message id and the attachment
                // file id all become the same UUID, e.g. one UUID string shared by all three. The
                // row is inserted before sending, so it stays stored even if the send below
                // throws.
                message.messageId = stanza.getStanzaId();
                if (message.attachment != null) {
                    message.attachment.fileId = message.messageId;
                }
                MessageManager.insertMessageAndNotify(context, message, true);
            }

            try {
                // The listener is registered only while connected; a failure here is printed and
                // the message is still sent.
                if (PresenceManager.getInstance().isConnected()) {
                    PresenceManager.getInstance().connection.addStanzaIdAcknowledgedListener(
                            stanza.getStanzaId(),
                            s -> onMessageAcknowledged(stanza, context, s));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // An exception from sending is caught below and makes the task return false.
            PresenceManager.getInstance().sendMessage(stanza);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private static void onMessageAcknowledged(Message stanza, Context context, Stanza s) {
        // The row is marked ACKNOWLEDGED only when the acknowledged stanza carries the same id as
        // the one sent.
        if (ValueChecks.textEquals(stanza.getStanzaId(), s.getStanzaId())) {
            final boolean success = MessageManager.updateServerAckById(context,
                    stanza.getStanzaId(), ChatMessage3.MessageState.ACKNOWLEDGED);
            Logger.logInfo(SendMessageTask.class,
                    "Stream Management: Message with id %s was acknowledged! Db update successful: %b",
                    s.getStanzaId(), success);
        }
    }

    private void finishSend(Boolean s) {
        super.onPostExecute(s);
        Logger.logInfo(this, "Result: %b", s);
        if (s) {
            AppModeManager.getInstance().release(AppModeManager.AppMode.MESSAGE_SEND);
            if (hasMedia) {
                EventBus.getInstance().post(new QueryDatabaseMessageOverview().from(this));
                EventBroadcaster.postChatUpdates(this);
            }
        } else {
            final MainApplication app = MainApplication.getInstance();
            if (hasMedia && app != null) {
                Toast.makeText(app, R.string.messaging_save_failed, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(app, R.string.messaging_send_failed, Toast.LENGTH_LONG).show();
            }
        }
    }

}
