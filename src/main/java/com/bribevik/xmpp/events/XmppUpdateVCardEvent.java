package com.bribevik.xmpp.events;

import com.bribevik.utils.events.base.EventBusEvent;

/**
 * Update event with no payload. Only the inherited source class travels with it.
 */
public class XmppUpdateVCardEvent extends EventBusEvent {
    public XmppUpdateVCardEvent() {
    }
}
