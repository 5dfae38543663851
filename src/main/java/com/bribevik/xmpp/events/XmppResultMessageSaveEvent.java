package com.bribevik.xmpp.events;

import com.bribevik.utils.events.base.EventBusEvent;

import java.util.List;

import unnamed.ChatMessage3;

/**
 * Reports a message save as a success flag plus the ChatMessage3 list it concerns. The constructor
 * takes the flag first, and the list reference is kept as passed.
 */
public class XmppResultMessageSaveEvent extends EventBusEvent {
    public final List<ChatMessage3> messages;
    public final boolean success;

    public XmppResultMessageSaveEvent(boolean success, List<ChatMessage3> messages) {
        this.success = success;
        this.messages = messages;
    }
}
