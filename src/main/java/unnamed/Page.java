/*
 * Screens, toolbar actions and list filters in one enum; fromOrdinal turns an int back into a
 * constant and treats the toolbar home id specially.
 */
package unnamed;

public enum Page {
    INTRODUCTION,
    TOPUP,
    PACKAGES,
    INVOICE,
    SETTINGS,
    DEV_SETTINGS,
    CALLLIST,
    REDEEM_CODE,
    HELP,
    ALIAS_CLI,
    INVITE_FRIENDS,
    DELETE_ALL_LOGS,
    SHOW_ALL_CONTACTS,
    SHOW_FREE_CONTACTS,
    SHOW_FAVORITES_CONTACTS,
    SHOW_FOREIGN_CONTACTS,
    NEW_CHAT,
    NEW_GROUP_CHAT,
    JOIN_GROUP_CHAT,
    MARK_MESSAGES_AS_READ,
    CREATE_CONTACT,
    BACK_BUTTON,
    ADD_SMILEY,
    ADD_CONTACT,
    SAVE_CONTACT,
    EDIT_CONTACT,
    SHOW_LOG_DROPDOWN,
    SHOW_LOG_ALL,
    SHOW_LOG_MESSAGES,
    SHOW_LOG_CALLS,
    START_CALL,
    EDIT_FAVORITE,
    SEARCH_CONTACT,
    SEARCH_MESSAGE_THREAD,
    SEARCH_CALL_LOG,
    GROUP_CHAT_DESCRIPTION,
    OVERFLOW_MENU,
    LOCATION_SEARCH_ADDRESS,
    LOCATION_TOGGLE_PLACES,
    LOCATION_SETTINGS,
    EXCEPTION,
    ACCEPT_GROUP_CHAT_MEMBER,
    GROUP_LEAVE,
    GROUP_INFO,
    GROUP_INVITE,
    GROUP_CHANGE_DESCRIPTION,
    FILTER_CONTACTS_ALL,
    FILTER_CONTACTS_XMPP,
    FILTER_CONTACTS_PHONE,
    FILTER_CONTACTS_FAVORITES,
    FILTER_CONTACTS_FOREIGN,
    FILTER_LOGS_ALL,
    FILTER_LOGS_INCOMING,
    FILTER_LOGS_OUTGOING,
    FILTER_LOGS_MISSED,
    CHAT_MUTE;

    /**
     * The home id is checked before the range test, so it wins over any ordinal. Otherwise
     * ordinals 0–55 map directly: 21 also gives BACK_BUTTON, while 40 and 56 give EXCEPTION.
     * Appending constants keeps existing ordinals, but inserting one shifts every later value.
     */
    public static Page fromOrdinal(int idx) {
        Page[] everyValue = values();

        try {
            // the toolbar's home button id maps to the back button
            if (idx == android.R.id.home) {
                return BACK_BUTTON;
            }
        } catch (Exception e) {
        }

        if (idx >= 0 && idx < everyValue.length) {
            return everyValue[idx];
        }

        return EXCEPTION;
    }
}
