/*
 * Removes cached roster and vCard data for a list of JIDs on a background thread, then rebuilds
 * the in-memory contact store from the repository and the stored vCards. The source type of each
 * JID's known contact is collected first, because the vCard delete takes both the JIDs and those
 * types. The task returns true only when the list is non-empty and the application instance
 * exists, and a true result makes the post-execute step broadcast chat and full updates.
 */
package unnamed;

import com.bribevik.sip.MainApplication;

import java.util.ArrayList;
import java.util.List;

import android.util.SparseArray;

public final class ContactSyncTask2 extends EventAsyncTask<Object, Void, Boolean> {
    private final List<String> contactJids;

    public ContactSyncTask2(List<String> contactJids)
    {
        this.contactJids = contactJids;
    }

    @Override public void onPostExecute(Boolean result)
    {
        super.onPostExecute(result);

        // Nothing is broadcast for a false result, so an empty JID list leaves listeners
        // untouched.
        if (result) {
            EventBroadcaster.postChatUpdates(this);
            EventBroadcaster.postAllUpdates(this);
        }
    }

    @Override protected Boolean doInBackground(Object... params)
    {
        final MainApplication mainApp = MainApplication.getInstance();
        if (ValueChecks.hasListItems(contactJids) && mainApp != null) {

            List<String> strSourceTypes = new ArrayList<>();

            for (String jid : contactJids) {

                if (ValueChecks.hasText(jid)) {
                    // Get contact info from ContactList
                    ContactRecord contact = ContactStore.getInstance().findContactBySipUri(jid);
                    // Add sourceTypes from ContactList
                    if (contact != null) {
                        // The source type is added in its string form; two contacts with the same
                        // type add two equal entries.
                        strSourceTypes.add(contact.sourceType + "");
                    }
                }

            }

            //Delete all contact related Jids
            RosterVCardStore.deleteByJids(mainApp, contactJids, strSourceTypes);

            //Only delete these jids if matching contacts were found
            if (ValueChecks.hasListItems(strSourceTypes)) {
                JidStore.removeJids(mainApp, contactJids);
            }

            //Reload ContactList
            ContactRepository contactRepository = new ContactRepository(mainApp);
            SparseArray<ContactRecord> contacts = contactRepository.loadContacts();
            ArrayList<ContactProfile> vcards = RosterVCardStore.loadVCards(mainApp);
            // The store is reloaded from the repository and vCards after the deletions, so the
            // updates broadcast later reflect the removed JIDs.
            ContactStore.getInstance().loadContacts(contacts, vcards);

            return true;
        }

        return false;
    }
}
