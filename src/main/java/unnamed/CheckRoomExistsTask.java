/*
 * Asks the MUC service in doInBackground for a room's info and reports through the given Handler
 * whether the room is open, meaning its info could be fetched and it is not members-only. A
 * positive message carries the room JID as its object, a negative one carries none.
 */
package unnamed;

import android.os.Handler;

import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jxmpp.jid.impl.JidCreate;

public final class CheckRoomExistsTask extends EventAsyncTask<Void, Void, Boolean> {

	// Attributes
	private final Handler handler;
	private final String roomJid;


	//================
	// EventAsyncTask
	//================


	public CheckRoomExistsTask(final Handler handler, final String roomJid) {
		this.handler = handler;
		this.roomJid = roomJid;
	}

	@Override
	protected final Boolean doInBackground(final Void... params) {
		return isOpenRoom();
	}

	@Override
	public final void onPostExecute(final Boolean result) {
        super.onPostExecute(result);
		if (this.handler != null) {
			if (result) {
				this.handler.sendMessage(
                	this.handler.obtainMessage(
						UiEvent.MUC_EXISTS.ordinal(),
						this.roomJid
					)
				);
			}
			else {
				this.handler.sendMessage(
					this.handler.obtainMessage(
						UiEvent.MUC_NOT_EXISTS.ordinal()
					)
				);
			}
		}
    }


	/**
	 * A blank JID, a members-only room and any lookup exception all give FALSE, so MUC_NOT_EXISTS
	 * covers each of these cases.
	 */
	private Boolean isOpenRoom() {
		Boolean result = Boolean.FALSE;
		try {
			if (ValueChecks.hasText(this.roomJid)) {
				final RoomInfo info = MultiUserChatManager.getInstanceFor(
					PresenceManager.getInstance().connection
				).getRoomInfo(JidCreate.entityBareFrom(this.roomJid));
				if (!info.isMembersOnly()) {
					result = Boolean.TRUE;
				}
			}
		}
		catch (final Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
