/*
 * Carries a chat state for a contact. It stores the "jid" and "resource" entries of the
 * ContentValues that JidUtils.buildJidValues builds from the given string, so the stored jid is
 * that entry, not the argument itself. ContentValues.getAsString gives null for any missing entry.
 */
package com.bribevik.xmpp.events;

import android.content.ContentValues;

import com.bribevik.utils.events.base.EventBusEvent;

import org.jivesoftware.smackx.chatstates.ChatState;

import unnamed.JidUtils;

public class XmppUpdateChatStateEvent extends EventBusEvent {

    public final ChatState state;
    public final String jid;
    public final String resource;

    public XmppUpdateChatStateEvent(ChatState state, String jid) {
        this.state = state;

        final ContentValues jidValues = JidUtils.buildJidValues(jid);
        this.jid = jidValues.getAsString("jid");
        resource = jidValues.getAsString("resource");
    }
}
