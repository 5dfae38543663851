/*
 * Classifies address strings as XMPP-style user addresses, MUC addresses, bracketed SIP URIs, bare
 * user@domain values, dialable numbers and prefixed plain numbers, and converts between these
 * forms. Most converters first check their input with one of the isValid or isPlain tests and
 * return an empty string when the check or conversion fails, while the resolve, toSipUriForm and
 * normalizeAddress dispatchers return null when no test matches. The URI scheme and SIP server
 * come from AppSettings and the XMPP server, MUC server and number prefix from AppConfig, so
 * results follow configuration.
 */
package unnamed;

import net.vtr.softphone.R;

public class SipAddressUtils {

    /**
     * Accepts a user@domain value that is not a bracketed URI and whose domain is the configured
     * XMPP server or one ContactFilter2 treats as external. With xmpp_server set to S and scheme
     * sip, 1234@S passes, while Bob <sip:1234@S> fails the first pattern test.
     */
    public static boolean isValidSipAddress(String value) {
        if (ValueChecks.isEmptyText(value)) {
            return false;
        }
        if (value.matches("^.*<" + AppSettings.getInstance().getString("sip_uri_scheme") + ":.*")) {
            return false;
        }
        if (!value.endsWith(AppConfig.getInstance().getStringById(R.string.xmpp_server))) {
            if (!ContactFilter2.getInstance().isExternalDomain(JidUtils.getDomain(value))) {
                return false;
            }
        }
        if (!isValidAddressParts(value)) {
            return false;
        }
        return true;
    }

    /**
     * Accepts values on the MUC server only when that server differs from the XMPP server; when
     * both are equal every value is rejected.
     */
    public static boolean isValidMucAddress(String value) {
        if (ValueChecks.isEmptyText(value)) {
            return false;
        }
        if (value.matches("^.*<" + AppSettings.getInstance().getString("sip_uri_scheme") + ":.*")) {
            return false;
        }
        if (ValueChecks.textEquals(AppConfig.getInstance().getMucServer(), AppConfig.getInstance().getStringById(R.string.xmpp_server))) {
            return false;
        }
        if (!value.endsWith(AppConfig.getInstance().getMucServer())) {
            return false;
        }
        if (!isValidAddressParts(value)) {
            return false;
        }
        return true;
    }

    /**
     * String.matches must cover the whole string, so a URI must contain <scheme: and end with >,
     * and one @ must split it into non-empty parts. For scheme sip, Bob <sip:1234@host> splits
     * into Bob <sip:1234 and host>, so it passes.
     */
    public static boolean isValidSipUri(String value) {
        if (ValueChecks.isEmptyText(value)) {
            return false;
        }
        if (!value.matches("^.*<" + AppSettings.getInstance().getString("sip_uri_scheme") + ":.*>")) {
            return false;
        }
        if (!isValidAddressParts(value)) {
            return false;
        }
        return true;
    }

    /**
     * Any two-part user@domain value not in the bracketed URI shape passes, so XMPP addresses pass
     * this test too.
     */
    public static boolean isValidBareSipUri(String value) {
        if (ValueChecks.isEmptyText(value)) {
            return false;
        }
        if (value.matches("^.*<" + AppSettings.getInstance().getString("sip_uri_scheme") + ":.*>")) {
            return false;
        }
        if (!isValidAddressParts(value)) {
            return false;
        }
        return true;
    }

    /**
     * Dialable only if NumberFormatter accepts it and it does not already carry the configured
     * number prefix; prefixed values are left to isPlainNumber.
     */
    public static boolean isValidNumber(String value) {
        if (ValueChecks.isEmptyText(value)) {
            return false;
        }
        if (ValueChecks.hasText(AppConfig.getInstance().getStringById(R.string.number_prefix)) && value.startsWith(AppConfig.getInstance().getStringById(R.string.number_prefix))) {
            return false;
        }
        if (!NumberFormatter.isPhoneNumber(value)) {
            return false;
        }
        return true;
    }

    /**
     * The first test rejects only an unprefixed value that isNumericOnly accepts; the rest reject
     * values starting with <scheme, ending with > or containing @, so a passing value never
     * carries a domain, which lets the append and wrap helpers add one.
     */
    public static boolean isPlainNumber(String value) {
        if (ValueChecks.isEmptyText(value)) {
            return false;
        }
        if (!value.startsWith(AppConfig.getInstance().getStringById(R.string.number_prefix)) && NumberFormatter.isNumericOnly(value)) {
            return false;
        }
        if (value.startsWith("<" + AppSettings.getInstance().getString("sip_uri_scheme"))) {
            return false;
        }
        if (value.endsWith(">")) {
            return false;
        }
        if (value.contains("@")) {
            return false;
        }
        return true;
    }

    private static boolean isValidAddressParts(String value) {
        String[] userDomain = value.split("@");
        if (userDomain.length != 2) {
            return false;
        }
        if (ValueChecks.isEmptyText(userDomain[0])) {
            return false;
        }
        if (ValueChecks.isEmptyText(userDomain[1])) {
            return false;
        }
        return true;
    }

    // Turns a SIP URI into the user's address on the XMPP server
    public static String getXmppAddress(String sipAddress) {
        // appendXmppServer returns an empty string unless the extracted user part passes
        // isPlainNumber.
        if (isValidSipUri(sipAddress)) {
            try {
                String user = getUserPart(sipAddress);
                return appendXmppServer(user);
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }

    /**
     * Removes everything up to and including <scheme: and every >, so for scheme sip Bob
     * <sip:1234@host> becomes 1234@host.
     */
    public static String stripSipScheme(String value) {
        if (isValidSipUri(value)) {
            try {
                String uri = "^.*<" + AppSettings.getInstance().getString("sip_uri_scheme") + ":";
                return value.replaceAll(uri, "").replaceAll(">", "");
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }

    private static String getNormalizedUser(String sipUser) {
        if (isValidSipUri(sipUser)) {
            try {
                String user = getUserPart(sipUser);
                return normalizeNumber(user);
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }

    /**
     * Same stripping as stripSipScheme, then keeps the text before the first @: Bob
     * <sip:1234@host> gives 1234.
     */
    public static String getUserPart(String sipUser) {
        if (isValidSipUri(sipUser)) {
            try {
                String scheme = "^.*<" + AppSettings.getInstance().getString("sip_uri_scheme") + ":";
                sipUser = sipUser.replaceAll(scheme, "");
                sipUser = sipUser.replaceAll(">", "");
                String[] userPart = sipUser.split("@");
                return userPart[0];
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }

    /**
     * For scheme sip, 1234@host becomes <sip:1234@host>, keeping its own domain.
     */
    private static String wrapInSipUri(String value) {
        if (isValidBareSipUri(value)) {
            try {
                return "<" + AppSettings.getInstance().getString("sip_uri_scheme") +
                        ":" + value + ">";
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }

    public static String getXmppAddressFromBare(String value) {
        if (isValidBareSipUri(value)) {
            try {
                String user = getBareUserPart(value);
                return appendXmppServer(user);
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }

    public static String getNormalizedBareUser(String bareUser) {
        if (isValidBareSipUri(bareUser)) {
            try {
                String user = getBareUserPart(bareUser);
                return normalizeNumber(user);
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }

    public static String getBareUserPart(String value) {
        if (isValidBareSipUri(value)) {
            try {
                String[] userPart = value.split("@");
                return userPart[0];
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }

    private static String wrapUserAddress(String userAddress) {
        if (isValidSipAddress(userAddress)) {
            try {
                String uri = getUserFromAddress(userAddress);
                return wrapSipAddress(uri);
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }

    /**
     * The domain is replaced with the SIP server from AppSettings, but only when the user part
     * passes isPlainNumber inside appendSipServer.
     */
    public static String getSipAddress(String value) {
        if (isValidSipAddress(value)) {
            try {
                return appendSipServer(getUserFromAddress(value));
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }

    private static String normalizeUserPart(String userAddress) {
        if (isValidSipAddress(userAddress)) {
            try {
                String user = getUserFromAddress(userAddress);
                return normalizeNumber(user);
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }

    public static String getUserFromAddress(String address) {
        if (isValidSipAddress(address)) {
            try {
                String[] userPart = address.split("@");
                return userPart[0];
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }

    /**
     * When a prefix is configured, formatNumber puts it at the start, so the first isPlainNumber
     * test in appendSipServer does not reject the result.
     */
    public static String getSipAddressFromNumber(String number) {
        if (isValidNumber(number)) {
            try {
                String value = formatNumber(number);
                return appendSipServer(value);
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }

    private static String getXmppAddressFromNumber(String number) {
        if (isValidNumber(number)) {
            try {
                String value = formatNumber(number);
                return appendXmppServer(value);
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }

    private static String wrapNumberAsSipUri(String numberValue) {
        if (isValidNumber(numberValue)) {
            try {
                String value = formatNumber(numberValue);
                return wrapSipAddress(value);
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }

    private static String getNumber(String value) {
        return formatNumber(value);
    }

    /**
     * Gives value@sip_server only for a value passing isPlainNumber; input that already has a
     * domain gives an empty string.
     */
    public static String appendSipServer(String value) {
        if (isPlainNumber(value)) {
            try {
                return value + "@" + AppSettings.getInstance().getString("sip_server");
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }

    public static String appendXmppServer(String value) {
        if (isPlainNumber(value)) {
            try {
                return value + "@" + AppConfig.getInstance().getStringById(R.string.xmpp_server);
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }

    /**
     * Gives <scheme:value@sip_server> under the same isPlainNumber rule as appendSipServer.
     */
    private static String wrapSipAddress(String value) {
        if (isPlainNumber(value)) {
            try {
                return "<" +
                        AppSettings.getInstance().getString("sip_uri_scheme") +
                        ":" + value + "@" +
                        AppSettings.getInstance().getString("sip_server") +
                        ">";
            } catch (Exception e) {
                return "";
            }
        }
        return "";
    }

    private static String toNormalizedNumber(String userAddress) {
        return normalizeNumber(userAddress);
    }

    /**
     * Dialable numbers get a leading + when that makes them E.164; prefixed plain numbers first
     * lose the prefix, matched as a regular expression anchored at the start. Anything else, or
     * any exception, gives an empty string.
     */
    private static String normalizeNumber(String number) {
        try {
            String value = "";
            if (isValidNumber(number)) {
                value = addPlusPrefix(number);
            } else if (isPlainNumber(number)) {
                value = number.replaceAll("^" + AppConfig.getInstance().getStringById(R.string.number_prefix), "");
                value = addPlusPrefix(value);
            }
            return value;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A dialable number becomes the configured prefix followed by NumberFormatter.normalise
     * output, or, with no prefix configured, the number stripped of formatting and given a + when
     * that makes it E.164. A plain number is returned unchanged and other input gives an empty
     * string.
     */
    public static String formatNumber(String number) {
        try {
            String value = "";
            if (isValidNumber(number)) {
                if (ValueChecks.hasText(AppConfig.getInstance().getStringById(R.string.number_prefix))) {
                    value = AppConfig.getInstance().getStringById(R.string.number_prefix) + NumberFormatter.normalise(number);
                } else {
                    value = NumberFormatter.stripFormatting(number);
                    value = addPlusPrefix(value);
                }
            } else if (isPlainNumber(number)) {
                value = number;
            }
            return value;
        } catch (Exception e) {
            return "";
        }
    }

    private static String getNullValue() {
        return null;
    }

    /**
     * A value already E.164 or already starting with + is left alone; otherwise + followed by the
     * value is kept only when isE164 accepts it. A null value comes back as null on every path.
     */
    private static String addPlusPrefix(String value) {
        try {
            if (!NumberFormatter.isE164(value) && !value.startsWith("+")) {
                String plus = "+" + value;
                if (NumberFormatter.isE164(plus)) {
                    return plus;
                }
                return value;
            }
        } catch (Exception e) {
            return value;
        }
        return value;
    }

    /**
     * Adds + only when the value is a phone number whose normalise output equals the value
     * exactly; otherwise, or on an exception, the value is returned as given.
     */
    private static String addPlusIfE164(String value) {
        try {
            boolean isE164Number = false;
            if (NumberFormatter.isPhoneNumber(value)) {
                String normalised = NumberFormatter.normalise(value);
                if (ValueChecks.hasText(normalised)) {
                    isE164Number = ValueChecks.textEquals(value, normalised);
                }
            }
            if (isE164Number) {
                return "+" + value;
            }
        } catch (Exception e) {
            return value;
        }
        return value;
    }

    /**
     * This and the next two normalize methods return the input unchanged when it fails the shape
     * test or throws, instead of an empty string; a passing input still yields an empty string
     * when normalizeNumber cannot handle its user part.
     */
    private static String normalizeSipUser(String value) {
        if (SipAddressUtils.isValidSipUri(value)) {
            try {
                String user = SipAddressUtils.getUserPart(value);
                return normalizeNumber(user);
            } catch (Exception e) {
                return value;
            }
        }
        return value;
    }

    public static String normalizeBareAddress(String value) {
        if (SipAddressUtils.isValidBareSipUri(value)) {
            try {
                String user = SipAddressUtils.getBareUserPart(value);
                return normalizeNumber(user);
            } catch (Exception e) {
                return value;
            }
        }
        return value;
    }

    public static String normalizeUserAddress(String value) {
        if (SipAddressUtils.isValidSipAddress(value)) {
            try {
                String user = SipAddressUtils.getUserFromAddress(value);
                return normalizeNumber(user);
            } catch (Exception e) {
                return value;
            }
        }
        return value;
    }

    /**
     * No shape test: the whole value goes to normalizeNumber, so anything neither dialable nor a
     * plain number gives an empty string.
     */
    public static String normalizeAny(String value) {
        try {
            String user = value;
            return normalizeNumber(user);
        } catch (Exception e) {
            return value;
        }
    }

    public static String addPlus(String value) {
        try {
            return addPlusPrefix(value);
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Removes every sip: occurrence when the value starts with sip:, then adds + to an all-digit
     * result when that makes it E.164; sip:1234 becomes 1234 before the + step. Null or empty
     * input gives null, and a value starting with <sip: is returned unchanged.
     */
    public static String sanitizeAddress(String value) {
        String newValue = null;
        try {
            if (ValueChecks.hasText(value)) {
                String user = value;
                if (user.startsWith("sip:")) {
                    user = user.replaceAll("sip:", "");
                }
                newValue = user;
                if (ValueChecks.hasText(newValue)) {
                    boolean isDigitsOnly = newValue.matches("[0-9]+");
                    if (isDigitsOnly) {
                        newValue = addPlusPrefix(user);
                    }
                }
            }
        } catch (Exception e) {
            newValue = null;
        }
        return newValue;
    }

    /**
     * Same as addPlus except a thrown exception gives null instead of the input.
     */
    public static String toE164(String value) {
        try {
            return addPlusPrefix(value);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The categories overlap, so the tests run in this order and the first match wins. A number
     * goes through formatNumber before the XMPP server is appended; null means no form matched,
     * while a matched form whose conversion fails gives an empty string.
     */
    private static String resolveAddress(String address) {
        String result = null;
        if (SipAddressUtils.isValidSipAddress(address)) {
            result = address;
        } else if (SipAddressUtils.isValidNumber(address)) {
            result = getXmppAddressFromNumber(address);
        } else if (SipAddressUtils.isPlainNumber(address)) {
            result = appendXmppServer(address);
        } else if (SipAddressUtils.isValidBareSipUri(address)) {
            result = getXmppAddressFromBare(address);
        } else if (SipAddressUtils.isValidSipUri(address)) {
            result = getXmppAddress(address);
        }
        return result;
    }

    /**
     * SIP-side counterpart of resolveAddress: a bare user@domain value is returned unchanged by
     * the first branch, numbers get the SIP server after formatting, and a bracketed URI loses its
     * scheme and brackets.
     */
    private static String resolveSipAddress(String address) {
        String result = null;
        if (SipAddressUtils.isValidBareSipUri(address)) {
            result = address;
        } else if (SipAddressUtils.isValidNumber(address)) {
            result = getSipAddressFromNumber(address);
        } else if (SipAddressUtils.isPlainNumber(address)) {
            result = appendSipServer(address);
        } else if (SipAddressUtils.isValidSipAddress(address)) {
            result = getSipAddress(address);
        } else if (SipAddressUtils.isValidSipUri(address)) {
            result = stripSipScheme(address);
        }
        return result;
    }

    /**
     * A URI passes through; numbers, plain numbers and user addresses are wrapped with the SIP
     * server as domain, while bare values keep their own domain.
     */
    private static String toSipUriForm(String address) {
        String result = null;
        if (isValidSipUri(address)) {
            result = address;
        } else if (isValidNumber(address)) {
            result = wrapNumberAsSipUri(address);
        } else if (isPlainNumber(address)) {
            result = wrapSipAddress(address);
        } else if (isValidSipAddress(address)) {
            result = wrapUserAddress(address);
        } else if (isValidBareSipUri(address)) {
            result = wrapInSipUri(address);
        }
        return result;
    }

    /**
     * Extracts only the user part, returning plain numbers as given and dialable numbers in
     * formatNumber's form.
     */
    private static String resolveUserPart(String address) {
        String result = null;
        if (SipAddressUtils.isPlainNumber(address)) {
            result = address;
        } else if (SipAddressUtils.isValidNumber(address)) {
            result = formatNumber(address);
        } else if (SipAddressUtils.isValidSipAddress(address)) {
            result = getUserFromAddress(address);
        } else if (SipAddressUtils.isValidBareSipUri(address)) {
            result = getBareUserPart(address);
        } else if (SipAddressUtils.isValidSipUri(address)) {
            result = getUserPart(address);
        }
        return result;
    }

    /**
     * Dialable numbers are returned as given, while plain numbers and the user parts of the
     * address forms go through normalizeNumber.
     */
    private static String resolveNormalizedAddress(String address) {
        String result = null;
        if (SipAddressUtils.isValidNumber(address)) {
            result = address;
        } else if (SipAddressUtils.isPlainNumber(address)) {
            result = normalizeNumber(address);
        } else if (SipAddressUtils.isValidSipAddress(address)) {
            result = normalizeUserPart(address);
        } else if (SipAddressUtils.isValidBareSipUri(address)) {
            result = getNormalizedBareUser(address);
        } else if (SipAddressUtils.isValidSipUri(address)) {
            result = getNormalizedUser(address);
        }
        return result;
    }

    /**
     * Dialable numbers get a + when that makes them E.164, plain numbers stay as given, the
     * address forms go through the normalize methods above, and null means the value matched none
     * of the tests.
     */
    public static String normalizeAddress(String address) {
        String result = null;
        if (SipAddressUtils.isValidNumber(address)) {
            result = addPlus(address);
        } else if (SipAddressUtils.isPlainNumber(address)) {
            result = address;
        } else if (SipAddressUtils.isValidSipAddress(address)) {
            result = normalizeUserAddress(address);
        } else if (SipAddressUtils.isValidBareSipUri(address)) {
            result = normalizeBareAddress(address);
        } else if (SipAddressUtils.isValidSipUri(address)) {
            result = normalizeSipUser(address);
        }
        return result;
    }
}
