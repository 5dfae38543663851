/*
 * Finds which address-book phone numbers belong to XMPP users. searchUsers converts every stored
 * number to E.164, normalising it first when configured, and sends the list to
 * PresenceManager.searchByNumbers. It maps each result back to its ContactPhone, then starts a
 * RosterSubscribeTask for the found addresses and a SaveJidsTask for the contact links. The
 * Boolean result is posted in an XmppResultUserSearchEvent.
 */
package unnamed;

import com.bribevik.xmpp.events.XmppResultUserSearchEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vtr.softphone.R;

import org.jivesoftware.smackx.search.ReportedData;

public final class UserSearchTask extends EventAsyncTask {
	public final Object doInBackground(Object[] paramArrayOfVoid) {
		return searchUsers();
	}

	// Returns TRUE when no follow-up save task was started, FALSE otherwise
	private Boolean searchUsers() {
		Logger.logDebug(this, "Starting Xmpp User Search");
		ContactStore.getInstance();
		ArrayList<ContactPhone> numberList = ContactStore.getAllNumbers();
		if (!ValueChecks.hasListItems(numberList)
				|| PresenceManager.getInstance() == null) {
			return Boolean.TRUE;
		}

		// Keyed by E.164 number. When two phones convert to the same number, the list holds it
		// twice but the map keeps only the phone seen last, so results link to that phone.
		HashMap<String, ContactPhone> numberMap = new HashMap<String, ContactPhone>();
		ArrayList<String> normalizedNumbers = new ArrayList<String>();

		for (ContactPhone aNumberList : numberList) {
			if (aNumberList != null) {
				ContactPhone aNumber = aNumberList;
				String number = aNumber.number;

				if (AppConfig
						.getInstance()
						.getBooleanById(
								R.bool.enable_xmpp_number_normalization)) {
					number = NumberFormatter.normalize(number);
				}

				String normalizedNumber = SipAddressUtils
						.toE164(number);

				// Numbers that yield no E.164 text are left out of both the search and the map.
				if (ValueChecks.hasText(normalizedNumber)) {
					normalizedNumbers.add(normalizedNumber);
					numberMap.put(normalizedNumber, aNumber);
				}
			}
		}
		if (!ValueChecks.hasListItems(normalizedNumbers)) {
			return Boolean.TRUE;
		}

		HashMap<String, ReportedData> searchResults = PresenceManager
				.getInstance().searchByNumbers(
						normalizedNumbers);
		if (!ValueChecks.hasMapEntries(searchResults)) {
			return Boolean.TRUE;
		}

		Logger.logInfo(this, "Search result count: %d",
				Integer.valueOf(searchResults.size()));

		ContactPhone contactNumber;
		ArrayList<String> contactJids = new ArrayList<String>();
		ArrayList<ContactAddress> addresses = new ArrayList<ContactAddress>();
		for(Map.Entry<String, ReportedData> searchResult : searchResults.entrySet())
		{
			// A failure on one result is printed and the loop moves on to the next, keeping the
			// addresses already collected.
			try {
				String fullNumber = searchResult.getKey();
				ReportedData data = searchResult.getValue();
				contactNumber = numberMap.get(fullNumber);

				if(contactNumber != null && data != null && data.getRows() != null)
				{
					for(ReportedData.Row row : data.getRows())
					{
						List<CharSequence> tempJids;

						// Each row contributes its first jid value, or its first e164 value when
						// the jid column is empty.
						if(ValueChecks.hasListItems(row.getValues("jid")))
							tempJids = row.getValues("jid");
						else
							tempJids = row.getValues("e164");

						if(ValueChecks.hasListItems(tempJids))
						{
							String jid = String.valueOf(tempJids.get(0));

							if(ValueChecks.hasText(jid))
							{
								addresses.add(new ContactAddress(contactNumber.contactId, contactNumber.phoneId, jid));
								contactJids.add(jid);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Subscription is requested for every found address, repeated if several rows give the
		// same one.
		if (ValueChecks.hasListItems(contactJids)) {
			AsyncTaskExecutor.executeOnThreadPool(new RosterSubscribeTask(
					contactJids), new Void[0]);
		}

		if (ValueChecks.hasListItems(addresses)) {
			AsyncTaskExecutor.executeOnThreadPool(new SaveJidsTask(
					addresses), new Void[0]);
		} else {
			return Boolean.TRUE;
		}

		return Boolean.FALSE;
	}

	private void onSearchResult(Boolean paramBoolean) {
		super.onPostExecute(paramBoolean);
		// Posted for every outcome and carries the Boolean from searchUsers.
		EventBus.getDefault().post(
				new XmppResultUserSearchEvent(paramBoolean.booleanValue())
						.from(this));
	}

	public final void onPostExecute(Object paramObject) {
		onSearchResult((Boolean) paramObject);
	}
}
