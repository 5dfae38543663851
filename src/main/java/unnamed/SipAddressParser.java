/*
 * parse fills a CallerId and parseSipUri fills a SipUri, both from the same two regex passes. An
 * optional name-addr pass strips the display name and angle brackets, and the URI pass splits
 * scheme, user, host, port and parameters. parse never fails: input it cannot split ends up as the
 * user name. parseSipUri instead returns null when there is no host. The remaining helpers escape,
 * normalize or classify a user part on their own.
 */
package unnamed;

import android.text.TextUtils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses SIP addresses such as {@code "Alice" <sip:alice@example.com:5060;transport=tcp>},
 * {@code sip:bob@host}, {@code bob@host} or a bare user/number into their parts.
 */
public final class SipAddressParser {

    /** [display name] &lt;scheme:user@host...&gt; */
    private static final Pattern NAME_ADDR = Pattern.compile("^\\s*(?:\"?([^\"<]*?)\"?\\s*)?<([^>]*)>.*$");
    /** scheme:[user@]host[:port][;params][?headers] */
    private static final Pattern URI = Pattern.compile("^(?:([a-zA-Z][a-zA-Z0-9+.-]*):)?(?:([^@]*)@)?([^:;?]*)(?::(\\d+))?([;?].*)?$");
    private static final String USER_UNRESERVED = "-_.!~*'()&=+$,;?/";
    private static final String[] HIDDEN_USERS = {"anonymous", "restricted", "unknown", "unavailable", "private", "hidden"};

    private SipAddressParser() {
    }

    /** Never returns null; parts that are missing are empty. */
    public static CallerId parse(String address) {
        CallerId id = new CallerId();
        if (address == null) {
            return id;
        }
        id.rawValue = address;
        String uri = address.trim();
        Matcher nameAddr = NAME_ADDR.matcher(uri);
        // With no angle brackets, the display name stays empty and the whole trimmed string goes
        // to the URI pass.
        if (nameAddr.matches()) {
            id.displayName = nameAddr.group(1) == null ? "" : nameAddr.group(1).trim();
            uri = nameAddr.group(2).trim();
        }
        Matcher parts = URI.matcher(uri);
        if (parts.matches()) {
            String scheme = parts.group(1);
            String user = parts.group(2);
            String host = parts.group(3);
            // A scheme other than sip, sips or tel makes the whole string the host, with no scheme
            // and no user part.
            if (scheme != null && !isSipScheme(scheme)) {
                // "user:password@host" style input without a SIP scheme
                host = uri;
                scheme = null;
                user = null;
            }
            id.scheme = scheme == null ? "" : scheme.toLowerCase(Locale.ROOT);
            // Example: "1234" matches with no scheme, no user and a dotless host, so the user name
            // is 1234 and the host is empty. "tel:+123" gives user name +123. "bob@host" gives
            // user bob and host host. The port is never stored here.
            if (user == null && ("tel".equalsIgnoreCase(scheme) || (!host.contains(".") && scheme == null))) {
                // A bare user or number: no host part
                id.userName = unescape(host);
                id.host = "";
            } else {
                id.userName = user == null ? "" : unescape(user);
                id.host = host == null ? "" : host;
            }
        } else {
            id.userName = uri;
        }
        return id;
    }

    /** Null when no host can be found. */
    public static SipUri parseSipUri(String address) {
        if (TextUtils.isEmpty(address)) {
            return null;
        }
        String uri = address.trim();
        Matcher nameAddr = NAME_ADDR.matcher(uri);
        if (nameAddr.matches()) {
            uri = nameAddr.group(2).trim();
        }
        Matcher parts = URI.matcher(uri);
        // The regex can still match with an empty host, as for "sip:bob@", so the host is checked
        // separately.
        if (!parts.matches() || TextUtils.isEmpty(parts.group(3))) {
            return null;
        }
        SipUri sipUri = new SipUri();
        if (parts.group(1) != null) {
            sipUri.scheme = parts.group(1).toLowerCase(Locale.ROOT);
        }
        sipUri.userName = parts.group(2) == null ? "" : unescape(parts.group(2));
        sipUri.host = parts.group(3);
        if (parts.group(4) != null) {
            sipUri.port = Integer.parseInt(parts.group(4));
        }
        return sipUri;
    }

    /** Escapes the characters a SIP user part may not carry as %XX (RFC 3261 user part). */
    public static String escapeUserName(String userName) {
        if (userName == null) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        for (char c : userName.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || USER_UNRESERVED.indexOf(c) >= 0) {
                b.append(c);
            } else {
                // Each disallowed character becomes the %XX form of its UTF-8 bytes. A space
                // becomes %20, and é (two bytes) becomes %C3%A9.
                for (byte x : String.valueOf(c).getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
                    b.append('%').append(String.format(Locale.ROOT, "%02X", x & 0xff));
                }
            }
        }
        return b.toString();
    }

    /** A phone number loses its visual separators; any other user name stays as it is. */
    public static String normalizeUser(String userName) {
        if (userName == null) {
            return "";
        }
        String stripped = userName.replaceAll("[\\s\\-().]", "");
        // Example: "+1 (23) 45-6" strips to "+123456", which matches and is returned. "alice.b"
        // strips to "aliceb", which is not a number, so "alice.b" comes back unchanged.
        if (stripped.matches("\\+?[0-9*#]+")) {
            return stripped;
        }
        return userName;
    }

    /** The caller withheld their identity (anonymous, restricted, ...). */
    public static boolean isHiddenUser(String userName) {
        if (userName == null) {
            return false;
        }
        for (String hidden : HIDDEN_USERS) {
            // The match ignores case and surrounding spaces, so " Anonymous " counts.
            if (hidden.equalsIgnoreCase(userName.trim())) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSipScheme(String scheme) {
        return "sip".equalsIgnoreCase(scheme) || "sips".equalsIgnoreCase(scheme) || "tel".equalsIgnoreCase(scheme);
    }

    private static String unescape(String value) {
        // Strings without % are returned as they are, so a literal + never reaches the decoder.
        if (value.indexOf('%') < 0) {
            return value;
        }
        try {
            // URLDecoder turns + into a space, so + is escaped first to keep it. An invalid escape
            // throws, and the input comes back unchanged.
            return java.net.URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }
}
