/*
 * Shared constants: the broadcast action that drives XmppManager's ping loop, a millisecond
 * timeout, an XMPP namespace, and string keys for contact, room and job values.
 */
package unnamed;

/* ---------------------------------------------------------------------------------------------------------------------
 * Constants
 * --------------------------------------------------------------------------------------------------------------------- */
public final class XmppConstants {
    /**
     * XmppManager uses this both in the receiver's filter and in the package-bound intent it
     * schedules, so the two always match.
     */
    public static final String PING_ACTION = "net.vtr.softphone.XMPP.PING.BROADCAST";
    public static final int TIMEOUT_MS = 2000;

    public static final String CARBONS_NS = "urn:xmpp:carbons";

    public static final String E164_KEY = "e164";
    public static final String NICK_KEY = "nick";
    public static final String JID_KEY = "jid";
    public static final String DOMAIN_KEY = "domain";
    public static final String DOMAIN_ALT_KEY = "domain";
    public static final String SENDER_JID_KEY = "sender_jid";
    public static final String ROOM_JID_KEY = "room_jid";
    public static final String JOB_ID_KEY = "job_id";
}
