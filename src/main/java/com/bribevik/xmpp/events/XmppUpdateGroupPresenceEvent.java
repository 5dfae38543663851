package com.bribevik.xmpp.events;

import com.bribevik.utils.events.base.EventBusEvent;

import unnamed.RoomOccupant;

/**
 * Carries one room occupant's presence as a RoomOccupant, stored in the field named presence.
 */
public class XmppUpdateGroupPresenceEvent extends EventBusEvent {

    public final RoomOccupant presence;

    public XmppUpdateGroupPresenceEvent(RoomOccupant presenceFormat) {
        presence = presenceFormat;
    }
}
