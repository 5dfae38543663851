package com.bribevik.xmpp.events;

import android.content.ContentValues;

import com.bribevik.utils.events.base.EventBusEvent;

import org.jivesoftware.smack.packet.Presence;

import unnamed.JidUtils;

/**
 * Carries a Smack Presence for a contact. The JID is stored as the "jid" and "resource" entries of
 * the ContentValues from JidUtils.buildJidValues, and either field is null when its entry is
 * missing.
 */
public class XmppUpdatePresenceEvent extends EventBusEvent {

    public final String jid;
    public final String resource;
    public final Presence presence;

    public XmppUpdatePresenceEvent(String jid, Presence presenceFormat) {
        final ContentValues jidValues = JidUtils.buildJidValues(jid);
        this.jid = jidValues.getAsString("jid");
        resource = jidValues.getAsString("resource");

        presence = presenceFormat;
    }
}
