/*
 * Immutable value holding the account id, target URI and optional DTMF digits a call needs, all
 * set once in the constructor.
 */
package unnamed;

/**
 * A resolved call destination: the pjsua account to call from, the full SIP URI and the DTMF
 * digits to dial once the call is confirmed (may be null).
 */
public final class CallTarget {
    public final int accountId;
    public final String uri;
    public final String dtmf;

    public CallTarget(int accountId, String uri, String dtmf) {
        this.accountId = accountId;
        this.uri = uri;
        this.dtmf = dtmf;
    }
}
