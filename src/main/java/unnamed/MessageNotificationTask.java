/*
 * Builds and posts a grouped message notification for a group chat. Input comes either from a
 * string map or from a ChatMessage3, one per constructor. createNotification fills a
 * MissedCallEntry from whichever source is set and validates it. It then replaces a file-sharing
 * link with fixed text, checks the mute state and stores the entry. Next it reads back all stored
 * entries for the room and hands them to buildNotification, which shows them in a MessagingStyle.
 * The roomJid field is set inside createNotification and read afterwards by buildNotification, the
 * intent helpers and the notify call, so it must be assigned before any of them run.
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

public final class MessageNotificationTask extends EventAsyncTask {

    private final Map<String, String> extras;
    /**
     * Not final: null until createNotification assigns it from the map or the message.
     */
    private String roomJid = null;
    private final ChatMessage3 xmppMessage;

    /**
     * Message constructor; extras stays null, so only the message branch of createNotification
     * runs.
     */
    public MessageNotificationTask(ChatMessage3 message) {
        this.extras = null;
        this.xmppMessage = message;
    }

    /**
     * Map constructor; xmppMessage stays null, so only the map branch of createNotification runs.
     */
    public MessageNotificationTask(Map<String, String> extras) {
        this.extras = extras;
        this.xmppMessage = null;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return this.createNotification();
    }

    @Override
    public final void onPostExecute(Object result) {
        // createNotification returns a non-null Boolean on every path, so this cast and the
        // unboxing below always get a value.
        super.onPostExecute((Boolean) result);
        if (!((Boolean) result)) {
            Logger.logError(this, "Building the notification has failed!");
        }
    }

    private Boolean createNotification() {

        try {
            Context context = MainApplication.getInstance();
            if (context == null) {
                Logger.logError(this, "Error: trying to create a message notification with null Context");
                return Boolean.FALSE;
            }

            ContactRecord senderContact = null;
            MissedCallEntry missedCallEntry = new MissedCallEntry();
            // The kind is always groupchat; it is stored with the entry and also used as the
            // filter when the room's entries are read back.
            missedCallEntry.type = NotificationKind.groupchat;

            if (this.extras != null) {
                String type = this.extras.get("type");
                // The map's "type" value must equal groupchat's string form; otherwise the task
                // fails before anything is stored.
                if (!ValueChecks.textEquals(type, NotificationKind.groupchat.toString())) {
                    Logger.logError(this, "Error: trying to create a message notification with invalid type: %s", type);
                    return Boolean.FALSE;
                }
                this.roomJid = this.extras.get("room_jid");
                missedCallEntry.roomJid = this.roomJid;
                missedCallEntry.senderJid = JidUtils.getBareJid(this.extras.get("sender_jid"));
                missedCallEntry.roomName = this.extras.get("room_description");
                missedCallEntry.message = this.extras.get("message");
                missedCallEntry.senderName = this.extras.get("sender_name");
                missedCallEntry.senderNumber = this.extras.get("sender_number");

                // The lookup is first by bare sender JID; if that finds nothing, it is tried again
                // with the sender name as the key.
                senderContact = MessageNotificationTask.findContact(context, missedCallEntry.senderJid);
                if (senderContact == null) {
                    senderContact = MessageNotificationTask.findContact(context, missedCallEntry.senderName);
                }
            }

            if (this.xmppMessage != null) {
                // Only ChatMessage2 is handled; other message types fail. Here the room JID is
                // read from getChatJid() and the sender name from getDisplayName().
                if (this.xmppMessage instanceof ChatMessage2) {
                    this.roomJid = this.xmppMessage.getChatJid();
                    missedCallEntry.roomJid = this.roomJid;
                    missedCallEntry.senderJid = this.xmppMessage.getSenderJid();
                    missedCallEntry.roomName = ContactRoomCache.getInstance().getSubject(this.roomJid);
                    missedCallEntry.message = this.xmppMessage.body;
                    missedCallEntry.senderName = this.xmppMessage.getDisplayName();

                    senderContact = this.xmppMessage.getContactRecord();
                } else {
                    Logger.logError(this, "Error: trying to create a message notification with invalid XmppMessage type: %s", this.xmppMessage.getClass().getSimpleName());
                    return Boolean.FALSE;
                }
            }

            // Both sources are validated here the same way, after whichever branch ran.
            if (ValueChecks.isEmptyText(missedCallEntry.roomJid)) {
                Logger.logError(this, "Error: trying to create a message notification with empty room JID");
                return Boolean.FALSE;
            }

            if (ValueChecks.isEmptyText(missedCallEntry.message)) {
                Logger.logError(this, "Error: trying to create a message notification with empty message");
                return Boolean.FALSE;
            }

            // A message that starts with the configured file-sharing URL is replaced by a
            // localized "file received" text. The hasText guard matters because every string
            // starts with an empty prefix.
            if (ValueChecks.hasText(AppConfig.getInstance().getStringById(R.string.url_filesharing))
                    && missedCallEntry.message.startsWith(AppConfig.getInstance().getStringById(R.string.url_filesharing))) {
                missedCallEntry.message = context.getString(R.string.notification_message_file_received);
            }

            // The mute check comes after validation but before the insert, so a muted room stores
            // nothing.
            if (ChatUtils.isMuted(this.roomJid)) {
                Logger.logWarn(this, "Muting chat message from %s", this.roomJid);
                return Boolean.FALSE;
            }

            // A non-empty contact display name overrides the sender name taken from the map or the
            // message.
            if (senderContact != null) {
                String contactText = senderContact.getDisplayName();
                if (ValueChecks.hasText(contactText)) {
                    missedCallEntry.senderName = contactText;
                }
            }

            // Insert and get the notification list
            NotificationStore.insertNotification(context, missedCallEntry);
            // This room's stored entries feed both the message count and the lines of the
            // MessagingStyle.
            List<MissedCallEntry> notifications = NotificationStore.getNotifications(context, missedCallEntry.roomJid, missedCallEntry.type);

            // Alert
            if (ValueChecks.hasText(missedCallEntry.senderName)) {

                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    Notification notification = this.buildNotification(
                            context, notifications,
                            MessageNotificationTask.getNotificationText(context, missedCallEntry.roomName, missedCallEntry.senderName),
                            senderContact, missedCallEntry.roomName);
                    if (notification != null) {
                        nm.notify(this.roomJid.hashCode(), notification);
                    }
                    // TRUE is returned even if buildNotification gave null and nothing was posted.
                    return Boolean.TRUE;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Boolean.FALSE;
    }

    private void logFailure(Boolean result) {
        super.onPostExecute(result);
        if (!result) {
            Logger.logError(this, "Building the notification has failed!");
        }
    }

    /**
     * Picks a template by which names have text. For example, group "Team" with sender "Ann" gives
     * the both-names string, "Team" with no sender gives the room-only string, and "Ann" alone
     * gives the user-only string.
     */
    private static String getNotificationText(Context context, String groupName, String senderName) {
        if (ValueChecks.hasText(groupName) && ValueChecks.hasText(senderName)) {
            return context.getString(R.string.notification_text_group_message_both, groupName, senderName);
        } else if (ValueChecks.hasText(groupName)) {
            return context.getString(R.string.notification_text_group_message_only_room, groupName);
        } else if (ValueChecks.hasText(senderName)) {
            return context.getString(R.string.notification_text_group_message_only_user, senderName);
        } else {
            // Reached only when the sender name is empty, so toDisplayNumber gets that empty or null
            // value.
            return context.getString(R.string.notification_text_group_message_only_user, AppComponent.toDisplayNumber(senderName));
        }
    }

    /**
     * Unlike the invitation task's version, this lookup does not load ContactStore when it is
     * empty, so it only finds contacts that are already cached. Without a match it falls back to a
     * group member's non-empty status text, with sourceType -1.
     */
    private static ContactRecord findContact(Context context, String jid) {
        ContactRecord contact = ContactStore.getInstance().findContactByDestination(jid);
        if (contact == null) {
            RoomOccupant member = GroupMemberStore.getMemberByJid(context, jid);
            if (member != null && ValueChecks.hasText(member.statusText)) {
                contact = new ContactRecord();
                contact.name = member.statusText;
                contact.sourceType = -1;
            }
        }
        return contact;
    }

    private Notification buildNotification(Context context,
                                           List<MissedCallEntry> notifications,
                                           String notificationText,
                                           ContactRecord contact,
                                           String groupName) {
        if (ValueChecks.isEmptyText(notificationText)) {
            Logger.logError(this, "Error: trying to create a message notification with empty alert");
            return null;
        }

        // Check if we have active call
        boolean hasConnection = AccountManager2.isXmppLoggedIn();
        // Uses the ongoing-call channel only when logged in with at least one active call;
        // otherwise it uses the group-chat channel.
        String notificational_channel_id = hasConnection && CallRegistry.getInstance().countActive() > 0 ?
                NotificationChannelType.ONGOING_CALL.channelId :
                NotificationChannelType.GROUP_CHAT.channelId;

        // Load notification icon
        Bitmap bitmap = NotificationHelper.loadNotificationIcon(context, contact);

        // Summary text
        int numberMessages = notifications.size();
        String summaryText;
        // For example, three stored entries give the plural string formatted with 3; one entry, or
        // an empty list, gives the singular string.
        if (numberMessages > 1) {
            summaryText = context.getResources().getString(R.string.notification_message_plural_received, numberMessages);
        } else {
            summaryText = context.getResources().getString(R.string.notification_message_received);
        }

        // Group chat intent
        PendingIntent openRoomIntent = MessageNotificationTask.createOpenIntent(context, this.roomJid, groupName);

        // Add message style
        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(context.getString(R.string.word_me));
        for (MissedCallEntry param : notifications) {
            // Each stored entry becomes one line in list order, with its own timestamp and sender
            // name.
            style.addMessage(param.message, param.timestamp, param.senderName);
        }
        if (ValueChecks.hasText(groupName)) {
            style.setConversationTitle(context.getString(R.string.notification_group_message_title, groupName));
        }
        // Build notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificational_channel_id);
        builder.setContentIntent(openRoomIntent);
        builder.setDeleteIntent(createDismissIntent(context, this.roomJid));
        builder.setSmallIcon(R.drawable.stat_notify_chat);
        builder.setLargeIcon(bitmap);
        builder.setAutoCancel(true);
        builder.setVisibility(AppConfig.getInstance().isNotificationPrivate()
                ? Notification.VISIBILITY_PRIVATE
                : Notification.VISIBILITY_PUBLIC);
        // When XMPP is not logged in, the notification gets maximum priority instead of the
        // default.
        builder.setPriority(hasConnection ? Notification.PRIORITY_DEFAULT : Notification.PRIORITY_MAX);
        // Before Android O, alert settings go on the builder because there are no channels.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            NotificationHelper.applyAlertSettings(builder);
        }
        // The badge number equals the number of stored entries for the room.
        builder.setNumber(numberMessages);
        builder.setTicker(notificationText);
        // The chosen text serves as the title, and the message-count summary goes in the sub-text.
        builder.setContentTitle(notificationText);
        builder.setSubText(summaryText);
        builder.setStyle(style);

        return builder.build();
    }

    private static PendingIntent createDismissIntent(Context context, String roomJid) {
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        intent.putExtra("extra_notification_type", NotificationAction.DISMISSED.ordinal());
        intent.putExtra("extra_group_chat", roomJid);
        // The request code is the room hash plus the action ordinal, the same codes the invitation
        // task uses, so both tasks address the same PendingIntent for a room.
        int requestCode = roomJid.hashCode() + NotificationAction.DISMISSED.ordinal();
        // With flags 0, an existing matching PendingIntent is reused as it is.
        return PendingIntent.getBroadcast(context, requestCode, intent, 0);
    }

    private static PendingIntent createOpenIntent(Context context, String roomJid, String roomName) {
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        intent.putExtra("extra_notification_type", NotificationAction.GROUP_CHAT.ordinal());
        intent.putExtra("extra_group_chat", roomJid);
        intent.putExtra("extra_group_chat_name", roomName);
        int requestCode = roomJid.hashCode() + NotificationAction.GROUP_CHAT.ordinal();
        // FLAG_CANCEL_CURRENT replaces the room's earlier open intent, including one made by the
        // invitation task, so the room-name extra is always the latest.
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
