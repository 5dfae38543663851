/*
 * Context menu actions decoded from int ordinals. EXCEPTION sits at ordinal 14, before
 * DELETE_GROUP_CHAT_MEMBER at 15, so fromOrdinal(14) and any index outside 0–15 both yield
 * EXCEPTION.
 */
package unnamed;

public enum ContextAction {
    CALL_FROM_LOGS,
    MESSAGE_FROM_LOGS,
    DELETE_LOG,
    CREATE_CONTACT,
    DELETE_MESSAGE_THREAD,
    DELETE_CONTACT,
    EDIT_CONTACT,
    SHOW_CONTACT_DETAIL,
    CALL_FROM_MESSAGES,
    DELETE_MESSAGE,
    CALL_NUMBER,
    SHOW_CONTACT,
    COPY_TO_CLIPBOARD,
    SHARE,
    EXCEPTION,
    DELETE_GROUP_CHAT_MEMBER;

    public static ContextAction fromOrdinal(int idx) {
        ContextAction[] everyValue = values();

        if (idx >= 0 && idx < everyValue.length) {
            return everyValue[idx];
        }

        return EXCEPTION;
    }
}
