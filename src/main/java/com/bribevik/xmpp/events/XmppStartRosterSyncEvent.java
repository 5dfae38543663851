package com.bribevik.xmpp.events;

import com.bribevik.utils.events.base.EventBusEvent;

/**
 * Request event with no payload. Only the inherited source class travels with it.
 */
public class XmppStartRosterSyncEvent extends EventBusEvent {
    public XmppStartRosterSyncEvent() {
    }
}
