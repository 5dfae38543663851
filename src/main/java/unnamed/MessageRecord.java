package unnamed;

public final class MessageRecord
extends ReflectiveToString {
    public long lastModified;
    public int localId;
    public String messageId = null;
    public int status;
    public long timestamp;
    public String sender = null;
    public String recipient = null;
    /**
     * Stays -1 until an error code is assigned.
     */
    public int errorCode = -1;
    public boolean read = false;

    /**
     * Status 1 means pending, 2 accepted and 3 rejected. Any other value makes all three checks
     * false.
     */
    public final boolean isAccepted() {
        if (this.status == 2) return true;
        return false;
    }

    public final boolean isPending() {
        if (this.status == 1) return true;
        return false;
    }

    public final boolean isRejected() {
        if (this.status == 3) return true;
        return false;
    }
}
