package com.bribevik.xmpp.events;

import com.bribevik.utils.events.base.EventBusEvent;

import unnamed.ChatMessage3;

/**
 * Reports the outcome of a file upload as a success flag plus the ChatMessage3 held in slot. Both
 * are fixed at construction.
 */
public class XmppResultFileUploadEvent extends EventBusEvent {
    public final boolean success;
    public final ChatMessage3 slot;

    public XmppResultFileUploadEvent(boolean success, ChatMessage3 slot) {
        this.success = success;
        this.slot = slot;
    }
}
