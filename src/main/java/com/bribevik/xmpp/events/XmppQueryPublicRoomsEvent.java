package com.bribevik.xmpp.events;

/**
 * Carries one on/off flag. It does not extend EventBusEvent, so no source class is recorded.
 */
public class XmppQueryPublicRoomsEvent {
    public final boolean enabled;

    public XmppQueryPublicRoomsEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
