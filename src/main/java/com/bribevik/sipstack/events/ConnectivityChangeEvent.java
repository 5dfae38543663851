/*
 * Immutable event-bus message with four flags that are set once in the constructor and read
 * through getters. It does no network checking itself.
 */
package com.bribevik.sipstack.events;

import com.bribevik.utils.events.base.EventBusEvent;

/**
 * Reports the network state after a connectivity broadcast: whether a network is connected, whether
 * it is Wi-Fi or another network (mobile data, VPN, ...), and whether the state differs from the
 * one seen before.
 */
public class ConnectivityChangeEvent extends EventBusEvent {
    private final boolean isConnected;
    private final boolean connectedWifi;
    private final boolean connectedOverNet;
    private final boolean connectivityChanged;

    /**
     * Arguments are taken as given, with no check that the Wi-Fi or other-network flag agrees with
     * isConnected.
     */
    public ConnectivityChangeEvent(boolean isConnected, boolean connectedWifi, boolean connectedOverNet, boolean connectivityChanged) {
        this.isConnected = isConnected;
        this.connectedWifi = connectedWifi;
        this.connectedOverNet = connectedOverNet;
        this.connectivityChanged = connectivityChanged;
    }

    public boolean getIsConnected() {
        return isConnected;
    }

    public boolean getConnectedWifi() {
        return connectedWifi;
    }

    public boolean getConnectedOverNet() {
        return connectedOverNet;
    }

    /**
     * Lets listeners skip events whose state matches the one seen before.
     */
    public boolean getConnectivityChanged() {
        return connectivityChanged;
    }
}
