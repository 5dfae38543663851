/*
 * Actions a notification can carry. EXCEPTION is ordinal 0, so fromOrdinal(0) and any index
 * outside 0–6 both return it.
 */
package unnamed;

public enum NotificationAction {
    EXCEPTION,
    GROUP_CHAT,
    CHAT,
    CALL_LOG,
    START_CALL,
    INCOMING_CALL,
    DISMISSED;

    public static NotificationAction fromOrdinal(int idx) {
        NotificationAction[] everyValue = values();

        if (idx >= 0 && idx < everyValue.length) {
            return everyValue[idx];
        }

        return EXCEPTION;
    }
}
