/*
 * Mutable data holder with public fields that NotificationStore fills and reads; type says which
 * kind of row it is.
 */
package unnamed;

/**
 * One row of the notification table: a missed call, a chat message or a group chat event,
 * kept until its notification is dismissed. NotificationStore reads and writes it.
 */
public final class MissedCallEntry extends ReflectiveToString {
    public long timestamp;
    public String senderNumber;
    public String senderName;
    public String senderJid;
    public String senderSip;
    public String message;
    public String roomJid;
    public String roomName;
    public NotificationKind type;
}
