package unnamed;

import com.bribevik.xmpp.events.XmppStatusEvent;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide holder of XMPP connection flags plus the last status taken from XmppStatusEvent.
 */
public class XmppConnectionState {

    public static XmppConnectionState instance;

    public final AtomicBoolean connected = new AtomicBoolean(false);
    public final AtomicBoolean connecting = new AtomicBoolean(false);
    public final AtomicBoolean reconnecting = new AtomicBoolean(false);
    public final AtomicBoolean rosterSynced = new AtomicBoolean(false);
    public final AtomicBoolean authenticated = new AtomicBoolean(false);
    public final AtomicBoolean disconnectScheduled = new AtomicBoolean(false);
    public XmppStatusEvent.Status status = XmppStatusEvent.Status.DISCONNECT_OR_ERROR;

    private XmppConnectionState() {
        // Registration makes onEventMainThread receive status events for the lifetime of this
        // instance.
        EventBroadcaster.registerIfNeeded(this);
    }

    /**
     * Lazy creation is not synchronized; two threads calling at once can each build an instance
     * and register both.
     */
    public static XmppConnectionState getInstance() {
        if (instance == null) {
            Logger.logInfo(XmppConnectionState.class, "--- NEW INSTANCE ---");
            instance = new XmppConnectionState();
        }

        return instance;
    }

    /**
     * Clears every flag, stops event delivery and drops the singleton, so the next getInstance
     * call builds a fresh, re-registered object.
     */
    private void reset() {
        status = XmppStatusEvent.Status.DISCONNECT_OR_ERROR;
        connected.set(false);
        connecting.set(false);
        reconnecting.set(false);
        rosterSynced.set(false);
        authenticated.set(false);
        disconnectScheduled.set(false);

        EventBroadcaster.unregisterIfNeeded(this);
        instance = null;

        Logger.logInfo(this, "--- CLEARED ---");
    }

    private void setStatus(XmppStatusEvent.Status status) {
        this.status = status;
    }


    private XmppStatusEvent.Status getStatus() {
        return status;
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(XmppStatusEvent event) {
        Logger.logVerbose(this, "XmppStatusEvent received: %s", event.status);
        status = event.status;
    }

    private boolean isConnected() {
        return connected.get();
    }

    public final void setConnected(boolean connected) {
        this.connected.set(connected);
    }

    private boolean isConnecting() {
        return connecting.get();
    }

    public final void setConnecting(boolean connecting) {
        this.connecting.set(connecting);
    }

    private boolean isReconnecting() {
        return reconnecting.get();
    }

    public final void setReconnecting(boolean reconnecting) {
        this.reconnecting.set(reconnecting);
    }

    private boolean isRosterSynced() {
        return rosterSynced.get();
    }

    private void markRosterSynced() {
        this.rosterSynced.set(true);
    }

    private boolean isAuthenticated() {
        return authenticated.get();
    }

    public final void setAuthenticated(boolean authenticated) {
        this.authenticated.set(authenticated);
    }

    private boolean isDisconnectScheduled() {
        return disconnectScheduled.get();
    }

    private void markDisconnectScheduled() {
        this.disconnectScheduled.set(true);
    }

    /**
     * True if the session status says a session is active or any of the connect flags is set;
     * authenticated and the roster flags play no part.
     */
    public final boolean isBusy() {
        return status.isInSession() || connected.get() || connecting.get() || reconnecting.get();
    }


}
