/*
 * Event carrying one number string in a final field set by its constructor.
 */
package com.bribevik.sip.event;

import com.bribevik.utils.events.base.EventBusEvent;

public class NumberPickedEvent extends EventBusEvent {
    public final String number;

    public NumberPickedEvent(String number) {
        this.number = number;
    }
}
