/*
 * Logs into XMPP in the background using the configured credentials and posts the outcome on the
 * event bus. doInBackground returns a Boolean that onPostExecute unpacks to choose LOGIN_SUCCESS
 * or DISCONNECT_OR_ERROR. An XmppErrorException caught during login is attached to the failure
 * event; any other exception is only printed, so that failure carries no error.
 */
package unnamed;

import com.bribevik.xmpp.events.XmppStatusEvent;

import net.vtr.softphone.R;

public final class LoginTask extends EventAsyncTask {

    private XmppErrorException lastError = null;
    private final XmppStanzaListener xmppInstance;

    public LoginTask() {
        xmppInstance = XmppStanzaListener.getInstance();
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return login();
    }

    /**
     * Returns true at once if a session is already logged in. A login is attempted only while
     * connected, so being disconnected and having credentials rejected both give false.
     */
    private Boolean login() {
        try {
            // if already logged in return true
            if (PresenceManager.getInstance().isLoggedIn()) {
                return true;
            } else if (PresenceManager.getInstance().isConnected()
                    && PresenceManager.getInstance().login(
                    AppConfig.getInstance().getStringById(R.string.xmpp_username),
                    AppConfig.getInstance().getStringById(R.string.xmpp_password))) {
                return true;
            }
        } catch (XmppErrorException e) {
            // Kept in a field because onLoginResult runs later, after doInBackground has returned.
            lastError = e;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public final void onPostExecute(final Object aBoolean) {
        onLoginResult((Boolean) aBoolean);
    }

    private void onLoginResult(Boolean success) {
        super.onPostExecute(success);
        if (success) {
            EventBus.getInstance().post(new XmppStatusEvent(XmppStatusEvent.Status.LOGIN_SUCCESS).from(this));
        }
        else {
            EventBus.getInstance().post(new XmppStatusEvent(XmppStatusEvent.Status.DISCONNECT_OR_ERROR, lastError).from(this));
        }
    }

}
