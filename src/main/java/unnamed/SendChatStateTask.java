/*
 * Sends a chat-state notification for one contact off the UI thread. It builds a normal-type
 * message from our own JID to the target JID and adds a ChatStateExtension for the given state.
 * Any failure, including a JID that JidCreate cannot parse, is printed and not reported, and the
 * task always returns null.
 */
package unnamed;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jxmpp.jid.impl.JidCreate;

public final class SendChatStateTask extends EventAsyncTask {

    /**
     * Read when the task is constructed, not when it runs, so a later change to the configured JID
     * is not picked up.
     */
    private final String ownJid = AppConfig.getInstance().getXmppJid();
    private final String toJid;
    private final ChatState chatState;

    public SendChatStateTask(final String toJid, final ChatState state) {
        this.toJid = toJid;
        this.chatState = state;
    }

    @Override
    protected final Object doInBackground(Object[] params) {

        return sendChatState();
    }

    private Void sendChatState() {
        try {
            final Message chatStateMessage = new Message();
            chatStateMessage.setTo(JidCreate.from(toJid));
            chatStateMessage.setFrom(JidCreate.from(ownJid));
            chatStateMessage.setType(Message.Type.normal);
            final ChatStateExtension extension = new ChatStateExtension(chatState);
            chatStateMessage.addExtension(extension);
            PresenceManager.getInstance().sendStanza(chatStateMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
