/*
 * Names XMPP task kinds; fromOrdinal turns an ordinal back into one, giving EXCEPTION for
 * out-of-range values such as -1 or 4.
 */
package unnamed;

public enum XmppTaskType {
    DATA_SYNC,
    MESSAGE_RESEND,
    JOIN_MUC,
    EXCEPTION;

    public static XmppTaskType fromOrdinal(int ordinal) {
        XmppTaskType[] values = values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : EXCEPTION;
    }
}
