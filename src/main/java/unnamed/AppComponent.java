package unnamed;

/**
 * Exposes SipAddressUtils under this name, plus the display helpers for addresses.
 */
public final class AppComponent extends SipAddressUtils {

    /**
     * The text to show for an address: the user part of a SIP URI or of "user@host", formatted
     * as a phone number when it is one. Text without '@' is only number-formatted when it is a
     * number; other text is returned as it is.
     */
    public static String toDisplayNumber(String value) {
        if (ValueChecks.isEmptyText(value)) {
            return value;
        }
        String user = value;
        if (isValidSipUri(value)) {
            user = getUserPart(value);
        } else if (value.contains("@")) {
            user = value.substring(0, value.indexOf('@'));
        }
        if (NumberFormatter.isPhoneNumber(user)) {
            return NumberFormatter.format(user);
        }
        return user;
    }

    /**
     * The number to dial for a chat address: the user part of a SIP URI or of "user@host";
     * the call screen normalizes it further.
     */
    public static String toCallNumber(String value) {
        if (ValueChecks.isEmptyText(value)) {
            return value;
        }
        if (isValidSipUri(value)) {
            return getUserPart(value);
        }
        return value.contains("@") ? value.substring(0, value.indexOf('@')) : value;
    }

    /** A name that still has an address form ("user@host"), which toDisplayNumber shortens. */
    public static boolean isFormatted(String value) {
        return ValueChecks.hasText(value) && value.contains("@");
    }

    /** A jid or address that already names its domain. */
    public static boolean hasDomain(String value) {
        return ValueChecks.hasText(value) && value.indexOf('@') > 0 && value.indexOf('@') < value.length() - 1;
    }

    /** A bare or full jid: "user@domain", without a SIP scheme or spaces. */
    public static boolean isJid(String value) {
        return hasDomain(value) && !value.contains("<") && !value.contains(" ");
    }

    /** The account's own jid, which the roster and vCard syncs leave out. */
    public static boolean isIgnoredJid(String jid) {
        return ValueChecks.textEquals(JidUtils.getBareJid(jid), AppConfig.getInstance().getXmppBareJid());
    }

    /** A dialled number with letters (a vanity number such as "0800-FLOWERS"), which NumberFormatter.convert turns into digits. */
    public static boolean needsConversion(String value) {
        return ValueChecks.hasText(value) && !value.contains("@") && value.matches(".*[A-Za-z].*");
    }

    /** A network service code (MMI/USSD), such as "*#06#" or "*100#". */
    public static boolean isServiceCode(String value) {
        return ValueChecks.hasText(value) && value.matches("[*#][0-9*#]*#");
    }

    /** A feature code prefixed to a call, such as "*31#" or "*67". */
    public static boolean isFeatureCode(String value) {
        return ValueChecks.hasText(value) && value.matches("\\*[0-9]{2,3}#?[0-9+]*");
    }
}
