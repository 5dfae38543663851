package unnamed;

/**
 * One row of the call log (the history table).
 */
public final class MessageRecord
extends ReflectiveToString {
    public long date;
    public int id;
    public String normalizedNumber = null;
    public int callType;
    public long duration;
    public String displayName = null;
    public String number = null;
    /**
     * Stays -1 until a contact is assigned.
     */
    public int contactId = -1;
    public boolean seen = false;

    /**
     * Call type 1 means outgoing, 2 incoming and 3 missed. Any other value makes all three checks
     * false.
     */
    public final boolean isIncoming() {
        if (this.callType == 2) return true;
        return false;
    }

    public final boolean isOutgoing() {
        if (this.callType == 1) return true;
        return false;
    }

    public final boolean isMissed() {
        if (this.callType == 3) return true;
        return false;
    }
}
