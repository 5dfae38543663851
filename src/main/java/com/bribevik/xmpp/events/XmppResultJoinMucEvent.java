package com.bribevik.xmpp.events;

import com.bribevik.utils.events.base.EventBusEvent;

/**
 * Reports a room join for one room JID with two independent flags, created and joined. The
 * constructor takes the JID first, unlike the field order.
 */
public class XmppResultJoinMucEvent extends EventBusEvent {
    public final boolean created;
    public final String roomJid;
    public final boolean joined;

    public XmppResultJoinMucEvent(String roomJid, boolean created, boolean joined) {
        this.joined = joined;
        this.created = created;
        this.roomJid = roomJid;
    }
}
