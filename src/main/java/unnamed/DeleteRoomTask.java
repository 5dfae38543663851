/*
 * Removes a group chat locally and on the server, then refreshes the message overview, optionally
 * finishes the calling Activity and releases the DELETE_ROOM app mode. Stored messages, the group
 * record and member records are deleted first, before any network call, so they are gone even if
 * the server step fails. The server step depends on the cached room: the last owner of a
 * members-only room destroys it, another owner only drops own membership, and everyone else
 * leaves.
 */
package unnamed;

import android.app.Activity;

import com.bribevik.sip.MainApplication;
import com.bribevik.sip.event.QueryDatabaseMessageOverview;

import java.lang.ref.WeakReference;

import org.jivesoftware.smackx.muc.MUCAffiliation;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jxmpp.jid.impl.JidCreate;

public final class DeleteRoomTask extends EventAsyncTask<Void, Void, Boolean> {

	//=============
	// Attributes
	//=============


	private final String roomJid;
	private final boolean finishActivity;
	/**
	 * Held weakly so a pending task does not keep a closed Activity alive; finish() is skipped
	 * once it has been collected.
	 */
	private final WeakReference<Activity> activityRef;


	//================
	// EventAsyncTask
	//================


	public DeleteRoomTask(final Activity activity, final String roomJid, final boolean finishActivity) {
		this.activityRef = new WeakReference<>(activity);
		this.roomJid = roomJid;
		this.finishActivity = finishActivity;
	}

	@Override
	protected final Boolean doInBackground(final Void... params) {
		return deleteRoom();
	}

	@Override
	public final void onPostExecute(final Boolean result) {
		super.onPostExecute(result);

		// Proceed
		EventBus.getInstance().post(new QueryDatabaseMessageOverview().from(this));

		// Finish activity on demand
		if (this.finishActivity && this.activityRef.get() != null) {
			this.activityRef.get().finish();
		}

        // Released on every completion whatever the result, so the mode is freed even when
        // deletion failed.
        AppModeManager.getInstance().release(AppModeManager.AppMode.DELETE_ROOM);
	}


	private Boolean deleteRoom() {

		// Init
		Boolean result = Boolean.FALSE;

		// Proceed
		try {
			final MainApplication app = MainApplication.getInstance();
			if (app != null) {

				// Remove local room data
				GroupMessageStore.deleteRoomMessages(app, this.roomJid);
				RoomDatabase.deleteGroup(app, this.roomJid);
				GroupMemberStore.deleteRoom(app, this.roomJid);

				// Find own occupant data for this MUC
				final MucRoom room = ContactRoomCache.getInstance().getEntry(this.roomJid);
				final MultiUserChat muc = room.muc;

				// Destroy member-only rooms once last owner leaves
				if (room.getSelf().affiliation == MUCAffiliation.owner && room.membersOnly) {
					// The owner list includes this user, so one or fewer means no other owner
					// remains: owners {self} gives 1 and the room is destroyed, owners {self,
					// other} gives 2 and only membership is revoked.
					if (muc.getOwners().size() <= 1) {
						muc.destroy(null, null);

						// Success
						result = Boolean.TRUE;
					}
					else {

						// Revoke own membership if other owners remain
						muc.revokeMembership(JidCreate.from(AppConfig.getInstance().getXmppBareJid()));
					}
				}
				else {
					// A room this user does not own (or an open one) is simply left.
					muc.leave();
				}
				// Reached after destroy, revoke or leave, but skipped when an exception was thrown
				// earlier; result is TRUE only on the destroy path.
				ContactRoomCache.getInstance().removeEntry(this.roomJid);
			}
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
		return result;
	}


	private void notifyDeleted(final Boolean result) {
		super.onPostExecute(result);

		// Proceed
		EventBus.getInstance().post(new QueryDatabaseMessageOverview().from(this));

		// Finish activity on demand
		if (this.finishActivity && this.activityRef.get() != null) {
			this.activityRef.get().finish();
		}

        AppModeManager.getInstance().release(AppModeManager.AppMode.DELETE_ROOM);
	}

}
