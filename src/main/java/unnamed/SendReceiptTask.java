/*
 * Sends a delivery receipt for a received message id back to its sender in the background. The
 * receipt is a normal-type message from our own JID to the peer JID, carrying a DeliveryReceipt
 * extension built from that id.
 */
package unnamed;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jxmpp.jid.impl.JidCreate;

public final class SendReceiptTask extends EventAsyncTask {

    private final String ownJid = AppConfig.getInstance().getXmppJid();
    private final String toJid;
    /**
     * The stanza id of the message being acknowledged.
     */
    private final String receiptId;

    public SendReceiptTask(final String toJid, final String receiptId) {
        this.toJid = toJid;
        this.receiptId = receiptId;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return sendReceipt();
    }

    private Boolean sendReceipt() {
        try {
            // If any of the three values lacks text, nothing is sent and true is still returned.
            // The result is true on every path, including after an exception.
            if (!ValueChecks.hasText(ownJid) ||
                    !ValueChecks.hasText(toJid) ||
                    !ValueChecks.hasText(receiptId)) return true;
            final Message receiptMessage = new Message();
            receiptMessage.setTo(JidCreate.from(toJid));
            receiptMessage.setFrom(JidCreate.from(ownJid));
            receiptMessage.setType(Message.Type.normal);
            final DeliveryReceipt dR = new DeliveryReceipt(receiptId);
            receiptMessage.addExtension(dR);
            PresenceManager.getInstance().sendStanza(receiptMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Boolean.TRUE;
    }

}
