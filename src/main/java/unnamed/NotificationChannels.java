/*
 * Creates and deletes the platform notification channels listed in NotificationChannelType, and
 * does nothing below API 26, where channels do not exist. Each public entry point checks the
 * Context and the NotificationManager, logs and returns on null, then walks every constant.
 * createChannels adds only missing channels, so an existing channel keeps the settings it was
 * created with. Calling deleteChannels and then createChannels rebuilds the channels from the
 * current AppConfig settings. createChannel repeats the per-channel steps of that loop for a
 * single type.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import net.vtr.softphone.R;

public class NotificationChannels
{
    /**
     * Delete the existing notification channels.
     */
    public static void deleteChannels(final Context context)
    {
        // A null context is logged and ends the call before any lookup.
        if (!isContextValid(context)) return;

        if (!supportsChannels()) return;

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!isManagerValid(notificationManager)) return;

        // Deletes only channels that currently exist, so a second call finds none and does
        // nothing.
        for(NotificationChannelType channelType: NotificationChannelType.values())
            if (channelExists(notificationManager, channelType))
            {
                if (!isManagerValid(notificationManager)) break;
                if (!supportsChannels()) break;
                deleteChannel(notificationManager, channelType);
            }
    }

    /**
     * Annotated for API 26, so callers must check supportsChannels first; the method repeats that
     * check itself.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void deleteChannel(final NotificationManager notificationManager,
                                      final NotificationChannelType channelType)
    {
        if (!isManagerValid(notificationManager)) return;
        if (!supportsChannels()) return;

        notificationManager.deleteNotificationChannel(channelType.channelId);
    }

    /**
     * Create the notification channels, only on API 26+.
     */
    public static void createChannels(final Context context)
    {
        if (!isContextValid(context)) return;

        if (!supportsChannels()) return;

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!isManagerValid(notificationManager)) return;

        // Existing channels are skipped, so AppConfig changes made after creation do not reach
        // them here.
        for(NotificationChannelType channelType: NotificationChannelType.values())
            if (!channelExists(notificationManager, channelType))
            {
                if (!isContextValid(context)) break;
                if (!isManagerValid(notificationManager)) break;
                NotificationChannel channel = new NotificationChannel(
                    channelType.channelId,
                    context.getString(channelType.nameResId),
                    channelType.importance);
                channel.setDescription(context.getString(channelType.descriptionResId));
                // Each capability needs both the channel flag and the user setting. For example,
                // ERROR vibrates only while vibration is enabled in AppConfig, and INFO never
                // does.
                channel.enableVibration(channelType.vibrationEnabled && AppConfig.getInstance().isEnableNotificationVibration());
                channel.enableLights(channelType.lightsEnabled && AppConfig.getInstance().isEnableNotificationLights());
                // The light color is set even when lights are disabled for the channel.
                channel.setLightColor(ContextCompat.getColor(context, R.color.notification_light_color));
                channel.setShowBadge(channelType.badgeEnabled);
                // Sound needs the channel flag, the sound setting and a default sound string with
                // text. If any of these is missing, setSound is not called and the channel keeps
                // the platform's default sound setting.
                if (channelType.soundEnabled && AppConfig.getInstance().isEnableNotificationSound() &&
                    ValueChecks.hasText(AppConfig.getInstance().getStringById(R.string.default_notification_sound)))
                {
                    channel.setSound(Uri.parse(AppConfig.getInstance().getStringById(R.string.default_notification_sound)),
                                     new AudioAttributes.Builder()
                                         .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                         .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                                         .build());
                }
                notificationManager.createNotificationChannel(channel);
            }
    }

    /**
     * Builds and registers one channel with the same settings as the loop in createChannels, but
     * does not check whether it already exists.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createChannel(final Context context,
                                      final NotificationManager notificationManager,
                                      final NotificationChannelType channelType)
    {
        if (!isContextValid(context)) return;
        if (!isManagerValid(notificationManager)) return;

        NotificationChannel channel = new NotificationChannel(channelType.channelId,
                                                              context.getString(channelType.nameResId),
                                                              channelType.importance);

        channel.setDescription(context.getString(channelType.descriptionResId));
        channel.enableVibration(channelType.vibrationEnabled && AppConfig.getInstance().isEnableNotificationVibration());
        channel.enableLights(channelType.lightsEnabled && AppConfig.getInstance().isEnableNotificationLights());
        channel.setLightColor(ContextCompat.getColor(context, R.color.notification_light_color));
        channel.setShowBadge(channelType.badgeEnabled);

        if (channelType.soundEnabled && AppConfig.getInstance().isEnableNotificationSound() &&
            ValueChecks.hasText(AppConfig.getInstance().getStringById(R.string.default_notification_sound)))
        {
            channel.setSound(Uri.parse(AppConfig.getInstance().getStringById(R.string.default_notification_sound)),
                             new AudioAttributes.Builder()
                                 .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                 .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                                 .build());
        }

        notificationManager.createNotificationChannel(channel);
    }

    /**
     * API 26 is the level that added NotificationChannel and the channel methods of
     * NotificationManager.
     */
    private static boolean supportsChannels() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O; }

    private static boolean channelExists(final NotificationManager notificationManager,
                                         final NotificationChannelType channelType)
    {
        // Evaluates as (channelType != null && supportsChannels()) ? lookup : false, so a null
        // type or an older platform reports no channel without calling the manager.
        return channelType != null && supportsChannels() ?
            notificationManager.getNotificationChannel(channelType.channelId) != null : false;
    }

    private static boolean isContextValid(final Context context)
    {
        // Logs a null context and returns false, so callers can return early.
        if (context == null)
        {
            Logger.logError(NotificationChannels.class, "Context is null!");
            return false;
        }
        else return true;
    }

    private static boolean isManagerValid(final NotificationManager notificationManager)
    {
        // Logs a null manager and returns false, so the loops can stop before any manager call.
        if (notificationManager == null)
        {
            Logger.logError(NotificationChannels.class, "NotificationManager is null!");
            return false;
        }
        else return true;
    }
}
