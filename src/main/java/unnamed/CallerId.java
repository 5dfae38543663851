package unnamed;

import android.text.TextUtils;

public final class CallerId {

    public String rawValue = "";
    public String displayName = "";
    public String userName = "";
    public String host = "";
    public String scheme = "";

    @Override
    public final String toString() {
        return toFormattedString(true);
    }

    /**
     * Format components into a SIP address like:
     * {@code Display Name <sip:user@host>}
     * @param fancy true means prepend the display name
     * @return the formatted address
     */
    public final String toFormattedString(boolean fancy) {
        StringBuilder b = new StringBuilder();
        // An empty or null scheme falls back to "sip".
        if(TextUtils.isEmpty(scheme))
            b.append("<sip:");
        else
            b.append("<").append(scheme).append(":");

        // The "@" appears only with a user name. Host is always appended, so all-empty fields give
        // "<sip:>".
        if (!TextUtils.isEmpty(userName)) {
            b.append(SipAddressParser.escapeUserName(userName)).append("@");
        }
        b.append(host);
        b.append(">");

        // The display name is inserted in front afterwards, giving "Name <sip:user@host>". It is
        // left out when fancy is false or the name is empty.
        if (fancy && !TextUtils.isEmpty(displayName)) {
            // Prepend the display name, separated by a space
            b.insert(0, " ");
            b.insert(0, displayName);
        }
        return b.toString();
    }

    /**
     * The same user and host part as toFormattedString, without scheme, brackets or display name.
     */
    private String toUserAtHostString() {
        StringBuilder b = new StringBuilder();
        if (!TextUtils.isEmpty(userName))
            b.append(SipAddressParser.escapeUserName(userName)).append("@");
        b.append(host);
        return b.toString();
    }
}
