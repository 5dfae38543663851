/*
 * Application-wide event kinds; fromOrdinal turns a stored int back into a constant, giving
 * EXCEPTION for any index outside 0–7.
 */
package unnamed;

public enum AppEvent {
    DUMMY,
    FINISH_APP,
    RESTART,
    DEV_SETTINGS_MODIFIED,
    START_MAINPAGER,
    REGISTER_CANCEL,
    REGISTER_SUCCESS,
    EXCEPTION;


    public static AppEvent fromOrdinal(int idx) {
        AppEvent[] everyValue = values();

        if (idx >= 0 && idx < everyValue.length) {
            return everyValue[idx];
        }

        return EXCEPTION;
    }
}
