/*
 * Shows a read-only, sorted list of the occupants of a group chat room, which is looked up by its
 * JID in ContactRoomCache. Each occupant with a non-empty display status becomes one line. That
 * line is the localized, lowercased word for me when its fullJid equals the account's bare JID,
 * and otherwise the display status plus a state suffix. The dialog field stays null when the
 * activity is gone, the JID is empty, the room is not cached, it has no occupants, or no occupant
 * produces a line; the dialog has only an OK button.
 */
package unnamed;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.vtr.softphone.R;

public final class GroupDetailsDialog
{
	private final Activity activity;

	public final Dialog2 dialog;

	public GroupDetailsDialog(Activity activity, String roomJid)
	{
		this.activity = activity;
		if(isActivityGone())
		{
			dialog = null;
			return;
		}

		if(ValueChecks.isEmptyText(roomJid))
		{
			dialog = null;
			return;
		}
		MucRoom room = ContactRoomCache.getInstance().getEntry(roomJid);
		if(room == null)
		{
			dialog = null;
			return;
		}
		Map<String, RoomOccupant> occupantMap = room.occupants;
		if(ValueChecks.isEmptyMap(occupantMap))
		{
			dialog = null;
			return;
		}

		// Only the needed text of each occupant is copied into the list items
		List<String> occupants = new ArrayList<String>();
		for(Map.Entry<String,RoomOccupant> entry : occupantMap.entrySet())
		{
			RoomOccupant occupant = entry.getValue();
			if(occupant == null)
				continue;

			// Occupants without a display status are dropped, the own entry included.
			if(!ValueChecks.hasText(occupant.getDisplayStatus()))
				continue;

			boolean isMe = ValueChecks.textEquals(occupant.fullJid, AppConfig.getInstance().getXmppBareJid());

			StringBuilder sb = new StringBuilder(isMe ? activity.getString(R.string.word_me).toLowerCase() : occupant.getDisplayStatus());

			// An offline occupant gets " - " plus the left-state text. An online one gets a suffix
			// only for available or unavailable presence, so null or any other presence type
			// leaves the bare status.
			if(!isMe)
			{
				if(!occupant.isOnline)
				{
					sb.append(" - ");
					sb.append(activity.getString(R.string.group_chat_user_state_left));
				}
				else if(occupant.presenceType != null)
				{
					switch(occupant.presenceType)
					{
						case available:
							sb.append(" - ");
							sb.append(activity.getString(R.string.group_chat_user_state_available));
							break;

						case unavailable:
							sb.append(" - ");
							sb.append(activity.getString(R.string.group_chat_user_state_unavailable));
							break;
					}
				}
			}
			occupants.add(sb.toString());
		}

		if(ValueChecks.isEmptyList(occupants))
		{
			dialog = null;
			return;
		}

		// Case-insensitive, so "alice" sorts before "Bob".
		Collections.sort(occupants, String.CASE_INSENSITIVE_ORDER);

		dialog = new Dialog2.Builder(activity)
				.setTitle(R.string.ab_group_details)
				.setItems(occupants)
				.setCancelable(true)
				.setPositiveText(R.string.word_ok)
				.create();
	}

	private Dialog2 getDialog()
	{
		if(isActivityGone())
			return null;
		return dialog;
	}

	// HELPERS -------------------------------------------------------------------------------------

	public boolean isActivityGone()
	{
		return (activity == null || activity.isFinishing() || activity.isDestroyed());
	}
}
