/*
 * Notification kinds; the lower-case constants make name() return plain words such as "groupchat",
 * and valueOf expects that same case.
 */
package unnamed;

public enum NotificationKind {
    invite,
    message,
    call,
    groupchat,
    EXCEPTION;

    private static NotificationKind fromOrdinal(int idx) {
        NotificationKind[] everyValue = values();

        if (idx >= 0 && idx < everyValue.length) {
            return everyValue[idx];
        }

        return EXCEPTION;
    }
}
