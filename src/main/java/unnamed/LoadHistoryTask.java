/*
 * Loads the call history records in the background and fills in each record's display name from
 * the address book. It then hands the list to CallLogCounter and broadcasts a log update.
 */
package unnamed;

import com.bribevik.sip.MainApplication;

import java.util.ArrayList;

public final class LoadHistoryTask extends EventAsyncTask
{

	@Override
	protected Object doInBackground(Object... arg0)
	{
		return loadHistory();
	}

	@Override
	public void onPostExecute(Object result)
	{
		deliverHistory((ArrayList<MessageRecord>) result);
	}
	
	private static ArrayList<MessageRecord> loadHistory()
	{
		try
		{
			ArrayList<MessageRecord> entries = CallHistoryDao.loadRecords(MainApplication.getInstance());
			
			if(ValueChecks.hasListItems(entries))
			{
				// With an empty contact store the names are left alone, so displayName keeps
				// whatever the DAO set.
				if(!ContactStore.getInstance().isEmpty())
				{
					for(MessageRecord r : entries)
					{
						if(r != null)
						{
							ContactRecord contact = ContactStore.getInstance().findContact(r);
							
							if(contact != null && ValueChecks.hasText(contact.getDisplayName()))
							{
								// We found a contact name in the address book
								r.displayName = contact.getDisplayName();
							}
							else
							{
								// Records without a named contact show their number instead.
								r.displayName = r.number;
							}
						}
					}
				}
			}
			
			return entries;
		}
		catch(Exception e)
		{
			// A null result makes delivery skip both the counter and the broadcast. An empty list
			// is still delivered.
			return null;
		}
	}
	
	private void deliverHistory(ArrayList<MessageRecord> entries)
	{
		super.onPostExecute(entries);
		
		if(entries != null)
		{
			CallLogCounter.clear();
			CallLogCounter.setEntries(entries);
			
			EventBroadcaster.postLogUpdate(this);
		}
	}
}
