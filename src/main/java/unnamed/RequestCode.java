/*
 * Request codes for activity results and permission prompts, decoded from their ordinal;
 * PermissionType uses the ASK_* constants.
 */
package unnamed;

public enum RequestCode {
    GALLERY_IMAGE_VIDEO,
    GALLERY_IMAGE,
    GALLERY_IMAGE_SEND,
    CAPTURE_IMAGE,
    GALLERY_VIDEO,
    CAPTURE_VIDEO,
    FINISH_FROM_MAINPAGER,
    START_MAINPAGER,
    FINISH_FROM_VERIFICATION,
    FROM_GEO_SETTINGS,
    GET_LOCATION,
    GALLERY_AUDIO,
    EXCEPTION,
    GET_XMPP_CONTACT,
    SHARE_CONTACT,
    GET_GROUP_CHAT_MEMBERS,
    ASK_CONTACTS_PERMISSION,
    ASK_STORAGE_PERMISSION,
    ASK_CONTACT_STORAGE_PERMISSION,
    ASK_LOCATION_PERMISSION,
    ASK_MICROPHONE_PERMISSION,
    ASK_CAMERA_PERMISSION,
    ASK_BACKGROUND_PERMISSION,
    PICK_NOTIFICATION_SOUND;

    /**
     * EXCEPTION sits at ordinal 12, so fromOrdinal(12) and any index outside 0–23 both return it.
     * Inserting a constant shifts every later ordinal.
     */
    public static RequestCode fromOrdinal(int idx) {
        RequestCode[] everyValue = values();

        if (idx >= 0 && idx < everyValue.length) {
            return everyValue[idx];
        }

        return EXCEPTION;
    }
}
