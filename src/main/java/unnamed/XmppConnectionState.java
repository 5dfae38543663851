/*
 * Holds process-wide XMPP session flags: the last reported session status, plus atomic markers for
 * user search, contact sync, roster sync, ping start, discovery and a scheduled disconnect.
 * getInstance creates the single object lazily, and the constructor registers it with
 * EventBroadcaster. onEventMainThread copies each received XmppStatusEvent's status into status,
 * and isBusy combines status with three of the flags. reset restores every field, unregisters the
 * object and clears the static reference, so the next getInstance builds and registers a fresh
 * one.
 */
package unnamed;

import com.bribevik.xmpp.events.XmppStatusEvent;

import java.util.concurrent.atomic.AtomicBoolean;

public class XmppConnectionState {

    public static XmppConnectionState instance;

    public final AtomicBoolean userSearchRunning = new AtomicBoolean(false);
    public final AtomicBoolean contactSyncRunning = new AtomicBoolean(false);
    public final AtomicBoolean rosterSyncRunning = new AtomicBoolean(false);
    public final AtomicBoolean pingStarted = new AtomicBoolean(false);
    public final AtomicBoolean discoveryRunning = new AtomicBoolean(false);
    public final AtomicBoolean disconnectScheduled = new AtomicBoolean(false);
    /**
     * Starts as DISCONNECT_OR_ERROR, which reset also restores. This is a plain field written by
     * onEventMainThread and setStatus.
     */
    public XmppStatusEvent.Status status = XmppStatusEvent.Status.DISCONNECT_OR_ERROR;

    private XmppConnectionState() {
        EventBroadcaster.registerIfNeeded(this);
    }

    /**
     * Lazy creation with a null check and no locking, logging each time a new object is made.
     */
    public static XmppConnectionState getInstance() {
        if (instance == null) {
            Logger.logInfo(XmppConnectionState.class, "--- NEW INSTANCE ---");
            instance = new XmppConnectionState();
        }

        return instance;
    }

    private void reset() {
        status = XmppStatusEvent.Status.DISCONNECT_OR_ERROR;
        userSearchRunning.set(false);
        contactSyncRunning.set(false);
        rosterSyncRunning.set(false);
        pingStarted.set(false);
        discoveryRunning.set(false);
        disconnectScheduled.set(false);

        // Undoes the constructor's registration before the static reference is cleared, so a later
        // getInstance starts from a freshly registered object.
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

    /**
     * Overwrites status with whatever the event carries, without looking at the previous value.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(XmppStatusEvent event) {
        Logger.logVerbose(this, "XmppStatusEvent received: %s", event.status);
        status = event.status;
    }

    private boolean isUserSearchRunning() {
        return userSearchRunning.get();
    }

    public final void setUserSearchRunning(boolean userSearchRunning) {
        this.userSearchRunning.set(userSearchRunning);
    }

    private boolean isContactSyncRunning() {
        return contactSyncRunning.get();
    }

    public final void setContactSyncRunning(boolean contactSyncRunning) {
        this.contactSyncRunning.set(contactSyncRunning);
    }

    private boolean isRosterSyncRunning() {
        return rosterSyncRunning.get();
    }

    public final void setRosterSyncRunning(boolean rosterSyncRunning) {
        this.rosterSyncRunning.set(rosterSyncRunning);
    }

    private boolean isPingStarted() {
        return pingStarted.get();
    }

    private void markPingStarted() {
        this.pingStarted.set(true);
    }

    private boolean isDiscoveryRunning() {
        return discoveryRunning.get();
    }

    public final void setDiscoveryRunning(boolean discoveryRunning) {
        this.discoveryRunning.set(discoveryRunning);
    }

    private boolean isDisconnectScheduled() {
        return disconnectScheduled.get();
    }

    private void markDisconnectScheduled() {
        this.disconnectScheduled.set(true);
    }

    /**
     * True if the session status says a session is active or the user search, the contact sync or
     * the roster sync is running; discoveryRunning and pingStarted play no part.
     */
    public final boolean isBusy() {
        return status.isInSession() || userSearchRunning.get() || contactSyncRunning.get() || rosterSyncRunning.get();
    }


}
