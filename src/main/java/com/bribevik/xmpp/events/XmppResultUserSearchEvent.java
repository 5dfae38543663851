package com.bribevik.xmpp.events;

import com.bribevik.utils.events.base.EventBusEvent;

/**
 * Reports, as a single flag, whether the user search succeeded.
 */
public class XmppResultUserSearchEvent extends EventBusEvent {
    public final boolean success;

    public XmppResultUserSearchEvent(boolean success) {
        this.success = success;
    }
}
