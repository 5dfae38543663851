/*
 * Mutable SIP URI parts, defaulting to scheme sip and port 5060.
 */
package unnamed;

public final class SipUri {

    public String userName = "";
    public String scheme = "sip";
    public int port = 5060;
    public String host;
}
