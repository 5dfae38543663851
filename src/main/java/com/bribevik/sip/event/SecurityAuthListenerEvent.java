/*
 * Event carrying an int auth state; AuthState holds the constants FIRST (1) and SECOND (2), and
 * the constructor does not check values against them.
 */
package com.bribevik.sip.event;

import com.bribevik.utils.events.base.EventBusEvent;

public class SecurityAuthListenerEvent extends EventBusEvent {

    public final int authState;

    public SecurityAuthListenerEvent(int authState) {
        this.authState = authState;
    }

    public final static class AuthState {
        public static final int FIRST = 1;
        public static final int SECOND = 2;
        private static final int[] VALUES = new int[]{FIRST, SECOND};

        private AuthState() {
        }

        /**
         * Returns a copy, so callers changing the array cannot alter VALUES.
         */
        public static int[] values() {
            return VALUES.clone();
        }
    }
}
