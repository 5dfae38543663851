/*
 * Passes ZRTP callbacks on to the stack; a SAS state change only triggers a fresh call-state
 * notification for that call.
 */
package unnamed;

import org.pjsip.pjsua.ZrtpCallback;

/**
 * Receives the stack's ZRTP events and refreshes a call after its SAS was verified or revoked.
 */
public final class ZrtpReceiver extends ZrtpCallback {
    private final PjStrUtils stack;

    public ZrtpReceiver(PjStrUtils stack) {
        this.stack = stack;
    }

    /** Reads the call's ZRTP state again and broadcasts the call. */
    public void updateSasState(int callId) {
        // Events that arrive while the stack has no service or is not started are dropped.
        if (stack.service != null && stack.started.get()) {
            stack.notifyCallState(callId);
        }
    }
}
