package com.bribevik.xmpp.events;

import android.content.ContentValues;

import com.bribevik.utils.events.base.EventBusEvent;

import unnamed.JidUtils;

/**
 * Carries a contact's last-activity value with the JID split into the "jid" and "resource" entries
 * from JidUtils.buildJidValues. lastActivity is a boxed Long, so a caller can pass null.
 */
public class XmppUpdateLastActivityEvent extends EventBusEvent {

    public final String jid;
    public final String resource;
    public final Long lastActivity;

    public XmppUpdateLastActivityEvent(String jid, Long lastActivity) {
        final ContentValues jidValues = JidUtils.buildJidValues(jid);
        this.jid = jidValues.getAsString("jid");
        resource = jidValues.getAsString("resource");

        this.lastActivity = lastActivity;
    }
}
