/*
 * Carries a registration change on the event bus. It comes from a SIP or XMPP protocol status,
 * from a connection state given directly, or from an action code, and each constructor turns its
 * input into the final state field that subscribers read. Status-based events keep the status and
 * its code. The other two constructors leave status null and statusCode 0.
 */
package com.bribevik.utils.events;

import com.bribevik.utils.events.base.EventBusEvent;

/**
 * Registration state of the SIP account or the XMPP login, for the service that shows the
 * registration notification.
 * <ul>
 * <li>{@link Status}: what a protocol reports (SIP: SUCCESS / FAILED with the SIP status code;
 * XMPP: REGISTERED / UNREGISTERED).</li>
 * <li>{@link RegistrationState}: the resulting connection state, {@link #state}.</li>
 * <li>{@link Action#UN_REGISTRATION}: the user's settings change drops the registrations.</li>
 * </ul>
 */
public class RegistrationEvent extends EventBusEvent {

    public enum Status {
        SUCCESS,
        FAILED,
        REGISTERED,
        UNREGISTERED
    }

    public enum RegistrationState {
        CONNECTED,
        ALL_CONNECTED,
        SIP_DISCONNECTED,
        XMPP_DISCONNECTED,
        DISCONNECTED
    }

    public enum Action {
        UN_REGISTRATION(1);

        private final int value;

        Action(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Null for events built from a state or an action. */
    public final Status status;
    /**
     * Always set. It is derived from the status, passed in as it is, or DISCONNECTED for the int
     * constructor.
     */
    public final RegistrationState state;
    /** SIP status code of a failed registration, 0 otherwise. */
    public final int statusCode;

    public RegistrationEvent(Status status) {
        // A code of 0 means no SIP code, as for XMPP statuses or a SIP success.
        this(status, 0);
    }

    public RegistrationEvent(Status status, int statusCode) {
        this.status = status;
        this.statusCode = statusCode;
        // SUCCESS and REGISTERED both map to CONNECTED and FAILED maps to SIP_DISCONNECTED. The
        // only remaining case, UNREGISTERED, falls to default as XMPP_DISCONNECTED. A null status
        // throws a NullPointerException here, because a switch on an enum dereferences it.
        switch (status) {
            case SUCCESS:
            case REGISTERED:
                this.state = RegistrationState.CONNECTED;
                break;
            case FAILED:
                this.state = RegistrationState.SIP_DISCONNECTED;
                break;
            default:
                this.state = RegistrationState.XMPP_DISCONNECTED;
                break;
        }
    }

    /**
     * No protocol status is known here. This is the only way to build an event with ALL_CONNECTED
     * or DISCONNECTED passed in directly, since no Status maps to them.
     */
    public RegistrationEvent(RegistrationState state) {
        this.status = null;
        this.statusCode = 0;
        this.state = state;
    }

    /** From an {@link Action} value: UN_REGISTRATION means every registration is going down. */
    public RegistrationEvent(int action) {
        this.status = null;
        this.statusCode = 0;
        this.state = RegistrationState.DISCONNECTED;
    }
}
