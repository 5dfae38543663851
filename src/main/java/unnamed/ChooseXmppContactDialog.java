/*
 * Lists a contact's XMPP addresses, each labelled with its linked phone number, and returns the
 * chosen address to the calling activity as its result. A row is made only for an address that is
 * non-null and whose phoneId resolves to a phone of the same contact. A parallel index list maps
 * each row back to its place in contact.jids. The dialog field is null when the activity is gone,
 * the contact is null or has no addresses, or no address qualifies.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.vtr.softphone.R;

/**
 * Dialog prompting the user to choose one of a contact's XMPP addresses
 */
final public class ChooseXmppContactDialog
{
	private final Activity activity;

	public final Dialog2 dialog;

	public ChooseXmppContactDialog(Activity activity, ContactRecord contact)
	{
		this.activity = activity;
		if(isActivityGone())
		{
			dialog = null;
			return;
		}

		if(contact == null || !ValueChecks.hasListItems(contact.jids))
		{
			dialog = null;
			return;
		}

		List<String> jidNames = new ArrayList<>();
		List<Integer> jidIndexes = new ArrayList<>();
		// Sized to all addresses, so when entries are skipped the tail slots stay 0. Row ids are
		// the linked phone ids, not address ids.
		int[] jidIds = new int[contact.jids.size()];
		for(int i = 0; i < contact.jids.size(); i++)
		{
			ContactAddress jid = contact.jids.get(i);
			if(jid == null)
				continue;

			ContactPhone phone = contact.findPhoneById(jid.phoneId);
			// Addresses without a matching phone are skipped.
			if(phone == null)
				continue;

			jidIds[jidNames.size()] = phone.phoneId;
			// Row text has the form "<display number> (<display jid>)".
			jidNames.add(phone.getDisplayNumber() + " (" + jid.getDisplayJid() + ")");
			jidIndexes.add(i);
		}

		if(ValueChecks.isEmptyList(jidNames))
		{
			dialog = null;
			return;
		}


		dialog = new Dialog2.Builder(activity)
				.setTitle(R.string.settings_choose_xmpp_contact)
				.setItems(jidNames)
				.setItemIds(jidIds)
				.setOnItemSelected((dialog, itemView, position, text) -> ChooseXmppContactDialog.onContactChosen(contact, activity, dialog, itemView, jidIndexes.get(position), text))
				.setCancelable(true)
				.setPositiveText(R.string.word_ok)
				.setNegativeText(R.string.word_cancel)
				.create();
	}

	/**
	 * Here position is already a contact.jids index. With jids [null, a, b], where b has no phone,
	 * the only row is a, and row 0 maps to index 1. The address goes into the result extra under
	 * CONTACT_CHOOSE_RESULT with RESULT_OK before the activity finishes; exceptions are printed
	 * and swallowed.
	 */
	private static void onContactChosen(ContactRecord contact, Activity activity, Dialog2 dialog, View itemView, int position, CharSequence text)
	{
		try
		{
			ContactAddress jid = contact.jids.get(position);
			if(jid != null)
			{
				Intent data = new Intent();
				data.putExtra("CONTACT_CHOOSE_RESULT", jid);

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
