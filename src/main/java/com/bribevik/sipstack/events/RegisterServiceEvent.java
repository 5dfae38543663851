/*
 * Event that asks for a service to be registered or unregistered, with an untyped payload.
 */
package com.bribevik.sipstack.events;

import com.bribevik.utils.events.base.EventBusEvent;

public class RegisterServiceEvent extends EventBusEvent {

    /**
     * The serviceType of a RegisterServiceEvent.
     */
    public enum ServiceMode {
        REGISTER,
        UNREGISTER
    }

    public final ServiceMode serviceType;
    /**
     * Any object is accepted, so receivers must cast it to the type the sender used.
     */
    public final Object payload;

    public RegisterServiceEvent(Object payload, ServiceMode serviceType) {
        this.payload = payload;
        this.serviceType = serviceType;
    }
}
