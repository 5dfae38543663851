/*
 * Holds the intent action string that opens the in-call screen; the class has no instances.
 */
package unnamed;

/**
 * Intent actions of the SIP stack.
 */
public final class IntentActions {
    /** Opens the in-call screen (CallScreenActivity's intent filter). */
    public static final String CALL_ACTIVITY_ACTION = "net.vtr.softphone.CALL_ACTIVITY";

    private IntentActions() {
    }
}
