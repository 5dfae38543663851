/*
 * Lists each notification channel the app uses, with its platform id, name and description string
 * resources, importance, and flags for sound, vibration, lights and badge. NotificationChannels
 * turns every constant into a platform channel on API 26 and later. MissedCallNotifier picks
 * MISSED_CALL or ONGOING_CALL by channelId.
 */
package unnamed;

import android.app.NotificationManager;

import net.vtr.softphone.R;

public enum NotificationChannelType
{
    /**
     * Three constants (CHAT, GROUP_CHAT and MISSED_CALL) use high importance with every flag set.
     * ONGOING_CALL keeps only the badge, INFO keeps none, and ERROR keeps only vibration.
     */
    CHAT("NOTIFICATION_CHANNEL_CHAT", R.string.notifchannel_name_chat,
         R.string.notifchannel_description_chat, NotificationManager.IMPORTANCE_HIGH,
         true, true, true, true),

    GROUP_CHAT("NOTIFICATION_CHANNEL_GROUP_CHAT", R.string.notifchannel_name_groupchat,
               R.string.notifchannel_description_groupchat, NotificationManager.IMPORTANCE_HIGH,
               true, true, true, true),

    MISSED_CALL("NOTIFICATION_CHANNEL_MISSED_CALL", R.string.notifchannel_name_missed_call,
                R.string.notifchannel_description_missed_call, NotificationManager.IMPORTANCE_HIGH,
                true, true, true, true),

    ONGOING_CALL("NOTIFICATION_CHANNEL_ONGOING_CALL", R.string.notifchannel_name_ongoing_call,
                 R.string.notifchannel_description_ongoing_call, NotificationManager.IMPORTANCE_LOW,
                 false, false, false, true),

    INFO("NOTIFICATION_CHANNEL_INFO", R.string.notifchannel_name_info,
         R.string.notifchannel_description_info, NotificationManager.IMPORTANCE_LOW,
         false, false, false, false),

    ERROR("NOTIFICATION_CHANNEL_ERROR", R.string.notifchannel_name_error,
          R.string.notifchannel_description_error, NotificationManager.IMPORTANCE_LOW,
          false, true, false, false);

    /**
     * The key the platform stores the channel under. Changing it creates a separate channel
     * instead of altering the one already registered.
     */
    public final String channelId;
    public final int nameResId;
    public final int descriptionResId;
    /**
     * A NotificationManager importance constant, fixed when the channel is first created.
     */
    public final int importance;
    /**
     * The sound, vibration and lights flags are upper limits: NotificationChannels turns each on
     * only when the matching AppConfig setting is also on. Sound further needs a default sound
     * string with text. The badge flag is applied as is.
     */
    public final boolean soundEnabled;
    public final boolean vibrationEnabled;
    public final boolean lightsEnabled;
    public final boolean badgeEnabled;

    NotificationChannelType(final String channelId,
                            final int nameResId,
                            final int descriptionResId,
                            final int importance,
                            final boolean soundEnabled,
                            final boolean vibrationEnabled,
                            final boolean lightsEnabled,
                            final boolean badgeEnabled)
    {
        this.channelId = channelId;
        this.nameResId = nameResId;
        this.descriptionResId = descriptionResId;
        this.importance = importance;
        this.soundEnabled = soundEnabled;
        this.vibrationEnabled = vibrationEnabled;
        this.lightsEnabled = lightsEnabled;
        this.badgeEnabled = badgeEnabled;
    }
}
