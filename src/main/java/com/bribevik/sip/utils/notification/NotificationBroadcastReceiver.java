/*
 * Handles taps on and dismissals of the app's notifications. It reads the notification type and
 * the identifiers from the intent extras, then cancels the matching notifications. For tap types
 * it also collapses the notification drawer and starts an activity that carries all of the
 * original extras. If the app has running components, the target screen opens directly; otherwise
 * StartActivity opens in a cleared task. Any exception is caught and printed, so the receiver
 * always returns normally.
 */
package com.bribevik.sip.utils.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bribevik.sip.StartActivity;
import com.bribevik.sip.gui.MainPager;
import com.bribevik.sip.gui.activities.CallScreenActivity;
import com.bribevik.sip.gui.activities.ChatActivity;
import com.bribevik.sip.gui.activities.GroupChatActivity;

import unnamed.AccountManager2;
import unnamed.NotificationAction;
import unnamed.NotificationHelper;
import unnamed.NotificationKind;
import unnamed.ValueChecks;
import unnamed.Logger;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

	public static final String receiverId = "net.vtr.softphone.NotificationBroadcastReceiver";

	@Override
	public void onReceive(final Context context, final Intent intent) {
		try {

			// Every value read below comes from the extras. Without them, the broadcast is logged
			// and ignored.
			if (context == null || intent == null || intent.getExtras() == null) {
				Logger.logError(this, "Error: missing Context or Intent!");
				return;
			}


			// This decides between opening the target screen directly and routing through
			// StartActivity.
			final boolean isAppRunning = AccountManager2.getInstance().hasRunningComponents();
			final Intent startIntent = new Intent();
			// A missing type extra falls back to EXCEPTION. No case below matches it, so nothing
			// is cancelled or opened.
			final NotificationAction notificationType = NotificationAction.fromOrdinal(intent.getExtras().getInt("extra_notification_type",
					NotificationAction.EXCEPTION.ordinal()));

			final String destination = intent.getExtras().getString("destination_number", null);
			final String groupChatId = intent.getExtras().getString("extra_group_chat", null);
			final String sip = intent.getExtras().getString("extra_call_sender_sip", null);

			Logger.logInfo(this, "Notification with type %s was clicked, is app running: %b", notificationType, isAppRunning);

			switch (notificationType) {
				case CHAT:
					closeSystemDialogs(context);
					// Notifications are cancelled only for non-empty ids, so a null or blank
					// destination is skipped.
					if (ValueChecks.hasText(destination)) {
						NotificationHelper.cancelNotification(context, destination, NotificationKind.message);
					}

					// A non-empty sender SIP extra clears all call notifications as well, not just
					// the one for that sender.
					if(ValueChecks.hasText(sip)){
						NotificationHelper.cancelCallNotifications(context);
					}

					// When running, CLEAR_TOP reuses an existing ChatActivity; otherwise a fresh
					// task with cleared history starts from StartActivity. NEW_TASK is needed in
					// both cases, because the receiver context is not an activity.
					if (isAppRunning) {
						startIntent.setClass(context, ChatActivity.class);
						startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					} else {
						startIntent.setClass(context, StartActivity.class);
						startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
								Intent.FLAG_ACTIVITY_CLEAR_TASK);
					}

					startActivityWithExtras(context, startIntent, intent.getExtras());
					break;
				
				case START_CALL:
					closeSystemDialogs(context);

					if (ValueChecks.hasText(destination)) {
						NotificationHelper.cancelNotification(context, destination, NotificationKind.message);
					}

					if(ValueChecks.hasText(sip)){
						NotificationHelper.cancelCallNotifications(context);
					}

					// Only NEW_TASK is added here, so unlike the other tap cases no existing
					// activities are cleared above the target.
					startIntent.setClass(context, isAppRunning ? CallScreenActivity.class : StartActivity.class);
					startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					startActivityWithExtras(context, startIntent, intent.getExtras());
					break;

				case CALL_LOG:
					closeSystemDialogs(context);

					// No notification is cancelled for the call log. With SINGLE_TOP plus
					// CLEAR_TOP, an existing MainPager on top gets the intent instead of being
					// recreated.
					if (isAppRunning) {
						startIntent.setClass(context, MainPager.class);
						startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
								Intent.FLAG_ACTIVITY_SINGLE_TOP);
					} else {
						startIntent.setClass(context, StartActivity.class);
						startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
								Intent.FLAG_ACTIVITY_CLEAR_TASK);
					}

					startActivityWithExtras(context, startIntent, intent.getExtras());
					break;

				case GROUP_CHAT:
					closeSystemDialogs(context);

					// Group chat notifications are keyed by the group chat id instead of the
					// destination number.
					if (ValueChecks.hasText(groupChatId)) {
						NotificationHelper.cancelNotification(context, groupChatId, NotificationKind.groupchat);
					}

					if (isAppRunning){
						startIntent.setClass(context, GroupChatActivity.class);
						startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					} else {
						startIntent.setClass(context, StartActivity.class);
						startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
								Intent.FLAG_ACTIVITY_CLEAR_TASK);
					}

					startActivityWithExtras(context, startIntent, intent.getExtras());
					break;

				// A dismissal only cancels notifications: no drawer collapse and no activity
				// start. Each non-empty id cancels its own kind, and the sender SIP cancels just
				// that call notification.
				case DISMISSED:
					if (ValueChecks.hasText(destination)) {
						NotificationHelper.cancelNotification(context, destination, NotificationKind.message);
					}

					if (ValueChecks.hasText(groupChatId)) {
						NotificationHelper.cancelNotification(context, groupChatId, NotificationKind.groupchat);
					}

					if (ValueChecks.hasText(sip)) {
						NotificationHelper.cancelNotification(context, sip, NotificationKind.call);
					}

					break;
			}
		}
		catch(Exception ex){
			// The failure is printed to the stack trace, not logged through Logger.
			ex.printStackTrace();
		}
	}

	private static void closeSystemDialogs(Context context) {
		// Collapses the notification drawer before the activity is opened
		context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
	}

	/**
	 * All incoming extras are copied onto the launch intent, so the target activity can read the
	 * same keys: type, destination, group chat id and sender SIP.
	 */
	private static void startActivityWithExtras(Context context, Intent intent, Bundle extras){
		intent.putExtras(extras);
		context.startActivity(intent);
	}
}
