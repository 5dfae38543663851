/*
 * Keeps a local SQLite copy of the device's contacts in step with a fresh read of them.
 * loadContacts builds ContactRecord objects from the contacts table and joins in phone, email and
 * jid lists keyed by contact id. syncContacts compares an old set with a new one and classifies
 * each contact through compareContacts. It then applies deletes, inserts, delete-and-reinserts and
 * in-place updates, and keeps the call history contact ids in step. Each database step opens its
 * own helper and connection inside a block synchronized on the DatabaseLock instance that EmailDao
 * also uses.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ContactRepository {
	private final Context context;
	/**
	 * This is the same lock object EmailDao synchronizes on, so database work in the two classes
	 * runs one block at a time.
	 */
	private static final DatabaseLock dbLock = DatabaseLock.InstanceHolder.INSTANCE;

	public ContactRepository(Context context) {
		this.context = context;
	}

	/**
	 * Returns records keyed by contact id. A contacts row is kept only if the phone map has an
	 * entry for its id and its display name is non-empty, so contacts without phones are dropped.
	 * The phone, email and jid maps are read before this method takes the lock.
	 */
	public final SparseArray<ContactRecord> loadContacts() {
		final SparseArray<ContactRecord> contacts = new SparseArray<ContactRecord>();
		final SparseArray<ArrayList<ContactPhone>> phones = PhoneNumberStore.getContactPhoneNumbers(context);
		final SparseArray<ArrayList<Email>> emails = EmailDao.loadEmails(context);
		final SparseArray<ArrayList<ContactAddress>> jids = JidStore.getJidsByContact(context);

		synchronized (dbLock) {
			Cursor cursor = null;
			SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();

			try {
				if (db != null) {
					// Rows come back in display_name order, but SparseArray keeps its keys sorted,
					// so the returned array iterates by contact id instead.
					cursor = db.query("contacts", null, null, null, null, null, "display_name");

					if ((cursor != null) && cursor.moveToFirst()) {
						do {
							// A row that throws is logged and skipped, and the loop carries on
							// with the next row.
							try {
								int contactId = cursor.getInt(0);

								if ((phones.get(contactId) != null) && (!ValueChecks.isEmptyText(cursor.getString(1)))) {
									ContactRecord contact = new ContactRecord();
									contact.name = cursor.getString(1);
									contact.phones = phones.get(contactId);
									contact.emails = emails.get(contactId);
									contact.jids = jids.get(contactId);
									// sourceType holds the contact id, and syncContacts and the
									// delete and insert code use it as the row key.
									contact.sourceType = contactId;
									contact.firstName = cursor.getString(2);
									contact.lastName = cursor.getString(3);
									// Column 4 is read as 0 or 1, and any value other than 1 means
									// not starred.
									contact.starred = cursor.getInt(4) == 1;

									contacts.append(contactId, contact);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						} while (cursor.moveToNext());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) db.close();
				if (cursor != null) cursor.close();
				// Clearing only drops the maps' entries, so the lists already handed to records
				// stay intact.
				phones.clear();
				emails.clear();
				jids.clear();
			}
		}

		return contacts;
	}

	/**
	 * Synchronize contact list with new data.
	 *
	 * @param oldContacts contact list which is already stored in database
	 * @param newContacts new data from user's contact list
	 * @return true when contacts were inserted or re-inserted, false otherwise.
	 */
	public final boolean syncContacts(SparseArray<ContactRecord> oldContacts, SparseArray<ContactRecord> newContacts) {
		// Null or empty inputs become empty arrays, so an empty new set leaves every old contact
		// marked for deletion.
		oldContacts = ValueChecks.isEmptySparse(oldContacts) ? new SparseArray<ContactRecord>() : oldContacts;
		newContacts = ValueChecks.isEmptySparse(newContacts) ? new SparseArray<ContactRecord>() : newContacts;

		SparseArray<ContactRecord> contactsToDelete = new SparseArray<ContactRecord>();
		// Starts as a copy of every old contact. Each new contact matched below removes its id, so
		// whatever remains is absent from the new set.
		for (int i = 0; i < oldContacts.size(); i++) {
			contactsToDelete.append(oldContacts.keyAt(i), oldContacts.get(oldContacts.keyAt(i)));
		}

		ArrayList<ContactRecord> contactsToInsert = new ArrayList<ContactRecord>();
		ArrayList<ContactRecord> contactsToDeleteAndInsert = new ArrayList<ContactRecord>();
		ArrayList<ContactRecord> contactsToUpdate = new ArrayList<ContactRecord>();
		ArrayList<ContactRecord> deletedContacts = new ArrayList<ContactRecord>();

		int action;
		boolean contactsChanged = false;
		for (int i = 0; i < newContacts.size(); i++) {
			try {
				ContactRecord newContact = newContacts.get(newContacts.keyAt(i));
				// The lookup uses sourceType rather than the array key, and the two coincide for
				// arrays built by loadContacts.
				ContactRecord oldContact = oldContacts.get(newContact.sourceType);

				// A NONE result matches no case, so that contact is neither written nor removed
				// from the delete set.
				action = compareContacts(oldContact, newContact);

				switch (action) {
					case SyncAction.INSERT:
						contactsToInsert.add(newContact);
						contactsChanged = true;
						break;
					// Only non-phone fields changed; the contact is updated in place and does
					// not count as a change in the return value.
					case SyncAction.UPDATE_DETAILS:
						contactsToUpdate.add(newContact);
						contactsToDelete.remove(newContact.sourceType);
						break;
					// The phone numbers changed; the contact is deleted and re-inserted so its
					// phone rows are rewritten.
					case SyncAction.REINSERT:
						contactsToDeleteAndInsert.add(newContact);
						contactsToDelete.remove(newContact.sourceType);
						contactsChanged = true;
						break;
					case SyncAction.UNCHANGED:
						contactsToDelete.remove(newContact.sourceType);
						break;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		//add deleted contacts
		if (contactsToDelete.size() > 0) {
			for (int i = 0; i < contactsToDelete.size(); i++) {
				ContactRecord deletedContact = contactsToDelete.get(contactsToDelete.keyAt(i));
				if (deletedContact != null) {
					// in test mode, mock users are kept
					if (!AccountManager2.getInstance().isTestMode() || !ValueChecks.hasText(deletedContact.name) || !deletedContact.name.startsWith("Mock User#")) {
						deletedContacts.add(deletedContact);
					}
				}
			}

			// Deletion does not set contactsChanged, so a sync that only removes contacts returns
			// false.
			if (ValueChecks.hasListItems(deletedContacts)) {
				deleteContacts(deletedContacts);
				CallHistoryDao.clearContactIdsByNumber(context, deletedContacts);
			}
		}

		//insert new contacts
		if (!contactsToInsert.isEmpty()) {
			insertContacts(contactsToInsert);
			CallHistoryDao.setContactIds(context, contactsToInsert);
		}

		//update modified contacts
		if (!contactsToDeleteAndInsert.isEmpty()) {
			// Deleting first removes the old email and phone rows, so the reinsert writes a fresh
			// set instead of adding to the existing rows.
			deleteContacts(contactsToDeleteAndInsert);
			insertContacts(contactsToDeleteAndInsert);
			CallHistoryDao.clearContactIdsByContact(context, contactsToDeleteAndInsert);
			CallHistoryDao.setContactIds(context, contactsToDeleteAndInsert);
		}

		//update contacts whose phone numbers didn't change
		if (!contactsToUpdate.isEmpty()) {
			updateContacts(contactsToUpdate);
		}

		// This empties the working lists and the delete set, while the record objects are still
		// held by the caller's arrays.
		contactsToInsert.clear();
		contactsToDeleteAndInsert.clear();
		contactsToUpdate.clear();
		deletedContacts.clear();
		contactsToDelete.clear();

		return contactsChanged;
	}

	/**
	 * Compares two contacts and detect action which needs to get performed.
	 *
	 * @param oldContact old contact which is already stored in the database
	 * @param newContact new contact which is not saved yet in the database
	 * @return the sync action to perform
	 */
	private int compareContacts(final ContactRecord oldContact, final ContactRecord newContact) {
		// NONE survives only when there is no old contact and the new one lacks a name or phones.
		// When both contacts are present, the final block always picks UPDATE_DETAILS or
		// UNCHANGED.
		int action = SyncAction.NONE;

		if (oldContact == null && newContact != null) {
			if (ValueChecks.hasText(newContact.name) && ValueChecks.hasListItems(newContact.phones)) {
				action = SyncAction.INSERT;
			}
		} else if (oldContact != null && newContact != null) {
			// An old contact with no phones that gains some is a reinsert, and the detailed
			// comparison below is then skipped because it needs phones on both sides.
			if (ValueChecks.isEmptyList(oldContact.phones) && ValueChecks.hasListItems(newContact.phones)) {
				action = SyncAction.REINSERT;
				Logger.logInfo(this, "Inserting all phone numbers into database.");
			}

			// If the new contact has no phones but the old one had some, neither phone branch runs
			// and only the other fields are compared.
			if (ValueChecks.hasListItems(newContact.phones) && ValueChecks.hasListItems(oldContact.phones)) {
				boolean phoneNumberChanged = false;
				final ArrayList<Integer> phoneIds = new ArrayList<Integer>();

				// Example: old phones {7:"123", 8:"456"} and new {7:"123"} differ in size, which
				// alone marks a change. The loop below would catch it too, since id 8 never enters
				// phoneIds.
				if (oldContact.phones.size() != newContact.phones.size()) {
					phoneNumberChanged = true;
				}

				for (ContactPhone phone : newContact.phones) {
					// New phones that are null or have blank numbers are skipped and add no id to
					// phoneIds.
					if (phone != null && ValueChecks.hasText(phone.number)) {
						// Phones are matched by phoneId; a new phone whose id is not found
						// counts as a change.
						final ContactPhone oldPhone = oldContact.findPhoneById(phone.phoneId);
						if (oldPhone != null) {
							if (!ValueChecks.textEquals(oldPhone.number, phone.number)) {
								phoneNumberChanged = true;
								phoneIds.add(oldPhone.phoneId);
							} else {
								phoneIds.add(oldPhone.phoneId);
							}
						} else {
							phoneNumberChanged = true;
						}
					}
				}

				// Any null old entry, or any old phone whose id no new phone with a number
				// matched, counts as a removed number.
				for (ContactPhone oldPhone : oldContact.phones) {
					if (oldPhone != null && phoneIds.contains(oldPhone.phoneId)) {
						continue;
					}

					phoneNumberChanged = true;
				}

				if (phoneNumberChanged) {
					action = SyncAction.REINSERT;
				}
			}

			if (action == SyncAction.NONE) {
				//all other fields except phone numbers
				if (!oldContact.equals(newContact)) {
					action = SyncAction.UPDATE_DETAILS;
				} else {
					action = SyncAction.UNCHANGED;
				}
			}
		}

		return action;
	}

	private void updateContact(ContactRecord contact) {
		if (contact != null) {
			// Wraps one contact in a list, and a null contact does nothing.
			updateContacts(Arrays.asList(contact));
		}
	}

	/**
	 * Rewrites only the contacts table columns and leaves phone, email and jid rows untouched,
	 * which matches the UPDATE_DETAILS case.
	 */
	private void updateContacts(List<ContactRecord> contacts) {
		if (ValueChecks.hasListItems(contacts)) {
			final ArrayList<ContentValues> values = new ArrayList<ContentValues>();

			for (ContactRecord contact : contacts) {
				if (contact != null) {
					ContentValues value = new ContentValues();
					value.put("display_name", contact.name);
					value.put("first_name", contact.firstName);
					value.put("last_name", contact.lastName);
					value.put("id", contact.sourceType);
					value.put("is_favorite", contact.starred ? 1 : 0);
					values.add(value);
				}
			}

			synchronized (dbLock) {
				SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();

				try {
					if (db != null) {
						// All updates share one transaction. If any update throws,
						// setTransactionSuccessful is skipped and endTransaction rolls back the
						// whole batch.
						db.beginTransaction();

						for (ContentValues cv : values) {
							// The id is read back out of the ContentValues and bound as a string
							// argument to the where clause.
							db.updateWithOnConflict("contacts", cv, "id=?",
									new String[]{String.valueOf(cv.get("id"))}, SQLiteDatabase.CONFLICT_REPLACE);
						}

						db.setTransactionSuccessful();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
					values.clear();
				}
			}
		}
	}

	private void deleteContact(ContactRecord contact) {
		if (contact != null) {
			deleteContacts(Arrays.asList(contact));
		}
	}

	/**
	 * Removes each contact's row and its email, phone and jid rows by id in one transaction, so a
	 * failure leaves none of the batch deleted.
	 */
	private void deleteContacts(List<ContactRecord> contacts) {
		if (ValueChecks.hasListItems(contacts)) {
			synchronized (dbLock) {
				SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();

				try {
					if (db != null) {
						db.beginTransaction();
						for (ContactRecord contact : contacts) {
							if (contact != null) {
								db.delete("contacts", "id=" + contact.sourceType, null);
								db.delete("email", "contact_id=" + contact.sourceType, null);
								db.delete("phone", "contact_id=" + contact.sourceType, null);
								db.delete("jid", "contact_id=" + contact.sourceType, null);
							}
						}
						db.setTransactionSuccessful();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				}
			}
		}
	}

	private void insertContact(final ContactRecord contact) {
		if (contact != null) {
			insertContacts(Arrays.asList(contact));
		}
	}

	private void insertContacts(final List<ContactRecord> contacts) {
		// Logs and returns on a null or empty list instead of throwing.
		if (ValueChecks.isEmptyList(contacts)) {
			Logger.logError(ContactRepository.this, "Can't insert contacts from empty contact list!");
			return;
		}

		final ArrayList<ContentValues> values = new ArrayList<ContentValues>();

		for (ContactRecord contact : contacts) {
			if (contact != null) {
				final ContentValues value = new ContentValues();
				value.put("display_name", contact.name);
				value.put("first_name", contact.firstName);
				value.put("last_name", contact.lastName);
				value.put("id", contact.sourceType);
				value.put("is_favorite", contact.starred ? 1 : 0);
				values.add(value);
			}
		}

		// Reached only when every element of the list was null.
		if (ValueChecks.isEmptyList(values)) {
			Logger.logError(ContactRepository.this, "Can't insert phone numbers from emtpy ContentValues list!");
			return;
		}

		synchronized (dbLock) {
			SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();

			try {
				if (db != null) {
					db.beginTransaction();

					for (ContentValues cv : values) {
						// CONFLICT_REPLACE replaces a row that clashes on a constraint instead of
						// failing the batch.
						db.insertWithOnConflict("contacts", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
					}

					db.setTransactionSuccessful();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (db != null) {
					db.endTransaction();
					db.close();
				}
			}
		}

		// Emails and phone numbers are written through their own stores after the lock is
		// released, and no jid rows are written here.
		EmailDao.insertEmails(context, contacts);
		PhoneNumberStore.savePhoneNumbers(context, contacts);
		values.clear();
	}

	/**
	 * Int constants returned by compareContacts and switched on in syncContacts.
	 */
	static final class SyncAction {
		public static final int INSERT = 1;
		public static final int UNCHANGED = 2;
		public static final int REINSERT = 3;
		public static final int UPDATE_DETAILS = 4;
		public static final int NONE = 5;

		/**
		 * Returns a copy so callers cannot change the shared array.
		 */
		public static int[] values() {
			return VALUES.clone();
		}

		private static final int[] VALUES = new int[] { INSERT, UNCHANGED, REINSERT, UPDATE_DETAILS, NONE };

		private SyncAction(String s, int i) {
		}
	}
}
