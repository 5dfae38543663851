/*
 * Loads contacts in the background, preferring ContactRepository's list and falling back to the
 * address book reader when that list is empty. It also loads the stored vCards. On delivery a
 * non-empty result goes into ContactStore together with those vCards, and chat and general update
 * events are broadcast in every case.
 */
package unnamed;

import android.util.SparseArray;

import com.bribevik.sip.MainApplication;

import java.util.ArrayList;

public final class LoadSipContactsTask extends EventAsyncTask
{

	/**
	 * Written by the worker step and read during delivery. It stays null if loading failed before
	 * it was set.
	 */
	private ArrayList<ContactProfile> entries;
	

	@Override
	protected Object doInBackground(Object... arg0)
	{
		return loadSipContacts();
	}

	@Override
	public void onPostExecute(Object result)
	{
		deliverContacts((SparseArray<ContactRecord>) result);
	}
	
	private SparseArray<ContactRecord> loadSipContacts()
	{
		try
		{
			MainApplication me = MainApplication.getInstance(); 
	
			if(me != null)
			{
				entries = RosterVCardStore.loadVCards(me);
				
				SparseArray<ContactRecord> sipContacts = new ContactRepository(me).loadContacts();
				
				if(ValueChecks.hasSparseItems(sipContacts))
				{
					return sipContacts;
				}
				else
				{
					ContactsReader reader = new ContactsReader(me);
					
					return reader.loadContacts(me);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		// Failures and a missing app instance yield an empty array, never null.
		return new SparseArray<ContactRecord>();
	}
	
	private void deliverContacts(SparseArray<ContactRecord> contacts)
	{
		super.onPostExecute(contacts);
		
		if(ValueChecks.hasSparseItems(contacts))
		{
			ContactStore.getInstance().loadContacts(contacts, entries);
			// Emptied after being handed to ContactStore.
			contacts.clear();
		}
		
		EventBroadcaster.postChatUpdates(this);
		EventBroadcaster.postAllUpdates(this);
	}
}
