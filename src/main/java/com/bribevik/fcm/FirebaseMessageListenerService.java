/*
 * Handles incoming Firebase push messages and token changes for the app. onMessageReceived takes
 * the data payload, adds the sent time to it, reloads contacts if the contact store is empty, then
 * branches on the payload's "type". A call either becomes a missed-call notification and call log
 * entry, or wakes SIP through the event bus or StartActivity. An invite schedules a room-join job.
 * Group and direct messages queue a notification task and store the embedded XMPP stanza through
 * FirebaseMessagingHelper. New tokens are passed on for registration only when push is enabled and
 * an account exists, and deleted-message notices schedule a data sync job.
 */
package com.bribevik.fcm;

import android.content.Intent;
import android.os.PersistableBundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.bribevik.sip.StartActivity;
import com.bribevik.utils.events.ServiceEvent;

import java.util.Map;

import unnamed.AccountManager2;
import unnamed.AppConfig;
import unnamed.EventBus;
import unnamed.AsyncTaskExecutor;
import unnamed.CallLogTask;
import unnamed.CallerInfo;
import unnamed.RoomDatabase;
import unnamed.ChatUtils;
import unnamed.ContactRepository;
import unnamed.ContactStore;
import unnamed.GroupMessageStore;
import unnamed.JoinRoomTask;
import unnamed.Logger;
import unnamed.MessageNotificationTask;
import unnamed.MessageNotificationTask2;
import unnamed.MissedCallNotifier;
import unnamed.NotificationAction;
import unnamed.NotificationKind;
import unnamed.RegisterPushTokenTask;
import unnamed.RosterVCardStore;
import unnamed.ValueChecks;
import unnamed.XmppTaskType;

public class FirebaseMessageListenerService extends FirebaseMessagingService {

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Logger.logInfo(this, "New push notification received!");
		// The data map holds the payload only: keys of Firebase itself (google.*, gcm.*, from,
		// message_type, collapse_key) are left out of it.
		Map<String,String> remoteMessageData = remoteMessage.getData();
		long sentTime = remoteMessage.getSentTime();

		// A payload with no entries is only logged as an error; nothing else is done.
		if (ValueChecks.hasMapEntries(remoteMessageData)) {
			Logger.logDebug(this, "Push notification payload received: %s, sent_time: %d",
					remoteMessageData, sentTime);

			// Add google.sent_time field to the map.
			remoteMessageData.put("google.sent_time", String.valueOf(sentTime));

			// The type is compared case-insensitively against NotificationKind names. A missing or
			// empty type ends handling silently, without the error log at the end.
			String type = remoteMessageData.get("type");
			if (ValueChecks.hasText(type)) {
				// We have a valid notification payload. Now create notification according to type.
				// If contact store is empty, try to reload it.
				if (ContactStore.getInstance().isEmpty()) {
					// The reload runs synchronously, before any type branch, so every branch below
					// sees the reloaded store.
					ContactRepository repo = new ContactRepository(this);
					ContactStore.getInstance().loadContacts(repo.loadContacts(),
							RosterVCardStore.loadVCards(this));
				}

				if (type.equalsIgnoreCase(NotificationKind.call.toString())) {
					// expires is in seconds and is compared with the current time in seconds. It
					// is parsed as a double and truncated, so "1700000000.9" becomes 1700000000,
					// which counts as expired once the clock reaches 1700000000. Any parse failure
					// leaves callExpired false, and the call is handled as live.
					long expires = -1L;
					boolean callExpired = false;
					try {
						String expiresStr = remoteMessageData.get("expires");
						if (expiresStr == null) {
							expiresStr = "-1L";
						}
						expires = Double.valueOf(expiresStr).longValue();
						long currentTime = System.currentTimeMillis() / 1000;
						callExpired = expires <= currentTime;
						Logger.logDebug(this, "expires: %d, current: %d, expired: %b",
								expires, currentTime, callExpired);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// An expired call, or a call that the call option does not allow (mobile data
					// with calls over it turned off), only produces a missed-call notification and
					// call log entry; nothing is registered or started.
					if (callExpired || !AppConfig.getInstance().isUseGsmDataCallOption()) {
						try {
							Logger.logError(this, "Call push notification upon receiving has expired, " +
									"creating missed call notification.");
							String senderSip = remoteMessageData.get("sender_sip");

							// If the lookup returns null, neither the missed-call notification nor
							// the call log entry is produced. Exceptions here are printed and
							// swallowed, and the method still returns.
							CallerInfo ci = CallerInfo.lookup(getApplicationContext(), senderSip);
							if (ci != null) {
								AsyncTaskExecutor.executeTask(new MissedCallNotifier(ci));
								AsyncTaskExecutor.executeTask(new CallLogTask(ci));
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}

						return;
					}

					// When components are already running, no activity is launched. A logged-in
					// SIP stack is asked to re-register, and otherwise SIP is asked to start.
					if (AccountManager2.getInstance().hasRunningComponents()) {
						if (AccountManager2.isSipLoggedIn()) {
							Logger.logInfo(this, "Received call push while SIP already running, " +
									"will re-register now!");
							EventBus.getInstance().post(new ServiceEvent(ServiceEvent.Action.SIP_RE_REGISTER)
									.from(this));
						} else {
							Logger.logInfo(this, "Received call push app is running but " +
									"SIP not started, will register now!");
							EventBus.getInstance().post(new ServiceEvent(ServiceEvent.Action.SIP_START)
									.from(this));
						}
					} else {
						// Start activity via intent extra parameter
						AccountManager2.setPending(true);
						// The pending flag is set before StartActivity is launched with the
						// incoming-call action and caller number. NEW_TASK is needed to start an
						// activity from a service context, and CLEAR_TASK replaces any task the
						// app already has.
						Intent i = new Intent(this, StartActivity.class);
						// The action is sent as an enum ordinal, so the receiving side depends on
						// NotificationAction keeping the same order.
						i.putExtra("extra_notification_type",
								NotificationAction.INCOMING_CALL.ordinal());
						i.putExtra("extra_incoming_call_number",
								remoteMessageData.get("sender_sip"));
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(i);
					}

				} else if (type.equalsIgnoreCase(NotificationKind.invite.toString())
						&& ValueChecks.hasText(remoteMessageData.get("room_jid"))) {
					// Invites are acted on only when components are not running; with a running
					// app this branch does nothing. The job extras identify the job by the ordinal
					// of JOIN_MUC.
					if (!AccountManager2.getInstance().hasRunningComponents()) {
						String roomJid = remoteMessageData.get("room_jid");
						String senderJid = remoteMessageData.get("sender_jid");

						XmppTaskType jobType = XmppTaskType.JOIN_MUC;
						PersistableBundle extras = new PersistableBundle();
						extras.putInt("job_id", jobType.ordinal());
						extras.putString("room_jid", roomJid);
						extras.putString("sender_jid", senderJid);
						ChatUtils.scheduleJob(this, extras, jobType);
					}

				} else if (type.equalsIgnoreCase(NotificationKind.groupchat.toString())
						&& ValueChecks.hasText(remoteMessageData.get("room_jid"))) {
					String roomJid = remoteMessageData.get("room_jid");
					String roomDescription = remoteMessageData.get("room_description");
					if (ValueChecks.hasText(roomDescription) && ValueChecks.hasText(roomJid)) {
						// The room is set up only when it is not yet known locally. A running app
						// joins it through a task. Otherwise the room and a self-join event are
						// written directly, so the group exists before any connection.
						if (!RoomDatabase.existsGroup(getApplicationContext(), roomJid)) {
							if (AccountManager2.getInstance().hasRunningComponents()) {
								AsyncTaskExecutor.executeTask(new JoinRoomTask(roomJid, false));
							} else {
								RoomDatabase.saveRoom(getApplicationContext(), roomJid, roomDescription);
								GroupMessageStore.insertSelfJoinEvent(getApplicationContext(), roomJid, roomDescription);
							}
						}
					}
					// The notification and the stanza save run whether or not the room existed or
					// had a description.
					AsyncTaskExecutor.executeTask(new MessageNotificationTask(remoteMessageData));
					String fullMessage = remoteMessageData.get("full_message");
					// full_message is expected to hold a single XMPP message stanza. Parse or save
					// failures are swallowed inside the helper.
					FirebaseMessagingHelper.saveMessageInDatabase(getApplicationContext(), fullMessage);

				} else if (type.equalsIgnoreCase(NotificationKind.message.toString())) {
					AsyncTaskExecutor.executeTask(new MessageNotificationTask2(remoteMessageData));
					String fullMessage = remoteMessageData.get("full_message");
					FirebaseMessagingHelper.saveMessageInDatabase(getApplicationContext(), fullMessage);

				} else {
					// Unknown types land here, and so do invite or groupchat payloads that have no
					// room_jid.
					Logger.logError(this, "Could not act on received GCM Push Notification");
				}
			}
		} else {
			Logger.logError(this, "Error, no push notification payload found!");
		}
	}

	@Override
	public void onNewToken(String token) {
		Logger.logInfo(this, "New FCM token received");
		// The token is dropped if push is disabled or no account exists yet; it is not stored for
		// later.
		if(!AppConfig.getInstance().isEnableGcm()) {
			Logger.logError(this, "Ignoring FCM token, push deactivated by configuration!");
			return;
		}
		if (!AppConfig.getInstance().isAccountCreated()) {
			Logger.logError(this, "Ignoring FCM token, app not yet provisioned!");
			return;
		}
		if (ValueChecks.hasText(token)) {
			AsyncTaskExecutor.executeOnThreadPool(new RegisterPushTokenTask(token));
		} else {
			Logger.logError(this, "Received null as FCM token, registration failed!");
		}
	}

	@Override
	public void onDeletedMessages() {
		super.onDeletedMessages();
		// Firebase calls this when pending messages were discarded before delivery. A data sync
		// job is scheduled to fetch what was missed.
		XmppTaskType jobType = XmppTaskType.DATA_SYNC;
		PersistableBundle extras = new PersistableBundle();
		extras.putInt("job_id", jobType.ordinal());
		ChatUtils.scheduleJob(this, extras, jobType);
	}

	/**
	 * Only delegates to the base class; upstream sends and send errors are not tracked.
	 */
	@Override
	public void onMessageSent(String s) {
		super.onMessageSent(s);
	}
	/**
	 * Called if there was an error sending a message
	 *
	 * @param msgID: String
	 * @param exception: Exception
	 */
	@Override
	public void onSendError(String msgID, Exception exception) {
		super.onSendError(msgID, exception);
	}
}
