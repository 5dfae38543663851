/*
 * Keeps rows that link a contact id and phone id to a jid and resource in the "jid" table of the
 * "forfone_db" SQLite database, and reads them back in several shapes. Each method opens its own
 * helper connection inside a block synchronized on one shared lock, so calls to these methods run
 * one at a time, and closes that connection before returning. Writes run as one transaction per
 * batch. Reads return a list, a map keyed by jid, per-contact groups, a best match for one jid, or
 * a display name joined from other tables. Exceptions are printed and swallowed, so callers get
 * empty collections or null instead.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class JidStore {

	/**
	 * Shared monitor that every method here synchronizes on before opening the database, so the
	 * open, work and close steps of one call never overlap another's.
	 */
	private final static DatabaseLock LOCK = DatabaseLock.InstanceHolder.INSTANCE;

	/**
	 * Deletes every row of the jid table; passing null as both where clause and arguments matches
	 * all rows.
	 */
	private static void clearAll(final Context context) {

		synchronized (LOCK) {

			final SQLiteDatabase writableDatabase = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();

			try {

				if (writableDatabase != null) {

					writableDatabase.delete("jid", null, null);

				}

			} catch (Exception e) {

				e.printStackTrace();

			} finally {

				if (writableDatabase != null) {

					writableDatabase.close();

				}

			}

		}

	}

	/**
	 * Deletes the rows for each given jid; a null or empty list returns at once without opening
	 * the database.
	 */
	public static void removeJids(final Context context,
	                              final List<String> jids) {

		if (ValueChecks.hasListItems(jids)) {

			synchronized (LOCK) {

				final SQLiteDatabase writableDatabase = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();

				try {

					if (writableDatabase != null) {

						// All deletes share one transaction, so a failure part way leaves the
						// table as it was because setTransactionSuccessful is never reached.
						writableDatabase.beginTransaction();

						for (String jid : jids) {

							// Blank entries are skipped rather than deleting by an empty jid.
							if (ValueChecks.hasText(jid)) {

								// The jid is quoted by sqlEscapeString before being joined into
								// the where clause, so quotes inside it cannot end the string
								// literal.
								writableDatabase.delete("jid", "jid = " + DatabaseUtils.sqlEscapeString(jid), null);

							}

						}

						writableDatabase.setTransactionSuccessful();

					}

				} catch (Exception e) {

					e.printStackTrace();

				} finally {

					if (writableDatabase != null) {

						// The transaction must end before close; without the success mark this
						// rolls back.
						writableDatabase.endTransaction();
						writableDatabase.close();

					}

				}

			}

		}

	}

	/**
	 * Inserts one row per address in a single transaction. Existing rows are not checked first, so
	 * saving the same jid twice stores it twice.
	 */
	public static void saveJids(final Context context,
	                            final List<ContactAddress> addresses) {

		if (ValueChecks.hasListItems(addresses)) {

			synchronized (LOCK) {

				final SQLiteDatabase writableDatabase = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();

				try {

					if (writableDatabase != null) {

						writableDatabase.beginTransaction();

						for (ContactAddress address : addresses) {

							final ContentValues values = new ContentValues();
							values.put("contact_id", address.contactId);
							values.put("phone_id", address.phoneId);
							values.put("jid", address.jid);
							values.put("jid_resource", address.resource);

							writableDatabase.insert("jid", null, values);

						}

						writableDatabase.setTransactionSuccessful();

					}

				} catch (Exception e) {

					e.printStackTrace();

				} finally {

					if (writableDatabase != null) {

						writableDatabase.endTransaction();
						writableDatabase.close();

					}

				}

			}

		}

	}

	/**
	 * Returns every stored row in ascending id order, or an empty list if the table is empty or
	 * the read fails.
	 */
	public static ArrayList<ContactAddress> getAllJids(final Context context) {

		final ArrayList<ContactAddress> addresses = new ArrayList<>();

		synchronized (LOCK) {

			final SQLiteDatabase readableDatabase = new ContactDatabaseHelper(context, "forfone_db").getReadableDatabase();
			Cursor cursor = null;

			try {

				if (readableDatabase != null) {

					cursor = readableDatabase.query("jid", null, null, null, null, null, "id ASC");

					if (cursor != null && cursor.moveToFirst()) {

						do {

							final ContactAddress address = new ContactAddress();
							// Columns are read by position 1 to 4 as contact_id, phone_id, jid and
							// jid_resource, since the query selects all columns; this depends on
							// the table's column order.
							address.contactId = cursor.getInt(1);
							address.phoneId = cursor.getInt(2);
							address.jid = cursor.getString(3);
							address.resource = cursor.getString(4);
							addresses.add(address);

						} while (cursor.moveToNext());

					}

				}

			} catch (Exception e) {

				e.printStackTrace();

			} finally {

				if (readableDatabase != null) {

					readableDatabase.close();

				}

				if (cursor != null) {

					cursor.close();

				}

			}

		}

		return addresses;

	}

	/**
	 * Builds a map from jid to its row.
	 */
	public static HashMap<String, ContactAddress> getJidMap(final Context context) {

		final HashMap<String, ContactAddress> addresses = new HashMap<>();

		synchronized (LOCK) {

			final SQLiteDatabase readableDatabase = new ContactDatabaseHelper(context, "forfone_db").getReadableDatabase();
			Cursor cursor = null;

			try {

				if (readableDatabase != null) {

					cursor = readableDatabase.query("jid", null, null, null, null, null, "id ASC");

					if (cursor != null && cursor.moveToFirst()) {

						do {

							final ContactAddress address = new ContactAddress();
							address.contactId = cursor.getInt(1);
							address.phoneId = cursor.getInt(2);
							address.jid = cursor.getString(3);
							address.resource = cursor.getString(4);
							// Rows are read in ascending id order, so when one jid has several
							// rows the later put replaces the earlier one and the highest id wins.
							addresses.put(address.jid, address);

						} while (cursor.moveToNext());

					}

				}

			} catch (Exception e) {

				e.printStackTrace();

			} finally {

				if (readableDatabase != null) {

					readableDatabase.close();

				}

				if (cursor != null) {

					cursor.close();

				}

			}

		}

		return addresses;

	}

	/**
	 * Groups rows by contact id, each group kept in ascending id order.
	 */
	public static SparseArray<ArrayList<ContactAddress>> getJidsByContact(final Context context) {

		final SparseArray<ArrayList<ContactAddress>> addressesByContact = new SparseArray<>();

		synchronized (LOCK) {

			final SQLiteDatabase readableDatabase = new ContactDatabaseHelper(context, "forfone_db").getReadableDatabase();
			Cursor cursor = null;

			try {

				if (readableDatabase != null) {

					cursor = readableDatabase.query("jid", null, null, null, null, null, "id ASC");

					if (cursor != null && cursor.moveToFirst()) {

						do {

							final ContactAddress address = new ContactAddress();
							address.contactId = cursor.getInt(1);
							address.phoneId = cursor.getInt(2);
							address.jid = cursor.getString(3);
							address.resource = cursor.getString(4);

							// The first row for a contact creates its list; later rows append to
							// it. Example: rows for contact 7, 3, 7 give {3: [row2], 7: [row1,
							// row3]}.
							if (addressesByContact.get(address.contactId) != null) {

								addressesByContact.get(address.contactId).add(address);

							} else {

								final ArrayList<ContactAddress> addresses = new ArrayList<>();
								addresses.add(address);

								addressesByContact.put(address.contactId, addresses);

							}


						} while (cursor.moveToNext());

					}

				}

			} catch (Exception e) {

				e.printStackTrace();

			} finally {

				if (readableDatabase != null) {

					readableDatabase.close();

				}

				if (cursor != null) {

					cursor.close();

				}

			}

		}

		return addressesByContact;

	}

	/**
	 * Finds the best stored row for one jid, or null when the jid is blank, nothing matches, or
	 * the query fails.
	 */
	private static ContactAddress findJid(final Context context, final String jid) {

		if (ValueChecks.hasText(jid)) {

			final ArrayList<ContactAddress> addresses = new ArrayList<>();
			// The incoming jid is split into values read back under the "jid" and "resource" keys;
			// only the "jid" part is used to query.
			final ContentValues jidValues = JidUtils.buildJidValues(jid);

			synchronized (LOCK) {

				final SQLiteDatabase readableDatabase = new ContactDatabaseHelper(context, "forfone_db").getReadableDatabase();
				Cursor cursor = null;

				try {

					if (readableDatabase != null) {

						// If the "jid" part is blank no query runs, the cursor stays null, and the
						// method falls through to return null.
						if (ValueChecks.hasText(jidValues.getAsString("jid"))) {

							cursor = readableDatabase.query("jid", null, "jid = ?", new String[]{
									jidValues.getAsString("jid")
							}, null, null, "contact_id DESC");

						}

						if (cursor != null && cursor.moveToFirst()) {

							do {

								final ContactAddress address = new ContactAddress();
								address.contactId = cursor.getInt(1);
								address.phoneId = cursor.getInt(2);
								address.jid = cursor.getString(3);
								address.resource = cursor.getString(4);
								addresses.add(address);

							} while (cursor.moveToNext());

							// All rows for the jid, newest contact id first, are passed with the
							// requested resource so JidUtils chooses the one to return; the
							// finally block still closes the cursor and database.
							return JidUtils.findContact(addresses, jidValues.getAsString("resource"));

						}

					}

				} catch (Exception e) {

					e.printStackTrace();

				} finally {

					if (readableDatabase != null) {

						readableDatabase.close();

					}

					if (cursor != null) {

						cursor.close();

					}

				}

			}

		}

		return null;

	}

	/**
	 * Resolves a readable name for a jid, or null for a null context, a blank jid, no matching row
	 * or a failed query.
	 */
	public static String getDisplayName(final Context context,
	                                    final String jid) {

		if (context != null && ValueChecks.hasText(jid)) {

			String displayName = null;

			synchronized (LOCK) {

				final SQLiteDatabase readableDatabase = new ContactDatabaseHelper(context, "forfone_db").getReadableDatabase();
				Cursor cursor = null;

				try {

					if (readableDatabase != null) {

						// The left outer joins keep the jid row even when no contact, vCard or
						// phone row matches, leaving those columns null; only the first result row
						// is used.
						cursor = readableDatabase.rawQuery("SELECT jid.jid, contacts.display_name, phone.normalized_number, roster_vcard.display_name FROM jid LEFT OUTER JOIN contacts ON jid.contact_id=contacts.id LEFT OUTER JOIN roster_vcard ON jid.jid=roster_vcard.jid LEFT OUTER JOIN phone ON phone.id=jid.phone_id WHERE jid.jid=?", new String[] {
								jid
						});

						if (cursor != null && cursor.moveToFirst()) {

							// Prefer the contact name, then the phone number, then the vCard name
							if (ValueChecks.hasText(cursor.getString(1))) {

								displayName = cursor.getString(1);

							} else if (ValueChecks.hasText(cursor.getString(2))) {

								// A normalized number is shown with a leading plus, so "491234"
								// becomes "+491234".
								displayName = "+" + cursor.getString(2);

							} else {

								// This may still be null when no vCard name exists either.
								displayName = cursor.getString(3);

							}

						}

					}

				} catch (Exception e) {

					e.printStackTrace();

				} finally {

					if (readableDatabase != null) {

						readableDatabase.close();

					}

					if (cursor != null) {

						cursor.close();

					}

				}

			}

			return displayName;

		}

		return null;

	}

}
