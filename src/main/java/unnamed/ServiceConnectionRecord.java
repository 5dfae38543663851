/*
 * Tracks one bound service for a ConnectionManager and passes its connection callbacks on to every
 * registered ServiceConnection. connect asks the manager's tracker to bind and, on success, posts
 * a delayed message 1 keyed by the request; either service callback cancels it. The callbacks run
 * under the manager's lock, record the binder and component name, and notify each pending
 * connection. state is 3 while binding, 1 once connected, and 2 when idle or disconnected.
 */
package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;

import java.util.HashSet;
import java.util.Set;

final class ServiceConnectionRecord implements ServiceConnection {


    public ServiceConnectionRecord(ConnectionManager connectionManager, ConnectionRequest request) {
        this.owner = connectionManager;
        this.connectionKey = request;
        this.pendingConnections = new HashSet<>();

        // A new record starts idle (2) until connect is called.
        this.state = 2;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        synchronized (owner.lock) {
            // The service has answered, so the delayed message 1 that connect posted for this
            // request is cancelled.
            owner.handler.removeMessages(1, connectionKey);
            this.binder = service;
            this.componentName = name;
            for (ServiceConnection connection : this.pendingConnections) {
                connection.onServiceConnected(name, service);
            }
            // The state becomes 1 only after every listener has been told.
            this.state = 1;
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        synchronized (owner.lock) {
            owner.handler.removeMessages(1, connectionKey);
            this.binder = null;
            this.componentName = name;
            for (ServiceConnection pendingConnection : pendingConnections) {
                pendingConnection.onServiceDisconnected(name);
            }
            // The component name is kept after a disconnect; only the binder is cleared.
            this.state = 2;
        }
    }

    public final void connect() {
        this.state = 3;
        boolean success = owner.tracker.openConnection(owner.context, connectionKey.getTarget(), this, connectionKey.bindFlags);
        bound = success;
        if (success) {
            // The request is the message's object, so removeMessages(1, connectionKey) cancels
            // only this record's message and leaves other requests alone.
            Message message = owner.handler.obtainMessage(1, connectionKey);
            owner.handler.sendMessageDelayed(message, owner.retryDelay);
        } else {
            this.state = 2;
            try {
                // An IllegalArgumentException from this unbind is swallowed, so connect still
                // returns normally, leaving bound false and state 2.
                owner.tracker.unbindService(owner.context, this);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    private void unbind() {
        // Cancels the pending message before unbinding, then marks the record unbound and idle.
        owner.handler.removeMessages(1, connectionKey);
        owner.tracker.unbindService(owner.context, this);
        this.bound = false;
        this.state = 2;
    }

    public final void addPendingConnection(ServiceConnection connection) {
        // the resolved target is not used here
        connectionKey.getTarget();
        // The set is a HashSet, so adding the same connection twice keeps a single entry.
        pendingConnections.add(connection);
    }

    private void removePendingConnection(ServiceConnection connection) {
        pendingConnections.remove(connection);
    }

    private boolean isBound() {
        return this.bound;
    }

    private int getState() {
        return state;
    }

    public final boolean hasPendingConnection(ServiceConnection connection) {
        return pendingConnections.contains(connection);
    }

    public final boolean hasNoPendingConnections() {
        return pendingConnections.isEmpty();
    }
    final ConnectionManager owner;
    final Set<ServiceConnection> pendingConnections;
    int state;
    IBinder binder;
    final ConnectionRequest connectionKey;
    ComponentName componentName;
    boolean bound;

    private IBinder getBinder() {
        return binder;
    }

    private ComponentName getComponentName() {
        return componentName;
    }
}
