/*
 * Builds and posts an Android notification for a group-chat invitation on a background thread. The
 * three fields are set once by the constructor. doInBackground runs createNotification, which
 * checks the context, the room JID and the mute state, and looks up the sender through
 * findContact. It then stores a MissedCallEntry in NotificationStore and posts the result of
 * buildNotification, keyed by the room JID's hash code. onPostExecute receives the Boolean outcome
 * and logs an error when it is false.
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

import net.vtr.softphone.R;

public final class GroupInvitationNotificationTask extends EventAsyncTask {

    private final String roomJid;
    private final String roomName;
    private final String senderJid;

    public GroupInvitationNotificationTask(
            String roomJid,
            String roomName,
            String senderJid) {
        this.roomJid = roomJid;
        this.roomName = roomName;
        this.senderJid = senderJid;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return this.createNotification();
    }

    @Override
    public final void onPostExecute(Object result) {
        // createNotification returns Boolean.TRUE or Boolean.FALSE on every path, including after
        // a caught exception, so this cast and the unboxing on the next line always get a non-null
        // value.
        super.onPostExecute((Boolean) result);
        if (!((Boolean) result)) {
            Logger.logError(this, "Building the notification has failed!");
        }
    }

    private Boolean createNotification() {

        try {
            Context context = MainApplication.getInstance();
            if (context == null) {
                Logger.logError(this, "Error: trying to create a group invitation notification with null Context");
                return Boolean.FALSE;
            }

            if (ValueChecks.isEmptyText(this.roomJid)) {
                Logger.logError(this, "Error: trying to create a group invitation notification with empty room JID");
                return Boolean.FALSE;
            }

            // A muted room gets no stored entry and no notification, and the FALSE result makes
            // onPostExecute log a failure as well.
            if (ChatUtils.isMuted(this.roomJid)) {
                Logger.logWarn(this, "Muting chat message from %s", this.roomJid);
                return Boolean.FALSE;
            }

            // The sender may be unknown; senderName then stays unset and buildNotification posts
            // the notification without a title.
            ContactRecord senderContact = findContact(context, this.senderJid);

            // Insert the notification entry
            MissedCallEntry missedCallEntry = new MissedCallEntry();
            missedCallEntry.type = NotificationKind.groupchat;
            missedCallEntry.roomName = this.roomName;
            missedCallEntry.roomJid = this.roomJid;
            missedCallEntry.senderJid = this.senderJid;
            if (senderContact != null) {
                missedCallEntry.senderName = senderContact.getDisplayName();
            }
            missedCallEntry.message = this.getInvitationText(context);
            // The entry is stored before the notification manager is checked, so it stays in the
            // store even when nothing is shown.
            NotificationStore.insertNotification(context, missedCallEntry);

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                Notification notification = this.buildNotification(context, missedCallEntry, senderContact);

                if (notification != null) {
                    // The ID is the room JID's hash code, the same scheme MessageNotificationTask
                    // uses, so a later notification for the same room replaces this one in the
                    // status bar.
                    nm.notify(this.roomJid.hashCode(), notification);
                }
                // TRUE is returned even when buildNotification gave null and nothing was posted.
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached when the notification manager is null or any step above threw.
        return Boolean.FALSE;
    }

    private void logFailure(Boolean result) {
        super.onPostExecute(result);
        if (!result) {
            Logger.logError(this, "Building the notification has failed!");
        }
    }

    /**
     * With a room name, the room-specific string is formatted with it; otherwise the generic
     * invitation text is used.
     */
    private String getInvitationText(Context context) {
        if (ValueChecks.hasText(this.roomName)) {
            return context.getString(R.string.notification_group_invitation_room, this.roomName);
        }
        return context.getString(R.string.notification_group_invitation_general);
    }

    /**
     * Fills ContactStore from the contact repository and the roster vCards when it is empty. It
     * then tries an exact destination match, and finally builds a ContactRecord from a group
     * member's non-empty status text, with sourceType -1. It returns null when none of these
     * succeed.
     */
    private static ContactRecord findContact(Context context, String jid) {
        // Load the contacts first if none are cached yet
        ContactStore.getInstance();
        if (ContactStore.isEmpty()) {
            ContactRepository contactRepo = new ContactRepository(context);
            ContactStore.getInstance().loadContacts(
                    contactRepo.loadContacts(),
                    RosterVCardStore.loadVCards(context)
            );
        }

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
                                           MissedCallEntry missedCallEntry,
                                           ContactRecord senderContact) {
        if (ValueChecks.isEmptyText(missedCallEntry.message)) {
            Logger.logError(this, "Error: trying to create a message notification with empty alert");
            return null;
        }

        // Check if we have active call
        boolean hasConnection = AccountManager2.isXmppLoggedIn();
        // The ongoing-call channel is chosen only when XMPP is logged in and at least one call is
        // active; logged in with zero calls, or not logged in at all, gives the group-chat
        // channel.
        String notificational_channel_id = hasConnection && CallRegistry.getInstance().countActive() > 0 ?
                NotificationChannelType.ONGOING_CALL.channelId :
                NotificationChannelType.GROUP_CHAT.channelId;

        // Load notification icon
        Bitmap bitmap = NotificationHelper.loadNotificationIcon(context, senderContact);

        // Group chat intent
        PendingIntent openRoomIntent = createOpenIntent(context, this.roomJid, this.roomName);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(missedCallEntry.message);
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
        // Before Android O there are no notification channels, so alert settings are applied
        // directly to the builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            NotificationHelper.applyAlertSettings(builder);
        }
        builder.setTicker(missedCallEntry.message);
        if (ValueChecks.hasText(missedCallEntry.senderName)) {
            builder.setContentTitle(missedCallEntry.senderName);
        }
        builder.setContentText(missedCallEntry.message);
        builder.setStyle(style);

        return builder.build();
    }

    private static PendingIntent createDismissIntent(Context context, String roomJid) {
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        intent.putExtra("extra_notification_type", NotificationAction.DISMISSED.ordinal());
        intent.putExtra("extra_group_chat", roomJid);
        // Adding the action's ordinal to the room hash gives the dismiss and open intents of one
        // room different request codes, as long as the ordinals differ; the int sum wraps silently
        // on overflow.
        int requestCode = roomJid.hashCode() + NotificationAction.DISMISSED.ordinal();
        // With flags 0, an existing matching PendingIntent is reused unchanged, which is enough
        // here since its only extra is the room JID.
        return PendingIntent.getBroadcast(context, requestCode, intent, 0);
    }

    private static PendingIntent createOpenIntent(Context context, String roomJid, String roomName) {
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        intent.putExtra("extra_notification_type", NotificationAction.GROUP_CHAT.ordinal());
        intent.putExtra("extra_group_chat", roomJid);
        intent.putExtra("extra_group_chat_name", roomName);
        int requestCode = roomJid.hashCode() + NotificationAction.GROUP_CHAT.ordinal();
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with this request code, so the
        // room-name extra is always the current one.
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
