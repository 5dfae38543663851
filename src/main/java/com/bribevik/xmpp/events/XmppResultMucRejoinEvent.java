package com.bribevik.xmpp.events;

import com.bribevik.utils.events.base.EventBusEvent;

/**
 * Result event with no payload. Only the inherited source class travels with it.
 */
public class XmppResultMucRejoinEvent extends EventBusEvent {
    public XmppResultMucRejoinEvent() {
    }
}
