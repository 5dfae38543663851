/*
 * Invites selected contacts to a cached group chat in doInBackground and tells the Handler
 * GROUP_CHAT_OK or GROUP_CHAT_NOK. Each contact is resolved to an address by its phone id, and
 * unresolved ones are dropped. When the current user owns a members-only room, each invitee is
 * also granted ownership right after the invitation.
 */
package unnamed;

import android.os.Handler;

import java.util.ArrayList;

import org.jivesoftware.smackx.muc.MUCAffiliation;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jxmpp.jid.impl.JidCreate;

public final class InviteMembersTask extends EventAsyncTask<Void, Void, Boolean> {

	// Attributes
	private final Handler handler;
	private final ArrayList<ContactPhone> contacts;
	private final String roomJid;


	//================
	// EventAsyncTask
	//================


	public InviteMembersTask(final Handler handler, final ArrayList<ContactPhone> contacts,
                             final String roomJid) {
		this.handler = handler;
		this.contacts = contacts;
		this.roomJid = roomJid;

	}

	@Override
	protected final Boolean doInBackground(final Void... params) {
		return inviteMembers();
	}

	@Override
	public final void onPostExecute(final Boolean result) {
		super.onPostExecute(result);

		// Process result
		if (this.handler != null) {
			if (result) {
				this.handler.sendMessage(
					this.handler.obtainMessage(UiEvent.GROUP_CHAT_OK.ordinal())
				);
			}
			else {
				this.handler.sendMessage(
					this.handler.obtainMessage(UiEvent.GROUP_CHAT_NOK.ordinal())
				);
			}
		}
	}


	/**
	 * TRUE as soon as the room is cached with a chat object and at least one contact resolved,
	 * even if every invitation then fails. Example: three contacts, two resolved, both invites
	 * throw, result is still TRUE.
	 */
	private Boolean inviteMembers() {

		Boolean result = Boolean.FALSE;

		// Init
		final ArrayList<ContactAddress> selectedParticipants = new ArrayList<ContactAddress>();

		// Fetch data of all selected participants
		for (final ContactPhone selection : this.contacts) {
			final ContactAddress participant = ContactStore.findAddressById(selection.phoneId);
			if (participant != null) {
				selectedParticipants.add(participant);
			}
		}

		// Lookup selected room data
		final MucRoom room = ContactRoomCache.getInstance().getEntry(this.roomJid);
		if (room != null) {
			final MultiUserChat muc = room.muc;
			if (muc != null && ValueChecks.hasListItems(selectedParticipants)) {
				for (final ContactAddress participant : selectedParticipants) {
					try {
						muc.invite(JidCreate.entityBareFrom(participant.jid), "");

						// Invited user must make the invitee owner to communicate if members-only
						if (room.getSelf() != null
								&& room.getSelf().affiliation == MUCAffiliation.owner
								&& room.membersOnly) {

							// Grant ownership to invited user
							muc.grantOwnership(JidCreate.from(participant.jid));
						}

					}
					catch (final Exception e) {
						// Catching per participant lets the remaining invitations go ahead; a
						// failed invite also skips the ownership grant for that participant.
						e.printStackTrace();
					}
				}
				result = Boolean.TRUE;
			}
		}
		return result;
	}

}
