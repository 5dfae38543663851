/*
 * Reports one step of the XMPP connection lifecycle, with an error cause that the one-argument
 * constructor leaves null. The Status constants are declared in lifecycle order, and the query
 * methods compare ordinals. Inserting or reordering a constant therefore changes what each query
 * answers.
 */
package com.bribevik.xmpp.events;

import com.bribevik.utils.events.base.EventBusEvent;

import unnamed.XmppErrorException;

public class XmppStatusEvent extends EventBusEvent {

    public final XmppStatusEvent.Status status;
    public final XmppErrorException cause;

    public XmppStatusEvent(Status status) {
        this(status, null);
    }

    public XmppStatusEvent(Status status, XmppErrorException cause) {
        this.status = status;
        this.cause = cause;
    }

    public enum Status {
        DISCONNECT_OR_ERROR,

        LOGIN_START,
        LOGIN_SUCCESS,

        DISCOVER_SERVICES_START,
        DISCOVER_SERVICES_END,

        ROSTER_LOAD_START,
        ROSTER_LOAD_END,

        MESSAGE_SYNC_START,
        MESSAGE_SYNC_END;

        /**
         * True from ROSTER_LOAD_END (ordinal 6) onward, which covers ROSTER_LOAD_END,
         * MESSAGE_SYNC_START and MESSAGE_SYNC_END.
         */
        public final boolean isRosterLoaded() {
            return ordinal() >= ROSTER_LOAD_END.ordinal();
        }

        /**
         * True from LOGIN_SUCCESS (ordinal 2) onward. DISCONNECT_OR_ERROR (0) and LOGIN_START (1)
         * are not logged in.
         */
        public final boolean isLoggedIn() {
            return ordinal() >= LOGIN_SUCCESS.ordinal();
        }

        /**
         * Half-open range: LOGIN_START (1) through MESSAGE_SYNC_START (7) count as in session.
         * DISCONNECT_OR_ERROR (0) and MESSAGE_SYNC_END (8) do not.
         */
        public final boolean isInSession() {
            return ordinal() >= LOGIN_START.ordinal() && ordinal() < MESSAGE_SYNC_END.ordinal();
        }

        private boolean isSyncComplete() {
            return ordinal() == MESSAGE_SYNC_END.ordinal();
        }

        /**
         * The text a status puts into an open chat's input (MessageDetailFragment2): the states
         * carry no text of their own, so the input stays as typed.
         */
        public final String getStatusMessage() {
            return "";
        }

    }
}
