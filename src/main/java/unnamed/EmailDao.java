/*
 * Reads and writes the email table for contacts. loadEmails groups every row into lists keyed by
 * the contact id in column 1, and ContactRepository attaches these lists to contact records.
 * insertEmails turns each contact's emails into rows that carry the contact's sourceType as
 * contact_id. Both take the DatabaseLock shared with ContactRepository.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class EmailDao {
	private static final DatabaseLock dbLock = DatabaseLock.InstanceHolder.INSTANCE;

	/**
	 * Returns an empty array when the table is empty or the query fails.
	 */
	public static SparseArray<ArrayList<Email>> loadEmails(Context context) {
		synchronized (dbLock) {
			SparseArray<ArrayList<Email>> emails = new SparseArray<ArrayList<Email>>();

			SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getReadableDatabase();
			Cursor cursor = null;

			try {
				if (db != null) {
					cursor = db.query("email", null, null, null, null, null, null);

					if (cursor != null && cursor.moveToFirst()) {
						do {
							// Column 1 is taken as the owning contact id and column 2 as the
							// address, which depends on the table's column order.
							int accountId = cursor.getInt(1);
							String emailString = cursor.getString(2);

							Email email = new Email();
							email.address = emailString;
							email.sourceType = accountId;

							// The first email seen for an id creates its list, and later ones are
							// appended to it.
							if (emails.get(accountId) != null) {
								emails.get(accountId).add(email);
							} else {
								final ArrayList<Email> list = new ArrayList<Email>();
								list.add(email);
								emails.put(accountId, list);
							}
						} while (cursor.moveToNext());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) db.close();
				if (cursor != null) cursor.close();
			}

			return emails;
		}
	}

	public static void insertEmails(Context context, List<ContactRecord> contacts) {
		if (ValueChecks.hasListItems(contacts)) {
			final ArrayList<ContentValues> contentValues = new ArrayList<ContentValues>();

			for (ContactRecord contact : contacts) {
				// Contacts with null or empty email lists add no rows. If no contact adds any,
				// insertEmailValues logs and writes nothing.
				if (ValueChecks.hasListItems(contact.emails)) {
					for (Email email : contact.emails) {
						ContentValues values = new ContentValues();
						values.put("email", email.address);
						values.put("contact_id", contact.sourceType);
						contentValues.add(values);
					}
				}
			}

			insertEmailValues(context, contentValues);
			contentValues.clear();
		}
	}

	private static void insertEmailValues(Context context, List<ContentValues> values) {
		if (ValueChecks.isEmptyList(values)) {
			Logger.logError(EmailDao.class, "Can't insert emails from emtpy list!");
			return;
		}

		synchronized (dbLock) {
			SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getReadableDatabase();

			try {
				if (db != null) {
					// The batch uses one transaction, so a thrown insert skips
					// setTransactionSuccessful and endTransaction rolls back every row.
					db.beginTransaction();

					for (ContentValues cv : values) {
						db.insertWithOnConflict("email", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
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
			}
		}

		values.clear();
	}
}
