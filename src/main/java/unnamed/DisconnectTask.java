/*
 * Tears down the XMPP session in the background. It resets and then disconnects the presence
 * manager, guarding each step on its own so a failure in one does not skip the other. It posts a
 * DISCONNECT_OR_ERROR status event whether or not either step threw.
 */
package unnamed;

import com.bribevik.xmpp.events.XmppStatusEvent;

public final class DisconnectTask extends EventAsyncTask {

    @Override
    protected final Object doInBackground(Object[] params) {
        return disconnect();

    }

    private Void disconnect() {
        try {
            PresenceManager.getInstance().reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            PresenceManager.getInstance().disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        EventBus.getInstance().post(new XmppStatusEvent(XmppStatusEvent.Status.DISCONNECT_OR_ERROR).from(this));
        return null;
    }

}
