/*
 * Builds and posts an Android notification for one incoming chat message on a background task,
 * from either a push payload map or a chat message object. buildNotification turns either source
 * into a MissedCallEntry and rejects invalid or muted input. It then stores the entry, reads back
 * the stored entries for that sender and kind, and passes them to buildChatNotification. That
 * method renders them in a messaging style with open and dismiss intents and, depending on
 * settings, call and reply actions. The senderJid field is set in buildNotification and read by
 * the intent code, so that code only works after it is set.
 */
package unnamed;

import androidx.core.app.NotificationCompat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import com.bribevik.sip.MainApplication;
import com.bribevik.sip.utils.notification.NotificationBroadcastReceiver;

import java.util.List;
import java.util.Map;

import net.vtr.softphone.R;

public final class MessageNotificationTask2 extends EventAsyncTask<Object, String, Boolean> {
    /**
     * Push payload source; null when the task was built from a message.
     */
    private final Map<String, String> extras;
    private final ChatMessage3 message;
    /**
     * Bare sender JID, filled in by buildNotification; the intent builders call hashCode on it, so
     * it must be set before they run.
     */
    private String senderJid = null;

    /**
     * Each constructor sets exactly one source and leaves the other null, so buildNotification
     * normally runs just one of its two input branches.
     */
    public MessageNotificationTask2(final ChatMessage3 message) {
        this.extras = null;
        this.message = message;
    }

    public MessageNotificationTask2(final Map<String, String> extras) {
        this.extras = extras;
        this.message = null;
    }

    @Override
    protected Boolean doInBackground(final Object[] objects) {
        return buildNotification();
    }

    @Override
    public void onPostExecute(final Boolean success) {
        // A false result from any early exit or a caught exception is logged here; a muted sender
        // also logs its own warning first.
        super.onPostExecute(success);
        if (!success) Logger.logError(this, "Building the notification has failed!");
    }

    /**
     * Returns true only when a notification was actually posted; every rejection path and any
     * exception thrown inside the try yield false.
     */
    private Boolean buildNotification() {
        try {
            final Context context = MainApplication.getInstance();
            if (null == context) {
                Logger.logError(this, "Error: trying to create a message notification with null Context");
                return false;
            }
            final MissedCallEntry entry = new MissedCallEntry();
            entry.type = NotificationKind.message;

            ContactRecord contact = null;

            if (null != extras) {
                final String type = extras.get("type");
                // The payload's type field must equal the message kind's name; a missing or
                // different type is rejected.
                if (!ValueChecks.textEquals(type, NotificationKind.message.toString())) {
                    Logger.logError(this, "Error: trying to create a message notification with invalid type: %s", type);
                    return false;
                }
                // The sender JID is reduced to its bare form, so the same sender maps to the same
                // notification ID and stored history.
                senderJid = JidUtils.getBareJid(extras.get("sender_jid"));
                entry.senderJid = senderJid;
                entry.message = extras.get("message");
                entry.senderName = extras.get("sender_name");
                entry.senderNumber = extras.get("sender_number");
                // A missing or non-numeric sent time makes Long.valueOf throw, which the outer
                // catch turns into a false result.
                entry.timestamp = Long.valueOf(extras.get("google.sent_time"));
                // Contact lookup tries the JID first and falls back to the sender number.
                contact = ContactStore.getInstance().findContactByDestination(senderJid);
                if (contact == null){
                    contact = ContactStore.getInstance().findContactByDestination(entry.senderNumber);
                }
            }

            if (null != message) {
                // Only instances of ChatMessage pass; any other type is rejected before its fields
                // are read.
                if (!(message instanceof ChatMessage)) {
                    Logger.logError(this, "Error: trying to create a message notification with invalid XmppMessage type: %s", message.getClass().getSimpleName());
                    return false;
                }
                senderJid = message.getSenderJid();
                entry.senderJid = senderJid;
                entry.message = message.body;
                entry.senderName = message.getDisplayName();
                entry.timestamp = message.timestamp;
                contact = message.getContactRecord();
            }

            // These checks run after both branches, so they also reject an entry that neither
            // source filled in.
            if (ValueChecks.isEmptyText(entry.senderJid)) {
                Logger.logError(this, "Error: trying to create a message notification with empty sender JID");
                return false;
            }
            if (ValueChecks.isEmptyText(entry.message)) {
                Logger.logError(this, "Error: trying to create a message notification with empty message");
                return false;
            }

            // When a file-sharing URL is configured and the text starts with it, the link is
            // replaced by a fixed file-received string before storing, so the stored history holds
            // that string.
            if (ValueChecks.hasText(AppConfig.getInstance().getStringById(R.string.url_filesharing))
                    && entry.message.startsWith(AppConfig.getInstance().getStringById(R.string.url_filesharing))) {
                entry.message = context.getString(R.string.notification_message_file_received);
            }

            // Muted senders are dropped before the entry is stored, so their messages never reach
            // the notification history.
            if (ChatUtils.isMuted(entry.senderJid)) {
                Logger.logWarn(this, "Muting chat message from %s", entry.senderJid);
                return false;
            }

            // A non-empty contact display name overrides the sender name taken from the payload or
            // message.
            if (null != contact) {
                final String name = contact.getDisplayName();
                if (ValueChecks.hasText(name)) {
                    entry.senderName = name;
                }
            }

            // Null when no number matches the JID; the call action then falls back to the JID's
            // local part.
            final ContactPhone callAddress = ContactStore.getInstance().findNumberByAddress(senderJid);

            // Stored before reading back, so the fetched list includes this message as well as
            // earlier ones from the sender.
            NotificationStore.insertNotification(context, entry);

            final List<MissedCallEntry> notifications = NotificationStore.getNotifications(context, entry.senderJid, entry.type);
            // A sender name is still required at this point, after the contact override.
            if (!ValueChecks.hasText(entry.senderName) || !ValueChecks.hasListItems(notifications)) {
                return false;
            }
            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (null == notificationManager) {
                return false;
            }
            final Notification notification = buildChatNotification(context, notifications, context.getResources().getString(R.string.notification_text_message, entry.senderName), contact, callAddress);
            if (null != notification) {
                // The same sender JID always yields the same ID, so a new message replaces that
                // sender's notification instead of adding another.
                notificationManager.notify(senderJid.hashCode(), notification);
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    private void reportBuildFailure(Boolean success) {
        super.onPostExecute(success);
        if (!success) Logger.logError(this, "Building the notification has failed!");
    }

    /**
     * This method takes care about building the notification to be shown on the screen.
     *
     * @param context       The application context
     * @param notifications List of the stored messages of this chat.
     * @param alert         An explanatory alert for the notification.
     * @return Return the constructed notification.
     */
    @SuppressWarnings("deprecation")
    private Notification buildChatNotification(final Context context, final List<MissedCallEntry> notifications, final String alert, ContactRecord contact, ContactPhone callAddress) {
        if (ValueChecks.isEmptyText(alert)) {
            Logger.logError(this, "Error: trying to create a message notification with empty alert");
            return null;
        }

        // Uses the ongoing-call channel only when SIP is logged in and at least one call is
        // active; otherwise it uses the chat channel.
        final boolean sipLoggedIn = AccountManager2.isSipLoggedIn();
        final NotificationChannelType channelType =
                (sipLoggedIn && CallRegistry.getInstance().countActive() > 0)
                        ? NotificationChannelType.ONGOING_CALL
                        : NotificationChannelType.CHAT;
        final Bitmap largeIcon = NotificationHelper.loadNotificationIcon(context, contact);

        Intent chatIntent = new Intent(context, NotificationBroadcastReceiver.class);
        chatIntent.setAction("net.vtr.softphone.NotificationBroadcastReceiver");
        chatIntent.putExtra("extra_notification_type", NotificationAction.CHAT.ordinal());
        chatIntent.putExtra("destination_number", senderJid);
        // The request code is the JID hash plus the action's ordinal, so the chat, dismiss and
        // call intents of one sender get different codes. FLAG_CANCEL_CURRENT replaces any earlier
        // intent with that code, so its extras are current.
        final PendingIntent chatPendingIntent = PendingIntent.getBroadcast(context, senderJid.hashCode() + NotificationAction.CHAT.ordinal()/*requestCode*/, chatIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        final int messageCount = notifications.size();
        String notificationContentText;
        // With three stored messages the plural string is filled with 3; with exactly one the
        // singular string is used.
        if (messageCount > 1) {
            notificationContentText = context.getResources().getString(R.string.notification_message_plural_received, messageCount);
        } else {
            notificationContentText = context.getResources().getString(R.string.notification_message_received);
        }
        // The style's own user is the localized word for me; every stored entry is added with its
        // own text, timestamp and sender name, in list order.
        final NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat.MessagingStyle(context.getString(R.string.word_me));
        for (final MissedCallEntry messageEntry : notifications) {
            messagingStyle.addMessage(messageEntry.message, messageEntry.timestamp, messageEntry.senderName);
        }
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelType.channelId);
        notificationBuilder.setContentIntent(chatPendingIntent);

        Intent dismissIntent = new Intent(context, NotificationBroadcastReceiver.class);
        dismissIntent.setAction("net.vtr.softphone.NotificationBroadcastReceiver");
        dismissIntent.putExtra("extra_notification_type", NotificationAction.DISMISSED.ordinal());
        dismissIntent.putExtra("destination_number", senderJid);
        // Delete intent fired when the notification is swiped away, carrying the dismissed action
        // and the sender JID.
        final PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context, senderJid.hashCode() + NotificationAction.DISMISSED.ordinal()/*requestCode*/, dismissIntent, 0);
        notificationBuilder.setDeleteIntent(dismissPendingIntent);
        notificationBuilder.setSmallIcon(R.drawable.stat_notify_chat);
        notificationBuilder.setLargeIcon(largeIcon);
        notificationBuilder.setAutoCancel(true);
        // 0 hides the content on the lock screen, 1 shows it
        notificationBuilder.setVisibility(AppConfig.getInstance().isNotificationPrivate() ? NotificationCompat.VISIBILITY_PRIVATE : NotificationCompat.VISIBILITY_PUBLIC);
        // default priority during a call, highest priority otherwise
        notificationBuilder.setPriority(sipLoggedIn ? NotificationCompat.PRIORITY_DEFAULT : NotificationCompat.PRIORITY_MAX);
        // Before Android O there are no notification channels, so alert settings are applied to
        // the builder; from O on the channel supplies them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            NotificationHelper.applyAlertSettings(notificationBuilder);
        }

        // Call and reply buttons are offered only when no SIP session is logged in and the app
        // setting enables notification actions.
        if (!sipLoggedIn && AppConfig.getInstance().isEnableNotificationActions()) {
            Intent intentCall = new Intent(context, NotificationBroadcastReceiver.class);
            intentCall.setAction("net.vtr.softphone.NotificationBroadcastReceiver");

            PendingIntent pendingIntentCall = null;
            boolean hasCallTarget = true;

            // The call target is the matched number if one was found; otherwise it is the JID's
            // local part formatted as a number, shown raw or formatted per the display setting.
            // With no JID there is no target.
            if (null != callAddress) {
                intentCall.putExtra("extra_number_outgoing_call", callAddress.getFormattedAddress());
                intentCall.putExtra("extra_display_number_outgoing_call", callAddress.getDisplayNumber());
            } else if (ValueChecks.hasText(senderJid)) {
                intentCall.putExtra("extra_number_outgoing_call", NumberFormatter.format(JidUtils.getLocalPart(senderJid), true));
                intentCall.putExtra("extra_display_number_outgoing_call", AppConfig.getInstance().isEnableDisplayNumberFormatting() ? AppComponent.toDisplayNumber(senderJid) : senderJid);
            } else {
                hasCallTarget = false;
            }
            if (hasCallTarget) {
                // Contact name and source type are attached only when a contact was resolved; an
                // empty name is omitted.
                if (null != contact) {
                    if (ValueChecks.hasText(contact.getDisplayName())) {
                        intentCall.putExtra("extra_name_outgoing_call", contact.getDisplayName());
                    }
                    intentCall.putExtra("extra_name_contact_id", contact.sourceType);
                }

                intentCall.putExtra("destination_number", senderJid);
                intentCall.putExtra("extra_notification_type", NotificationAction.START_CALL.ordinal());
                pendingIntentCall = PendingIntent.getBroadcast(context, senderJid.hashCode() + NotificationAction.START_CALL.ordinal()/*requestCode*/, intentCall, PendingIntent.FLAG_CANCEL_CURRENT);
            }

            // Both buttons are added together and the reply button reuses the chat intent, so
            // without a call target neither appears.
            if (null != pendingIntentCall) {
                notificationBuilder.addAction(IconResources.getActionBarIcon("ab_call"), context.getString(R.string.word_call), pendingIntentCall);
                notificationBuilder.addAction(IconResources.getActionBarIcon("ab_reply"), context.getString(R.string.word_reply), chatPendingIntent);
            }
        }

        // The badge number equals the count of stored messages fetched for this sender.
        notificationBuilder.setNumber(messageCount);
        notificationBuilder.setTicker(alert);
        notificationBuilder.setContentTitle(alert);
        notificationBuilder.setContentText(notificationContentText);
        notificationBuilder.setStyle(messagingStyle);

        return notificationBuilder.build();
    }

    private PendingIntent getDismissPendingIntent(Context context) {
        Intent dismissIntent = new Intent(context, NotificationBroadcastReceiver.class);
        dismissIntent.setAction("net.vtr.softphone.NotificationBroadcastReceiver");
        dismissIntent.putExtra("extra_notification_type", NotificationAction.DISMISSED.ordinal());
        dismissIntent.putExtra("destination_number", senderJid);
        return PendingIntent.getBroadcast(context, senderJid.hashCode() + NotificationAction.DISMISSED.ordinal()/*requestCode*/, dismissIntent, 0);
    }

    private PendingIntent getChatPendingIntent(Context context) {
        Intent chatIntent = new Intent(context, NotificationBroadcastReceiver.class);
        chatIntent.setAction("net.vtr.softphone.NotificationBroadcastReceiver");
        chatIntent.putExtra("extra_notification_type", NotificationAction.CHAT.ordinal());
        chatIntent.putExtra("destination_number", senderJid);
        return PendingIntent.getBroadcast(context, senderJid.hashCode() + NotificationAction.CHAT.ordinal()/*requestCode*/, chatIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private PendingIntent getCallPendingIntent(Context context, ContactRecord contact, ContactPhone callAddress) {
        Intent callIntent = new Intent(context, NotificationBroadcastReceiver.class);
        callIntent.setAction("net.vtr.softphone.NotificationBroadcastReceiver");

        if (null != callAddress) {
            callIntent.putExtra("extra_number_outgoing_call", callAddress.getFormattedAddress());
            callIntent.putExtra("extra_display_number_outgoing_call", callAddress.getDisplayNumber());
        } else if (ValueChecks.hasText(senderJid)) {
            callIntent.putExtra("extra_number_outgoing_call", NumberFormatter.format(JidUtils.getLocalPart(senderJid), true));
            callIntent.putExtra("extra_display_number_outgoing_call", AppConfig.getInstance().isEnableDisplayNumberFormatting() ? AppComponent.toDisplayNumber(senderJid) : senderJid);
        } else {
            return null;
        }
        if (null != contact) {
            if (ValueChecks.hasText(contact.getDisplayName())) {
                callIntent.putExtra("extra_name_outgoing_call", contact.getDisplayName());
            }
            callIntent.putExtra("extra_name_contact_id", contact.sourceType);
        }
        callIntent.putExtra("destination_number", senderJid);
        callIntent.putExtra("extra_notification_type", NotificationAction.START_CALL.ordinal());
        return PendingIntent.getBroadcast(context, senderJid.hashCode() + NotificationAction.START_CALL.ordinal()/*requestCode*/, callIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
