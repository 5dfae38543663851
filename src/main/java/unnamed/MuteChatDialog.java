/*
 * Lets the user mute a chat for a fixed period, pick a daily range, mute it permanently, or unmute
 * it. The chosen row position becomes a MuteDuration, which is applied through ChatUtils; fixed
 * periods become an absolute end time in Unix seconds. After each stored change the activity's
 * options menu is invalidated so it can reflect the new mute state, while the range option is
 * handed to the caller's handler. The dialog is null if the activity is gone, the chat JID is
 * empty, or no handler is given.
 */
package unnamed;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import net.vtr.softphone.R;

public final class MuteChatDialog
{
	private final Activity activity;

	private final Dialog2 dialog;

	public MuteChatDialog(Activity activity, Handler handler, String chatFullJid, boolean isGroupChat)
	{
		this.activity = activity;
		if(isActivityGone())
		{
			dialog = null;
			return;
		}

		if(ValueChecks.isEmptyText(chatFullJid) || handler == null)
		{
			dialog = null;
			return;
		}

		// applyMuteChoice reads the row position as a MuteDuration ordinal, so the rows of
		// R.array.mute_chat_durations must follow enum order; the item ids list the same ordinals.
		dialog = new Dialog2.Builder(activity)
				.setTitle(isGroupChat ? R.string.dialog_mute_group_chat_title : R.string.dialog_mute_chat_title)
				.setItemsMode()
				.setItems(activity.getResources().getTextArray(R.array.mute_chat_durations))
				.setItemIds(new int[]{
						MuteDuration.ONE_HOUR.ordinal(),
						MuteDuration.EIGHT_HOURS.ordinal(),
						MuteDuration.ONE_WEEK.ordinal(),
						MuteDuration.ONE_YEAR.ordinal(),
						MuteDuration.PICK_DAILY_RANGE.ordinal(),
						MuteDuration.PERMANENTLY.ordinal(),
						MuteDuration.UNMUTE.ordinal()
				})
				.setOnItemSelected((dialog, itemView, position, text) -> MuteChatDialog.applyMuteChoice(chatFullJid, activity, handler, dialog, itemView, position, text))
				.setCancelable(true)
				.setPositiveText(R.string.word_ok)
				.setNegativeText(R.string.word_cancel)
				.create();
	}

	/**
	 * Static operation to apply a choice of muting a chat.
	 */
	private static void applyMuteChoice(String chatFullJid, Activity activity, Handler handler, Dialog2 dialog, View itemView, int position, CharSequence text)
	{
		try
		{
			// Positions outside the enum fall back to UNMUTE through fromOrdinal.
			MuteDuration chosenDuration = MuteDuration.fromOrdinal(position);

			// Need to know actual moment in time for relative (finite) mute options
			int currentTimestamp = (int)(System.currentTimeMillis() / 1000L);
			switch(chosenDuration)
			{
				case ONE_HOUR:
				{
					ChatUtils.setMuteDuration(chatFullJid, currentTimestamp + 3600);
					activity.invalidateOptionsMenu();
					break;
				}
				case EIGHT_HOURS:
				{
					// 8 × 3600 = 28800 seconds.
					ChatUtils.setMuteDuration(chatFullJid, currentTimestamp + 28800);
					activity.invalidateOptionsMenu();
					break;
				}
				case ONE_WEEK:
				{
					// 7 × 86400 = 604800 seconds.
					ChatUtils.setMuteDuration(chatFullJid, currentTimestamp + 604800);
					activity.invalidateOptionsMenu();
					break;
				}
				case ONE_YEAR:
				{
					// 365 × 86400 = 31536000 seconds, ignoring leap days.
					ChatUtils.setMuteDuration(chatFullJid, currentTimestamp + 31536000);
					activity.invalidateOptionsMenu();
					break;
				}

				// dispatchMessage runs the handler on this thread at once instead of queueing the
				// message, and nothing is stored here, so the menu is left as it is.
				case PICK_DAILY_RANGE:
				{
					// Let the handler ask the user for the range
					handler.dispatchMessage(handler.obtainMessage(UiEvent.MUTE_CHAT_PICK_RANGE.ordinal()));
					break;
				}

				case PERMANENTLY:
				{
					// A permanent mute is stored as a daily mute with all four values 0, not as an
					// end time.
					ChatUtils.setDailyMute(chatFullJid, 0, 0, 0, 0);
					activity.invalidateOptionsMenu();
					break;
				}

				case UNMUTE:
				{
					ChatUtils.clearMute(chatFullJid);
					activity.invalidateOptionsMenu();
					break;
				}
			}
		}
		catch(Exception e)
		{
			// Exceptions from ChatUtils or the handler are printed, and the choice is dropped.
			e.printStackTrace();
		}
	}

	public Dialog2 getDialog()
	{
		if(isActivityGone())
			return null;
		return dialog;
	}

	// HELPERS -------------------------------------------------------------------------------------

	private boolean isActivityGone()
	{
		return (activity == null || activity.isFinishing() || activity.isDestroyed());
	}

	// INNER CLASS ---------------------------------------------------------------------------------

	/**
	 * Defines the possible duration options the user can pick when muting a chat
	 * <p/>
	 * The item ids of the mute chat dialog are the ordinal() positions of these values.
	 */
	public enum MuteDuration
	{
		ONE_HOUR,
		EIGHT_HOURS,
		ONE_WEEK,
		ONE_YEAR,
		PICK_DAILY_RANGE,
		PERMANENTLY,
		UNMUTE;

		/**
		 * Maps an ordinal back to its value: 4 gives PICK_DAILY_RANGE, while -1 or 7 give UNMUTE,
		 * so an out-of-range index clears the mute instead of throwing.
		 */
		public static MuteDuration fromOrdinal(int ordinal)
		{
			MuteDuration[] items = MuteDuration.values();
			if(ordinal < 0 || ordinal >= items.length)
				return UNMUTE;
			return items[ordinal];
		}
	}
}
