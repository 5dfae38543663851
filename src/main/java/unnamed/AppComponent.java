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

    /** A name that still has an address form ("user@host"), which toDisplayNumber shortens. */
    public static boolean isFormatted(String value) {
        return ValueChecks.hasText(value) && value.contains("@");
    }

    /** A jid or address that already names its domain. */
    public static boolean hasDomain(String value) {
        return ValueChecks.hasText(value) && value.indexOf('@') > 0 && value.indexOf('@') < value.length() - 1;
    }
}
