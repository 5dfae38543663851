/*
 * Declares one callback that delivers a single value from a fixed set of in-call user actions,
 * such as answering, muting, holding, speaker, video and ZRTP trust.
 */
package unnamed;

/**
 * Listener for call actions.
 */
public interface CallActionListener {
    /**
     * Possible call actions.
     */
    enum CallAction {
        CALL_ACCEPT,
        CALL_DECLINE,
        CALL_END,
        CALL_TRANSFER,
        CALL_ADD,
        CALL_MUTE,
        CALL_UNMUTE,
        CALL_MERGE,
        DIALPAD_ON,
        DIALPAD_OFF,
        BLUETOOTH_ON,
        BLUETOOTH_OFF,
        SPEAKER_ON,
        SPEAKER_OFF,
        CALL_HOLD,
        CALL_UNHOLD,
        ZRTP_TRUST,
        ZRTP_REVOKE,
        VIDEO_START,
        VIDEO_STOP,
        VIDEO_SWITCH_CAMERA
    }

    /**
     * Each call carries one constant, and on/off pairs such as SPEAKER_ON and SPEAKER_OFF arrive
     * as separate values rather than as a toggle.
     */
    void onCallAction(CallAction action);
}
