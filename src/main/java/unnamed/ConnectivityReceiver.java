/*
 * Keeps the last seen connected flag and network type between broadcasts. startMonitor seeds them
 * from the current network and turns reporting on, stopMonitor turns it off, and onReceive ignores
 * broadcasts while it is off. Each broadcast it handles updates the stored pair even when nothing
 * changed, so the next comparison is always made against the newest state.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.RemoteException;

import com.bribevik.sipstack.events.ConnectivityChangeEvent;
import com.bribevik.sipstack.service.VoipService;

/**
 * Watches the network while monitoring: each connectivity, VPN or airplane-mode broadcast is
 * compared with the network seen before and reported as a ConnectivityChangeEvent. When the device
 * moves from one network to another while SIP is registered, the SIP stack is restarted so that it
 * registers again from the new address.
 */
public final class ConnectivityReceiver extends BroadcastReceiver {
    private final VoipService voipService;
    private boolean monitoring = false;
    private boolean lastConnected = false;
    /**
     * -1 stands for no connected network and never for a real type.
     */
    private int lastType = -1;

    public ConnectivityReceiver(VoipService voipService) {
        this.voipService = voipService;
    }

    /** Takes the current network as the one to compare later broadcasts with. */
    public void startMonitor() {
        NetworkInfo active = getActiveNetwork(voipService);
        lastConnected = active != null && active.isConnected();
        // Seeding here keeps a broadcast that only repeats the current state from being reported
        // as a change.
        lastType = lastConnected ? active.getType() : -1;
        monitoring = true;
    }

    public void stopMonitor() {
        monitoring = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!monitoring) {
            return;
        }
        NetworkInfo active = getActiveNetwork(context);
        boolean connected = active != null && active.isConnected();
        int type = connected ? active.getType() : -1;
        // For example, Wi-Fi to mobile is both changed and switched, Wi-Fi to nothing is changed
        // but not switched, and a repeated Wi-Fi broadcast is neither.
        boolean changed = connected != lastConnected || type != lastType;
        boolean switched = connected && lastConnected && type != lastType;
        lastConnected = connected;
        // Stored before the early return, so unchanged broadcasts still refresh the baseline.
        lastType = type;
        if (!changed) {
            return;
        }

        boolean wifi = connected && type == ConnectivityManager.TYPE_WIFI;
        Logger.logInfo(this, "Connectivity changed, connected: %b, wifi: %b, type: %d", connected, wifi, type);
        // Any connected network that is not Wi-Fi, mobile or Ethernet alike, sets the third flag.
        // The fourth argument is always true from this receiver.
        EventBus.getInstance().post(new ConnectivityChangeEvent(connected, wifi, connected && !wifi, true).from(this));

        // Only a direct move from one network to another restarts the stack. Losing a connection
        // and regaining it later passes through a disconnected broadcast, so it does not restart
        // here.
        if (switched && AccountManager2.isSipLoggedIn()) {
            try {
                voipService.restartSipStack();
            } catch (RemoteException e) {
                Logger.logErrorDetailed(this, e, "Can't restart SIP after network change");
            }
        }
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
    }
}
