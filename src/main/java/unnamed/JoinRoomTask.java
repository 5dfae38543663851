/*
 * Joins a group chat in doInBackground and syncs its local record, then onPostExecute posts UI
 * refresh events and a join result event. It waits up to about 14 seconds for XMPP login, reuses
 * or creates the cached MucRoom, and joins with history since the last stored message. It then
 * reads room info and treats the room subject as the room's name: the subject is stored as a new
 * group with a self-join event, or as a rename with a description-change event. A rename also
 * triggers a separate description event in onPostExecute.
 */
package unnamed;

import com.bribevik.sip.MainApplication;
import com.bribevik.sip.event.QueryDatabaseMessageOverview;
import com.bribevik.sip.event.UpdateGroupChat;
import com.bribevik.xmpp.events.XmppResultJoinMucEvent;
import com.bribevik.xmpp.events.XmppUpdateRoomDescriptionEvent;

import net.vtr.softphone.R;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MucEnterConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

public final class JoinRoomTask extends EventAsyncTask<Void, Void, Boolean> {

	// Attributes
	private final String roomJid;
	private final boolean isNew;
	/**
	 * Set only in joinRoom when a stored description differs from the server subject; read in
	 * onPostExecute to post the rename event.
	 */
	private boolean descriptionChanged;
	/**
	 * Filled in joinRoom from the cache or as a new entry; stays null if the task ends before
	 * that, and then descriptionChanged is also false, so onPostExecute does not read it.
	 */
	private MucRoom roomHolder;


	//================
	// EventAsyncTask
	//================


	public JoinRoomTask(final String roomJid, final boolean isNew) {
		super();
		this.descriptionChanged = false;
		this.roomJid = roomJid;
		this.isNew = isNew;
	}

	@Override
	protected final Boolean doInBackground(final Void... params) {
		return joinRoom();
	}

	@Override
	public final void onPostExecute(final Boolean result) {
		super.onPostExecute(result);

		// Trigger update on description change
		if (this.descriptionChanged) {
			EventBus.getInstance().post(new XmppUpdateRoomDescriptionEvent(this.roomHolder.subject).from(this));
		}

		// Update UI
		EventBus.getInstance().post(new QueryDatabaseMessageOverview().from(this));
		EventBus.getInstance().post(new UpdateGroupChat().from(this));

		// Post result
		EventBus.getInstance().post(new XmppResultJoinMucEvent(this.roomJid, this.isNew, result).from(this));
	}


	private Boolean joinRoom() {

		// Init
		Boolean result = Boolean.FALSE;

		try {
			if (ValueChecks.hasText(this.roomJid)) {

				// Wait if not logged in
				final int timeout = 15;
				// Polls once per second. If login completes after 3 seconds, the check at i = 3
				// breaks out. If login never happens, the check at i = 14 fails and the method
				// returns FALSE before a 15th sleep, so roughly 14 seconds pass.
				for (int i = 0; i < timeout; i++) {
					Logger.logWarn(this, "Waiting for XMPP login %d seconds", i);
					if (PresenceManager.getInstance().isLoggedIn()) {
						Logger.logInfo(this, "XMPP logged in, proceeding");
						break;
					}
					if (i == timeout - 1) {
						Logger.logError(this, "Timer ran out, cancelling");
						return result;
					}
					try {
						Thread.sleep(1000L);
					}
					catch (final InterruptedException e) {
						e.printStackTrace();
					}
				}

				// Init
				final MainApplication app = MainApplication.getInstance();
				final MultiUserChat muc = MultiUserChatManager.getInstanceFor(
					PresenceManager.getInstance().connection
				).getMultiUserChat(JidCreate.entityBareFrom(this.roomJid));
				final boolean joinGroupChat;
				long startDate = Long.MIN_VALUE;

				if (muc != null && app != null) {
					final TimedEntry entry = RoomDatabase.getGroup(
						app,
						this.roomJid
					);

					// Join unless the cached room is already joined
					final boolean cached = ContactRoomCache.getInstance().containsEntry(this.roomJid);
					// Joins when the room is not cached yet, or is cached but no longer joined; a
					// cached and joined room is reused with no rejoin and no history request.
					joinGroupChat = !cached ||
						(!ContactRoomCache.getInstance().getEntry(this.roomJid).muc.isJoined());

					// Update local resource cache
					if (!cached) {
						this.roomHolder = new MucRoom(muc);
						ContactRoomCache.getInstance().putEntry(
							StringUtils.maybeToString(muc.getRoom()),
							this.roomHolder
						);
					}
					else {
						this.roomHolder = ContactRoomCache.getInstance().getEntry(
							StringUtils.maybeToString(muc.getRoom())
						);
					}

					// Proceed on demand
					if (joinGroupChat) {

						// Determine youngest available message
						startDate = GroupMessageStore.getLastMessageTime(
							app,
							this.roomJid
						);

						// Default to messages from the last 14 days when no older messages available
						if (startDate <= 0) {
							// 14 × 24 × 3600 × 1000 = 1209600000 ms; a stored last-message time of
							// 0 or less means no messages are stored.
							startDate = System.currentTimeMillis() - 1209600000L;
						}

						// Perform join
						if (!muc.isJoined()) {

							// Requesting history since startDate asks the server only for messages
							// newer than the last one stored locally.
							final MucEnterConfiguration config =
									muc.getEnterConfigurationBuilder(Resourcepart.from(AppConfig.getInstance().getStringById(R.string.xmpp_username)))
									.withPassword(null) // Chat password field
									.timeoutAfter(SmackConfiguration.getDefaultReplyTimeout()) // Reply timeout
											.requestHistorySince(new java.util.Date(startDate))
									.build();

							// Join
							muc.join(config);
						}
					}

					// Update room info
					final RoomInfo info = MultiUserChatManager.getInstanceFor(
						PresenceManager.getInstance().connection
					).getRoomInfo(JidCreate.entityBareFrom(this.roomJid));
					this.roomHolder.applyRoomInfo(info);

					// Handle room name change?
					if (ValueChecks.hasText(this.roomHolder.subject)) {
						// TRUE is set only when the server reported a non-blank subject; with no
						// subject nothing is stored and the join counts as failed even if the join
						// itself succeeded.
						if (entry == null) {

							// Insert room
							RoomDatabase.insertGroup(app, this.roomJid, this.roomHolder.subject);

							// This is self join
							GroupMessageStore.insertSelfJoinEvent(
								app,
								this.roomJid,
								this.roomHolder.subject
							);
						}
						else if (ValueChecks.hasText(this.roomHolder.subject) &&
							ValueChecks.hasText(entry.description) &&
							!ValueChecks.textEquals(entry.description, this.roomHolder.subject))
						{

							// Update room name
							RoomDatabase.updateDescription(app, this.roomJid, this.roomHolder.subject);

							// Room was renamed
							GroupMessageStore.insertDescriptionChangeEvent(
								app,
								this.roomJid,
								this.roomHolder.subject
							);
							this.descriptionChanged = true;
						}

						// Successfully joined or restored group chat
						result = Boolean.TRUE;
					}
				}
			}
		}
		catch (final Exception e) {
			e.printStackTrace();
		}

		// Join result
		return result;
	}


	private void notifyJoinResult(final Boolean result) {
		super.onPostExecute(result);

		// Trigger update on description change
		if (this.descriptionChanged) {
			EventBus.getInstance().post(new XmppUpdateRoomDescriptionEvent(this.roomHolder.subject).from(this));
		}

		// Update UI
		EventBus.getInstance().post(new QueryDatabaseMessageOverview().from(this));
		EventBus.getInstance().post(new UpdateGroupChat().from(this));

		// Post result
		EventBus.getInstance().post(new XmppResultJoinMucEvent(this.roomJid, this.isNew, result).from(this));
	}

}
