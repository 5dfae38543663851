package com.bribevik.xmpp.events;

import com.bribevik.utils.events.base.EventBusEvent;

/**
 * Requests a vCard query for one multi-user chat room, identified by its JID string.
 */
public class XmppStartMucVCardQueryEvent extends EventBusEvent {
    public final String roomJid;

    public XmppStartMucVCardQueryEvent(String roomJid) {
        this.roomJid = roomJid;
    }
}
