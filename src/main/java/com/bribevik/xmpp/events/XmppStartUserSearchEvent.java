package com.bribevik.xmpp.events;

import com.bribevik.utils.events.base.EventBusEvent;

/**
 * Request event with no payload. Only the inherited source class travels with it.
 */
public class XmppStartUserSearchEvent extends EventBusEvent {
    public XmppStartUserSearchEvent() {
    }
}
