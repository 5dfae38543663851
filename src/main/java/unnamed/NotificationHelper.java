/*
 * Posts and removes the app's status-bar notifications through the system NotificationManager and
 * keeps NotificationStore in step with what is shown. Per-sender notices use ids derived from the
 * sender string's hashCode, with the call kind's ordinal added for call notices, so the cancel
 * methods rebuild the same ids from the sender lists NotificationStore returns and then delete the
 * stored records. The registration notice and the ongoing-call notice each use one fixed id, so a
 * new post replaces the previous one. Other classes call applyAlertSettings to add vibration,
 * sound and light to their own builders, and loadNotificationIcon to get a large icon.
 */
package unnamed;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.List;

import net.vtr.softphone.R;

public class NotificationHelper {

    /**
     * Removes the notice under the fixed id that OngoingCallNotification posts to; with a null
     * context nothing happens.
     */
    public static void cancelOngoingCallNotification(Context context) {
        NotificationManager notificationManager = getNotificationManager(context);
        if (notificationManager != null) {
            notificationManager.cancel(2983746);
        }
    }

    /**
     * Both the success and the failure variant of showRegistrationNotification are posted under
     * this one id, so this call clears either.
     */
    public static void cancelRegistrationNotification(Context context) {
        NotificationManager notificationManager = getNotificationManager(context);
        if (notificationManager != null) {
            notificationManager.cancel(6516516);
        }
    }

    /**
     * Cancels one call notice per sender SIP that NotificationStore lists, then clears the stored
     * call records even when the list is empty or no manager is available. Each id is
     * sender.hashCode() plus the call ordinal, matching cancelNotification for the call kind; for
     * a sender "abc" that is 96354 plus NotificationKind.call.ordinal(). A null entry throws,
     * which stops the loop and skips the store deletion; the exception is only printed.
     */
    public static void cancelCallNotifications(Context context) {
        try {
            List<String> senders = NotificationStore.getCallSenderSips(context);
            if (ValueChecks.hasListItems(senders)) {
                NotificationManager notificationManager = getNotificationManager(context);
                if (notificationManager != null) {
                    for (String sip : senders) {
                        notificationManager.cancel(sip.hashCode() + NotificationKind.call.ordinal());
                    }
                }
            }
            NotificationStore.deleteCallNotifications(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as cancelCallNotifications, except message ids are the sender JID's plain
     * hashCode with no ordinal added.
     */
    public static void cancelMessageNotifications(Context context) {
        try {
            List<String> senders = NotificationStore.getMessageSenderJids(context);
            if (ValueChecks.hasListItems(senders)) {
                NotificationManager notificationManager = getNotificationManager(context);
                if (notificationManager != null) {
                    for (String jid : senders) {
                        notificationManager.cancel(jid.hashCode());
                    }
                }
            }
            NotificationStore.deleteMessageNotifications(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels a single sender's notice with the same id rule as the methods above: call ordinal
     * added for calls, bare hashCode for every other kind. The stored record is deleted only when
     * a NotificationManager was obtained; a null value throws inside the try and is only printed.
     */
    public static void cancelNotification(Context context, String value, NotificationKind kind) {
        try {
            NotificationManager notificationManager = getNotificationManager(context);
            if (notificationManager != null) {
                if (kind != NotificationKind.call) {
                    notificationManager.cancel(value.hashCode());
                } else {
                    notificationManager.cancel(value.hashCode() + NotificationKind.call.ordinal());
                }
                NotificationStore.deleteNotification(context, value, kind);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears every posted notice of this app, the fixed-id ones included, and wipes
     * NotificationStore.
     */
    private static void cancelAllNotifications(Context context) {
        try {
            NotificationManager notificationManager = getNotificationManager(context);
            if (notificationManager != null) {
                notificationManager.cancelAll();
            }
            NotificationStore.deleteAllNotifications(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a large icon, or null when the context is null or any step throws. A non-negative
     * sourceType makes it look up the contact photo and crop it to a circle; if that yields null,
     * a square letter avatar is drawn at the platform's large-icon width with 16 dp padding.
     */
    static Bitmap loadNotificationIcon(Context context, ContactRecord contact) {
        String displayName = null;
        Bitmap icon = null;
        try {
            if (context != null) {
                if (contact != null && contact.sourceType >= 0) {
                    icon = AvatarBitmaps.toCircleBitmap(new ContactsReader(context).loadContactPhoto(contact.sourceType, false));
                }
                if (icon == null) {
                    if (contact != null && ValueChecks.hasText(contact.getDisplayName())) {
                        displayName = contact.getDisplayName();
                    }
                    int iconColor;
                    // A name-based colour is used only when random icon colours are enabled and a
                    // name exists; without a contact or name the avatar has no name and the
                    // circular_icon_background colour.
                    if (AppConfig.getInstance().isCircularIconColorRandomEnabled() && ValueChecks.hasText(displayName)) {
                        iconColor = ColorGenerator.generateColor(displayName,  200);
                    } else {
                        iconColor = ContextCompat.getColor(context, R.color.circular_icon_background);
                    }
                    int iconSize = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                    int paddingPx = UiUtils.dpToPixels(16, context);
                    icon = AvatarBitmaps.createLetterAvatar(context, iconSize, iconSize, iconColor, displayName, paddingPx);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return icon;
    }

    /**
     * Nothing is posted until an account exists. Success is assumed while preferences are not yet
     * initialised, or when AccountManager2 reports ready; the old notice is then cancelled and a
     * new one posted only if show_registration_notification is set, so with that flag off a
     * success just clears a previous error.
     */
    public static void showRegistrationNotification(Context context) {
        if (!AppConfig.getInstance().isAccountCreated()) {
            return;
        }
        if (context == null) {
            Logger.logError(NotificationHelper.class, "Cancel buildRegisterNotification, Context is null");
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            Logger.logError(NotificationHelper.class, "Cancel buildRegisterNotification, NotificationManager is null");
            return;
        }
        boolean showSuccess = AppConfig.getInstance().getBooleanById(R.bool.show_registration_notification);
        boolean isSuccess = !AppConfig.getInstance().isPrefsInit() || AccountManager2.isReady();
        if (isSuccess) {
            cancelRegistrationNotification(context);
            if (showSuccess) {
                Intent notificationIntent = new Intent();
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                String alertText = context.getResources().getString(R.string.notification_connection_success_msg);
                String alertTitle = context.getResources().getString(R.string.notification_connection_success_title, context.getString(R.string.app_name));
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(alertText);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationChannelType.INFO.channelId);
                builder.setContentIntent(contentIntent);
                builder.setSmallIcon(R.drawable.stat_notify_reg_ok);
                builder.setOngoing(true);
                builder.setAutoCancel(false).setDefaults(32).setTicker(alertTitle).setContentTitle(alertTitle).setContentText(alertText).setStyle(style);
                notificationManager.notify(6516516, builder.build());
            }
        } else if (AppConfig.getInstance().getBooleanById(R.bool.show_registration_failed_notification)) {
            Intent notificationIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            String alertText;
            // Both logins down gives the combined text, SIP down gives the SIP text, and the last
            // branch is taken whenever SIP reports logged in, whatever the XMPP state.
            if (!AccountManager2.isSipLoggedIn() && !AccountManager2.isXmppLoggedIn()) {
                alertText = context.getResources().getString(R.string.notification_connection_error_msg_xmpp_and_sip);
            } else if (!AccountManager2.isSipLoggedIn()) {
                alertText = context.getResources().getString(R.string.notification_connection_error_msg_sip);
            } else {
                alertText = context.getResources().getString(R.string.notification_connection_error_msg_xmpp);
            }
            String alertTitle = context.getString(R.string.notification_connection_error_title);
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(alertText);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationChannelType.ERROR.channelId);
            builder.setContentIntent(contentIntent);
            builder.setSmallIcon(R.drawable.stat_notify_error);
            builder.setOngoing(true);
            builder.setAutoCancel(false);
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setTicker(alertTitle).setContentTitle(alertTitle).setContentText(alertText).setStyle(style).setDefaults(32);
            notificationManager.notify(6516516, builder.build());
        }
    }

    /**
     * While any call is active the builder is returned untouched, so none of these settings apply
     * during a call. Enabled vibration uses the system default; otherwise a one-element zero
     * pattern sets no vibration. Sound and lights are changed only when AccountManager2 is not
     * pending.
     */
    static void applyAlertSettings(NotificationCompat.Builder notificationBuilder) {
        int numberOfCalls = CallRegistry.getInstance().countActive();
        if (numberOfCalls > 0) {
            return;
        }
        if (AppConfig.getInstance().isEnableNotificationVibration()) {
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        } else {
            notificationBuilder.setVibrate(new long[]{0});
        }
        if (!AccountManager2.isPending()) {
            // Sound needs both the setting and a non-empty default_notification_sound string,
            // which is parsed as a URI; otherwise sound is cleared with a null URI.
            if (AppConfig.getInstance().isEnableNotificationSound() && ValueChecks.hasText(AppConfig.getInstance().getStringById(R.string.default_notification_sound))) {
                Uri notificationSound = Uri.parse(AppConfig.getInstance().getStringById(R.string.default_notification_sound));
                // Sound is played on the notification stream (with sonification audio attributes
                // from Lollipop on)
                notificationBuilder.setSound(notificationSound, AudioManager.STREAM_NOTIFICATION);
            } else {
                notificationBuilder.setSound((Uri) null);
            }
            if (AppConfig.getInstance().isEnableNotificationLights()) {
                // The light blinks 2000 ms on and 4000 ms off, its colour read through the
                // builder's own context.
                notificationBuilder.setLights(ContextCompat.getColor(notificationBuilder.mContext, R.color.notification_light_color), 2000, 4000);
            }
        }
    }

    /**
     * Vibrates once for the given milliseconds; a null context or missing service does nothing,
     * and failures are ignored.
     */
    private static void vibrateFor(Context context, int time) {
        try {
            Vibrator vibrator = getVibrator(context);
            if (vibrator != null) {
                vibrator.vibrate(time);
            }
        } catch (Exception e) {
        }
    }

    /**
     * A repeat index of -1 plays the pattern once without looping.
     */
    private static void vibrateWithPattern(Context context, long[] pattern) {
        try {
            Vibrator vibrator = getVibrator(context);
            if (vibrator != null) {
                vibrator.vibrate(pattern, -1);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Every caller in this class checks the result for null before use.
     */
    private static NotificationManager getNotificationManager(Context context) {
        return context != null ? (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE) : null;
    }

    private static Vibrator getVibrator(Context context) {
        return context != null ? (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE) : null;
    }

    /**
     * Public form of vibrateWithPattern with the same behaviour: alternating off and on durations
     * in milliseconds, played once, errors ignored.
     */
    public static void vibratePattern(Context context, long[] pattern) {
        try {
            Vibrator vibrator = getVibrator(context);
            if (vibrator != null) {
                vibrator.vibrate(pattern, -1);
            }
        } catch (Exception e) {
            // Do nothing
        }
    }
}
