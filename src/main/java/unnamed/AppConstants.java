/*
 * Compile-time constants shared across the app: intent extra keys, database and table names,
 * preference keys, byte sizes and millisecond durations. Code matches on the string values, not
 * the field names. Renaming a field is harmless, but changing a value stops matching anything
 * already stored or sent under the old value.
 */
package unnamed;

public final class AppConstants {
    public static final String EXTRA_GROUP_CHAT = "extra_group_chat";
    public static final String EXTRA_GROUP_CHAT_NAME = "extra_group_chat_name";
    public static final String EXTRA_FROM_GROUP_CHAT = "extra_from_group_chat";
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_IMAGE_ATTACHMENT = "extra_image_attachment";
    public static final String EXTRA_IMAGE_SEND = "extra_image_send";
    public static final String EXTRA_GEO_LOCATION = "extra_geo_location";
    public static final String EXTRA_PHONE_TYPE = "extra_phone_type";
    public static final String EXTRA_SETTING_TITLE = "extra_setting_title";
    public static final String EXTRA_SETTING = "extra_setting";
    public static final String EXTRA_CHOOSE_CONTACT = "extra_choose_contact";
    public static final String EXTRA_CHOOSE_XMPP_CONTACT = "extra_choose_xmpp__contact";
    public static final String EXTRA_SHARE_CONTACT = "extra_share_contact";
    /**
     * Database file name; SettingsMigrator opens ContactDatabaseHelper with it to migrate the
     * contact tables.
     */
    public static final String DATABASE_NAME = "forfone_db";
    public static final int DEFAULT_PAGE_SIZE = 20;
    /**
     * The contacts, phone and email table names also appear as literals inside SettingsMigrator's
     * SQL, so changing one of these values leaves those statements pointing at the old name.
     */
    public static final String TABLE_CONTACTS = "contacts";
    public static final String TABLE_PHONE = "phone";
    public static final String TABLE_EMAIL = "email";
    public static final String TABLE_MESSAGES = "messages";
    public static final String TABLE_GROUP_MESSAGES = "group_messages";
    public static final String TABLE_GROUP_DETAILS = "group_details";
    public static final String TABLE_ROSTER_VCARD = "roster_vcard";
    public static final String TABLE_ROSTER_VCARD_NUMBER = "roster_vcard_number";
    public static final String TABLE_HISTORY = "history";
    public static final String TABLE_ATTACHMENT = "attachment";
    public static final String JID = "jid";
    public static final String CURRENT_TAB = "current_tab";
    public static final String TABLE_GROUP_MEMBER = "group_member";
    public static final String TABLE_NOTIFICATION = "notification";
    /**
     * A binary megabyte, 1024 * 1024 = 1,048,576 bytes. The long literals keep multiples such as
     * TWO_MEGABYTES (2,097,152) in long arithmetic.
     */
    public static final long ONE_MEGABYTE = 1024L * 1024L;
    public static final long TWO_MEGABYTES = 2 * ONE_MEGABYTE;
    public static final String AUDIO_FILE_EXTENSION = "m4a";
    /**
     * In seconds, unlike the millisecond values further down.
     */
    public static final int DEFAULT_TIMEOUT_SECONDS = 30;
    public static final String CONTACT_LIST_ID = "contact_list_id";
    public static final String LOG_LIST_ID = "log_list_id";
    public static final String OUTLINE = "outline";
    /**
     * Fixed int codes, separate from the RequestCode enum, whose ordinals run 0 to 23.
     */
    public static final int REQUEST_CODE_PRIMARY = 2983746;
    public static final int REQUEST_CODE_SECONDARY = 6516516;
    public static final String TYPE = "type";
    public static final String EXPIRES = "expires";
    public static final String SENDER_JID = "sender_jid";
    public static final String ROOM_JID = "room_jid";
    public static final String FULL_MESSAGE = "full_message";
    public static final String SENDER_NAME = "sender_name";
    public static final String ROOM_DESCRIPTION = "room_description";
    public static final String SENDER_SIP = "sender_sip";
    public static final String SENDER_NUMBER = "sender_number";
    public static final String MESSAGE = "message";
    public static final String GOOGLE_SENT_TIME = "google.sent_time";
    public static final String PREFS_CONTACT_PERMISSION_RATIONALE_SHOWN = "prefs_contact_permission_rationale_shown";
    public static final String PREFS_STORAGE_PERMISSION_RATIONALE_SHOWN = "prefs_storage_permission_rationale_shown";
    public static final String PREFS_CONTACT_STORAGE_PERMISSION_RATIONALE_SHOWN = "prefs_contact_storage_permission_rationale_shown";
    public static final String PREFS_FAVORITE_EMOJIS = "prefs_favorite_emojis";
    public static final String PREFS_SMILEY_CONTAINER_HEIGHT = "prefs_smiley_container_height";
    public static final String PREFS_GOOGLE_PLAY_SERVICE_ERROR = "prefs_google_play_service_error";
    public static final String RESTART_THIS_ACTIVITY = "restart_this_activity";
    /**
     * VALUE_THREE feeds TIMEOUT_MS below, so changing it also changes that timeout.
     */
    public static final int VALUE_ONE = 1;
    public static final int VALUE_TWO = 2;
    public static final int VALUE_THREE = 3;
    /**
     * 45 * 1000 = 45,000 ms.
     */
    public static final int TIMEOUT_LONG_MS = 45 * 1000;
    /**
     * 3 * 500 = 1,500 ms.
     */
    public static final int DELAY_SHORT_MS = 3 * 500;
    /**
     * 5 * 60 * 1000 = 300,000 ms, five minutes; this is well within int range.
     */
    public static final int INTERVAL_LONG_MS = 5 * 60 * 1000;
    /**
     * 5 * VALUE_THREE * 1000 = 5 * 3 * 1000 = 15,000 ms.
     */
    public static final int TIMEOUT_MS = 5 * VALUE_THREE * 1000;
    /**
     * The stored key of this constant and of EXTRA_URL lacks the "extra_" prefix the other extras
     * use, so match on the value rather than on the pattern.
     */
    public static final String EXTRA_DESTINATION_NUMBER = "destination_number";
    public static final String EXTRA_CALL_SENDER_SIP = "extra_call_sender_sip";
    public static final String EXTRA_INCOMING_CALL_NUMBER = "extra_incoming_call_number";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_NAME_OUTGOING_CALL = "extra_name_outgoing_call";
    public static final String EXTRA_NAME_CONTACT_ID = "extra_name_contact_id";
    public static final String EXTRA_NUMBER_OUTGOING_CALL = "extra_number_outgoing_call";
    public static final String EXTRA_DISPLAY_NUMBER_OUTGOING_CALL = "extra_display_number_outgoing_call";
    public static final String EXTRA_OUTGOING_VIDEO_CALL = "extra_outgoing_video_call";
    public static final String EXTRA_NOTIFICATION_TYPE = "extra_notification_type";
    public static final String EXTRA_MEMBERS_TO_INVITE = "extra_members_to_invite";
}
