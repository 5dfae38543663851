package com.bribevik.xmpp.events;

import com.bribevik.utils.events.base.EventBusEvent;

/**
 * Reports, as a single flag, whether resending messages succeeded.
 */
public class XmppResultResendMessagesEvent extends EventBusEvent {
    public final boolean success;

    public XmppResultResendMessagesEvent(boolean success) {
        this.success = success;
    }
}
