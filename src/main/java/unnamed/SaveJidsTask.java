/*
 * Saves a list of contact addresses through JidStore, reloads stored vCards and contact records,
 * and hands both to ContactStore. The background step fills savedItems, which onPostExecute reads.
 * Contacts are loaded even without an application context, and the update events are posted
 * whether or not any contacts came back.
 */
package unnamed;

import android.content.Context;
import android.util.SparseArray;

import com.bribevik.sip.MainApplication;
import com.bribevik.xmpp.events.XmppResultJidSaveEvent;

import java.util.ArrayList;

/**
 * Async Task to save Jids into DB.
 */
final public class SaveJidsTask extends EventAsyncTask<Void, Void, SparseArray<ContactRecord>>
{
	final private ArrayList<ContactAddress> jidList;
	private ArrayList<ContactProfile> savedItems;

	@Override
	public final void onPostExecute(SparseArray<ContactRecord> result)
	{
		super.onPostExecute(result);
		// When the context was missing, savedItems is still null when it reaches loadContacts.
		if (ValueChecks.hasSparseItems(result))
		{
			ContactStore.getInstance().loadContacts(result, savedItems);
		}
		EventBroadcaster.postAllUpdates(this);
		EventBus.getDefault().post(new XmppResultJidSaveEvent().from(this));
	}

	public SaveJidsTask(ArrayList<ContactAddress> jidList)
	{
		this.jidList = jidList;
	}

	@Override
	protected final SparseArray<ContactRecord> doInBackground(Void... params)
	{
		Context context = MainApplication.getInstance();
		if (context != null)
		{
			Logger.logDebug(this, "Saving Jids to database");
			JidStore.saveJids(context, jidList);
			savedItems = RosterVCardStore.loadVCards(context);
		}

		return new ContactRepository(context).loadContacts();
	}
}
