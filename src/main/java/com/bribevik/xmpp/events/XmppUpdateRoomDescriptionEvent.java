package com.bribevik.xmpp.events;

import com.bribevik.utils.events.base.EventBusEvent;

/**
 * Carries a new room description as plain text. The event holds no room JID.
 */
public class XmppUpdateRoomDescriptionEvent extends EventBusEvent {
    public final String description;

    public XmppUpdateRoomDescriptionEvent(String description) {
        this.description = description;
    }
}
