/*
 * Contact list filters; fromOrdinal decodes an int back to a constant, and toFilter maps it to the
 * matching Page filter.
 */
package unnamed;

public enum ContactFilter {
    CONTACTS_ALL,
    CONTACTS_XMPP,
    CONTACTS_PHONE,
    CONTACTS_FAVORITES,
    CONTACTS_FOREIGN,
    EXCEPTION;

    public static ContactFilter fromOrdinal(int idx) {
        ContactFilter[] everyValue = values();

        if (idx >= 0 && idx < everyValue.length) {
            return everyValue[idx];
        }

        return EXCEPTION;
    }

    /**
     * Compares against ordinals directly, so EXCEPTION's ordinal 5 and any other unmatched int
     * fall back to FILTER_CONTACTS_ALL; for example, 2 gives FILTER_CONTACTS_PHONE.
     */
    public static Page toFilter(int filter) {
        if (filter == CONTACTS_ALL.ordinal()) {
            return Page.FILTER_CONTACTS_ALL;
        }

        if (filter == CONTACTS_XMPP.ordinal()) {
            return Page.FILTER_CONTACTS_XMPP;
        }

        if (filter == CONTACTS_PHONE.ordinal()) {
            return Page.FILTER_CONTACTS_PHONE;
        }

        if (filter == CONTACTS_FAVORITES.ordinal()) {
            return Page.FILTER_CONTACTS_FAVORITES;
        }

        if (filter == CONTACTS_FOREIGN.ordinal()) {
            return Page.FILTER_CONTACTS_FOREIGN;
        }

        return Page.FILTER_CONTACTS_ALL;
    }
}
