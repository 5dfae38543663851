/*
 * Static checks that parse a JID with jxmpp.
 */
package unnamed;

import org.jxmpp.jid.impl.JidCreate;

/**
 * Checks on JID strings: a user or room address (local part and domain), and whether it names a
 * room of the configured MUC service.
 */
public final class JidValidator {

    private JidValidator() {
    }

    public static boolean isValidJid(String jid) {
        if (!ValueChecks.hasText(jid)) {
            return false;
        }
        try {
            // A bare domain has no local part and fails. Any parse exception also gives false
            // instead of propagating.
            return JidCreate.from(jid).hasLocalpart();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isRoomJid(String jid) {
        // A room JID is a valid JID whose domain exactly matches the configured MUC server.
        return isValidJid(jid) && ValueChecks.textEquals(JidUtils.getDomain(jid), AppConfig.getInstance().getMucServer());
    }
}
