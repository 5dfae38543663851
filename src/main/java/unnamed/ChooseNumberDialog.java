/*
 * Builds a single-choice list of a contact's phone numbers and, when one is picked, returns that
 * phone to the calling activity as its result and finishes it. The constructor skips null phones
 * and keeps two parallel lists: the row texts and the original indexes into contact.phones, so a
 * row position can be mapped back to the right phone. The public dialog field stays null when the
 * activity is finishing or destroyed, the contact has no phones, or every phone is null, so
 * callers must check it before showing.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.vtr.softphone.R;

/**
 * Dialog prompting the user to choose a Number from a contact with multiple numbers
 */
final public class ChooseNumberDialog
{
	private final Activity activity;

	public final Dialog2 dialog;

	public ChooseNumberDialog(Activity activity, ContactRecord contact)
	{
		this.activity = activity;
		if(isActivityGone())
		{
			dialog = null;
			return;
		}

		if(contact == null || ValueChecks.isEmptyList(contact.phones))
		{
			dialog = null;
			return;
		}

		List<String> phoneNames = new ArrayList<>();
		// Maps a row position to its index in contact.phones; e.g. phones [null, A, B] give rows
		// [A, B] and indexes [1, 2].
		List<Integer> phoneIndexes = new ArrayList<>();
		// The id array is sized to all phones; null phones are skipped, so the last slots stay 0.
		int[] phoneIds = new int[contact.phones.size()];
		for(int i = 0; i < contact.phones.size(); i++)
		{
			ContactPhone phone = contact.phones.get(i);
			if(phone == null)
				continue;

			phoneIds[phoneNames.size()] = phone.phoneId;
			phoneNames.add(phone.getDisplayNumber());
			phoneIndexes.add(i);
		}

		if(ValueChecks.isEmptyList(phoneNames))
		{
			dialog = null;
			return;
		}


		dialog = new Dialog2.Builder(activity)
				.setTitle(R.string.settings_choose_number)
				.setItems(phoneNames)
				.setItemIds(phoneIds)
				.setOnItemSelected((dialog, itemView, position, text) -> ChooseNumberDialog.onNumberChosen(contact, activity, dialog, itemView, phoneIndexes.get(position), text))
				.setCancelable(true)
				.setPositiveText(R.string.word_ok)
				.setNegativeText(R.string.word_cancel)
				.create();
	}

	/**
	 * Called on item selection with the position already translated to a contact.phones index. It
	 * puts the phone under CONTACT_CHOOSE_RESULT, sets RESULT_OK and finishes the activity. Any
	 * exception is printed and swallowed, which leaves the activity open.
	 */
	private static void onNumberChosen(ContactRecord contact, Activity activity, Dialog2 dialog, View itemView, int position, CharSequence text)
	{
		try
		{
			ContactPhone phone = contact.phones.get(position);
			if(phone != null)
			{
				Intent data = new Intent();
				data.putExtra("CONTACT_CHOOSE_RESULT", phone);

				activity.setResult(Activity.RESULT_OK, data);
				activity.finish();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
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
