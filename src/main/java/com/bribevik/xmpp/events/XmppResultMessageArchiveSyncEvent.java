package com.bribevik.xmpp.events;

import com.bribevik.utils.events.base.EventBusEvent;

import java.util.List;

import org.jivesoftware.smackx.forward.packet.Forwarded;

/**
 * Delivers the Smack Forwarded messages from a message-archive sync as one list. The list
 * reference is kept as passed, so the receiver sees later changes.
 */
public class XmppResultMessageArchiveSyncEvent extends EventBusEvent {
    public final List<Forwarded> forwardedMessages;

    public XmppResultMessageArchiveSyncEvent(List<Forwarded> forwardedMessages) {
        this.forwardedMessages = forwardedMessages;
    }
}
