/*
 * Carries the JIDs to delete from the roster. The list reference is stored as passed.
 */
package com.bribevik.xmpp.events;

import com.bribevik.utils.events.base.EventBusEvent;

import java.util.List;

public class XmppDeleteRosterEntriesEvent extends EventBusEvent {
    public final List<String> jids;

    public XmppDeleteRosterEntriesEvent(List<String> jids) {
        this.jids = jids;
    }
}
