/*
 * Event announcing that the SIP stack was created or stopped; the state is readable from the field
 * or getType.
 */
package com.bribevik.sipstack.events;

import com.bribevik.utils.events.base.EventBusEvent;

public class SipEvent extends EventBusEvent {

    public enum StackState {
        CREATED,
        STOPPED
    }

    public final StackState type;

    public SipEvent(StackState type) {
        this.type = type;
    }

    public StackState getType() {
        return type;
    }

}
