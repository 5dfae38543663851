package com.bribevik.xmpp.events;

import com.bribevik.utils.events.base.EventBusEvent;

/**
 * Reports, as a single flag, whether the roster synchronisation succeeded.
 */
public class XmppResultRosterSyncEvent extends EventBusEvent {
    public final boolean success;

    public XmppResultRosterSyncEvent(boolean success) {
        this.success = success;
    }
}
