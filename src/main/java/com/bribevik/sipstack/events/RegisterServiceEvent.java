package com.bribevik.sipstack.events;

import com.bribevik.utils.events.base.EventBusEvent;

public class RegisterServiceEvent extends EventBusEvent {

    /**
     * Integer constants used as the serviceType of a RegisterServiceEvent.
     */
    public static final class ServiceMode {
        public static final int REGISTER = 0x01;
        public static final int UNREGISTER = 0x02;
        private static final int[] VALUES = {REGISTER, UNREGISTER};

        private ServiceMode() {
        }

        /**
         * Returns a copy so callers cannot change the shared array.
         */
        public static int[] values() {
            return VALUES.clone();
        }
    }

    public final int serviceType;
    public final Object payload;

    /**
     * serviceType is expected to be one of the ServiceMode constants; the constructor does not
     * check it.
     */
    public RegisterServiceEvent(Object payload, int serviceType) {
        this.payload = payload;
        this.serviceType = serviceType;
    }
}
