/*
 * Background contact sync: contacts saved in the app database are loaded into ContactStore first,
 * phone contacts are loaded only if the store is still empty, and then both lists are reconciled
 * by ContactRepository. The task then triggers XMPP roster sync, and user search when it is
 * enabled and needed, and reloads the store with roster vCards. Work in doInBackground reports
 * through publishProgress codes, and onProgressUpdate turns each code into event bus posts. The
 * running flag in XmppConnectionState is set by the constructor and cleared in onPostExecute.
 */
package unnamed;

import android.util.SparseArray;

import com.bribevik.sip.MainApplication;
import com.bribevik.sip.event.QueryDatabaseMessageOverview;
import com.bribevik.sip.event.SyncContactEvent;
import com.bribevik.xmpp.events.XmppStartRosterSyncEvent;
import com.bribevik.xmpp.events.XmppStartUserSearchEvent;

import net.vtr.softphone.R;

public final class ContactSyncTask extends EventAsyncTask<Void, Integer, Boolean> {

	/**
	 * Progress codes passed from syncContactsAndLogs to onProgressUpdate; each one picks a set of
	 * events to post.
	 */
	private static final int PROGRESS_CONTACTS_SYNCED = 1;
	private static final int PROGRESS_USER_SEARCH = 2;
	private static final int PROGRESS_ROSTER_SYNC = 3;
	private static final int PROGRESS_SYNC_DONE = 4;

	public ContactSyncTask() {
		XmppConnectionState.getInstance().setContactSyncRunning(true);
	}

	@Override
	protected final Boolean doInBackground(Void... voids) {
		return syncContactsAndLogs();
	}

	@Override
	public final void onPostExecute(Boolean o) {
		super.onPostExecute(o);
		XmppConnectionState.getInstance().setContactSyncRunning(false);
	}

	@Override
	protected final void onProgressUpdate(Integer... val) {
		super.onProgressUpdate(val);

		// Unknown codes fall to default and post nothing.
		switch (val[0]) {
			default:
				break;
			case PROGRESS_CONTACTS_SYNCED:
				EventBroadcaster.postLogUpdate(this);
				EventBroadcaster.postContactsUpdate(this);
				break;
			case PROGRESS_USER_SEARCH:
				EventBus.getDefault().post(new XmppStartUserSearchEvent().from(this));
				break;
			case PROGRESS_ROSTER_SYNC:
				EventBus.getDefault().post(new XmppStartRosterSyncEvent().from(this));
				break;
			case PROGRESS_SYNC_DONE:
				EventBus.getDefault().post(new SyncContactEvent(SyncContactEvent.Type.FULL, SyncContactEvent.State.FINISHED).from(this));

				EventBroadcaster.postLogUpdate(this);
				EventBroadcaster.postContactsUpdate(this);
				EventBus.getDefault().post(new QueryDatabaseMessageOverview().from(this));
				break;
		}
	}

	private Boolean syncContactsAndLogs() {
		Logger.logInfo(this, "--- SYNC_CONTACTS_AND_LOGS starts ---");

		MainApplication application = MainApplication.getInstance();
		if (application != null) {
			ContactsReader reader = new ContactsReader(application);
			ContactRepository repository = new ContactRepository(application);

			SparseArray<ContactRecord> dbContacts = repository.loadContacts();
			// Database contacts go into the store first so the UI gets a list before the phone
			// book is read.
			if (ValueChecks.hasSparseItems(dbContacts)) {
				ContactStore.getInstance().loadContacts(dbContacts, null);
				publishProgress(PROGRESS_CONTACTS_SYNCED);
			}

			SparseArray<ContactRecord> phoneContacts = reader.loadContacts(application);

			// The phone list feeds the store only when the database gave nothing, for example on a
			// first run.
			if (ContactStore.getInstance().isEmpty()) {
				if (ValueChecks.hasSparseItems(phoneContacts)) {
					ContactStore.getInstance().loadContacts(phoneContacts, null);
					publishProgress(PROGRESS_CONTACTS_SYNCED);
				}
			}

			Logger.logInfo(this, "START - Syncing Contact List from Phone with Database");
			// The return value says whether an XMPP user search should follow.
			boolean doUserSearch = repository.syncContacts(dbContacts, phoneContacts);
			Logger.logInfo(this, "END   - Syncing Contact List from Phone with Database");
			// Sizes are logged before both lists are cleared below.
			Logger.logInfo(this, "PHONEBOOK SIZE - initial App db: %d, Android db: %d, should do XMPP user search: %b", dbContacts.size(), phoneContacts.size(), doUserSearch);

			phoneContacts.clear();
			dbContacts.clear();

			// Roster sync is requested in both branches; user search is added after it only when
			// the config allows it and the sync asked for it.
			if (AppConfig.getInstance().getBooleanById(R.bool.xmpp_enable_user_search) && doUserSearch) {
				publishProgress(PROGRESS_ROSTER_SYNC);
				publishProgress(PROGRESS_USER_SEARCH);
			} else {
				publishProgress(PROGRESS_ROSTER_SYNC);
			}

			// Reloads the store from the database after the sync, this time with roster vCards, so
			// the earlier partial loads are replaced.
			ContactStore.getInstance().loadContacts(repository.loadContacts(), RosterVCardStore.loadVCards(application));

			publishProgress(PROGRESS_SYNC_DONE);
		}
		Logger.logInfo(this, "--- SYNC_CONTACTS_AND_LOGS ends ---");
		// Returns TRUE even when no application instance exists and no sync ran.
		return Boolean.TRUE;
	}

	private void handleProgress(Integer... values) {
		super.onProgressUpdate(values);

		switch (values[0]) {
			default:
				break;
			case PROGRESS_CONTACTS_SYNCED:
				EventBroadcaster.postLogUpdate(this);
				EventBroadcaster.postContactsUpdate(this);
				break;
			case PROGRESS_USER_SEARCH:
				EventBus.getDefault().post(new XmppStartUserSearchEvent().from(this));
				break;
			case PROGRESS_ROSTER_SYNC:
				EventBus.getDefault().post(new XmppStartRosterSyncEvent().from(this));
				break;
			case PROGRESS_SYNC_DONE:
				EventBus.getDefault().post(new SyncContactEvent(SyncContactEvent.Type.FULL).from(this));

				EventBroadcaster.postLogUpdate(this);
				EventBroadcaster.postContactsUpdate(this);
				EventBus.getDefault().post(new QueryDatabaseMessageOverview().from(this));
				break;
		}
	}

	private void finishSync(Boolean result) {
		super.onPostExecute(result);

		XmppConnectionState.getInstance().setContactSyncRunning(false);
	}

}
