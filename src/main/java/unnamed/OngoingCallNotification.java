/*
 * Posts the single ongoing-call notice for a call on a background task and logs when it could not
 * be posted. doInBackground builds and posts the notice in createCallNotification, which returns
 * true only after handing it to NotificationManager, and onPostExecute passes that result to the
 * parent class before logging a failure. The notice uses the fixed id that
 * NotificationHelper.cancelOngoingCallNotification removes, so a new call's notice replaces the
 * previous one.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

import com.bribevik.sip.MainApplication;
import com.bribevik.sip.gui.activities.CallScreenActivity;

import net.vtr.softphone.R;

public final class OngoingCallNotification extends EventAsyncTask {

    /**
     * Name shown in the title; an empty value stops the notice from being built.
     */
    private final String displayName;
    /**
     * Key for the contact lookup whose photo or initial becomes the large icon.
     */
    private final int callId;

    public OngoingCallNotification(String displayName, int callId) {
        this.displayName = displayName;
        this.callId = callId;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return createCallNotification();
    }

    @Override
    public final void onPostExecute(Object result) {
        // createCallNotification returns only true or false, never null, so this cast and the
        // unboxing below always have a value.
        Boolean isSuccess = (Boolean) result;
        super.onPostExecute(isSuccess);
        if (!isSuccess) {
            Logger.logError(this, "Building the notification has failed!");
        }
    }

    /**
     * Returns false, after logging, when the application context is missing, the display name is
     * empty or the formatted title is empty; exceptions are printed and also give false. The
     * contact may be null, in which case loadNotificationIcon draws a nameless letter avatar.
     */
    private Boolean createCallNotification() {
        try {
            Context context = MainApplication.getInstance();
            if (context == null) {
                Logger.logError(this, "Error: trying to create an ongoing call notification with null Context");
                return false;
            }
            if (ValueChecks.isEmptyText(displayName)) {
                Logger.logError(this, "Error: trying to create an ongoing call notification with empty display name");
                return false;
            }
            ContactRecord contact = ContactStore.getInstance().getContact(callId);
            String alertText = context.getResources().getString(R.string.notification_ongoing_call, displayName);
            Notification notification = null;
            if (ValueChecks.isEmptyText(alertText)) {
                Logger.logError(this, "Error: trying to create a message notification with empty alert");
            } else {
                final Bitmap icon = NotificationHelper.loadNotificationIcon(context, contact);
                Intent notificationIntent = new Intent(context, CallScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The request code is the display name's hash, so each name has its own
                // PendingIntent, and FLAG_CANCEL_CURRENT replaces an earlier one for the same
                // name.
                PendingIntent contentIntent = PendingIntent.getActivity(context, displayName.hashCode(), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.notification_ongoing_call_subtext));
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationChannelType.ONGOING_CALL.channelId);
                builder.setContentIntent(contentIntent);
                builder.setSmallIcon(R.drawable.stat_notify_ongoing_call);
                builder.setLargeIcon(icon);
                builder.setPriority(NotificationCompat.PRIORITY_MAX);
                builder.setOngoing(true);
                builder.setAutoCancel(false);
                // Public visibility shows the full content on the lock screen.
                builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                builder.setTicker(alertText);
                builder.setContentTitle(alertText);
                builder.setContentText(context.getString(R.string.notification_ongoing_call_subtext));
                builder.setStyle(style);
                notification = builder.build();
                // Flag 32 (FLAG_NO_CLEAR): "clear all" leaves the ongoing call notice alone.
                notification.flags |= Notification.FLAG_NO_CLEAR;
            }
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // An empty title leaves notification null, so this ends with false.
            if (notificationManager == null || notification == null) {
                return false;
            }
            notificationManager.notify(2983746, notification);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same success handling and failure log as onPostExecute.
     */
    private void handlePostExecute(Boolean isSuccess) {
        super.onPostExecute(isSuccess);
        if (!isSuccess) {
            Logger.logError(this, "Building the notification has failed!");
        }
    }

    /**
     * Builds the same notice as the inline path of createCallNotification but returns it without
     * posting; an empty alert text gives null.
     */
    private Notification buildNotification(Context context, String alertText, ContactRecord contact) {
        if (ValueChecks.isEmptyText(alertText)) {
            Logger.logError(this, "Error: trying to create a message notification with empty alert");
            return null;
        }
        final Bitmap icon = NotificationHelper.loadNotificationIcon(context, contact);
        Intent notificationIntent = new Intent(context, CallScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, displayName.hashCode(), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.notification_ongoing_call_subtext));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationChannelType.ONGOING_CALL.channelId);
        builder.setContentIntent(contentIntent);
        builder.setSmallIcon(R.drawable.stat_notify_ongoing_call);
        builder.setLargeIcon(icon);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setTicker(alertText);
        builder.setContentTitle(alertText);
        builder.setContentText(context.getString(R.string.notification_ongoing_call_subtext));
        builder.setStyle(style);
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR;
        return notification;
    }
}
