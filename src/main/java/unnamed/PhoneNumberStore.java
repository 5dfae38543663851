/*
 * Stores contact phone numbers in a phone table and loads them back grouped by an integer key.
 * savePhoneNumbers builds all rows outside the shared DatabaseLock monitor and then writes them in
 * one transaction. getContactPhoneNumbers reads the table back under the same monitor. Each call
 * opens and closes its own database, and errors inside the database block are printed rather than
 * thrown.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class PhoneNumberStore {
    private static final DatabaseLock lock = DatabaseLock.InstanceHolder.INSTANCE;

    /**
     * Groups phone rows by the integer in column 1, which is also copied to contactId. Rows are
     * ordered by id ascending, so each group's list keeps that order. Rows whose number or
     * normalized number is empty are skipped. On error, the groups built so far are returned.
     */
    public static SparseArray<ArrayList<ContactPhone>> getContactPhoneNumbers(Context context) {
        SparseArray<ArrayList<ContactPhone>> contacts = new SparseArray<ArrayList<ContactPhone>>();
        synchronized (lock) {
            SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getReadableDatabase();
            Cursor cursor = null;
            try {
                if (db != null) {
                    // Null columns read every column, so the indexes below rely on the table's
                    // column order.
                    cursor = db.query("phone", null, null, null, null, null, "id ASC");
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                int sourceType = cursor.getInt(1);
                                String number = cursor.getString(2);
                                String normalizedNumber = cursor.getString(3);
                                if (!ValueChecks.isEmptyText(number) && !ValueChecks.isEmptyText(normalizedNumber)) {
                                    ContactPhone phone = new ContactPhone();
                                    phone.phoneId = cursor.getInt(0);
                                    phone.contactId = sourceType;
                                    phone.number = number;
                                    phone.normalizedNumber = normalizedNumber;
                                    int type = cursor.getInt(4);
                                    phone.type = type;
                                    phone.countryCode = cursor.getString(5);

                                    // The first row for a key creates its list, and later rows
                                    // append to it. Keys 7, 7, 3 in that order give two phones
                                    // under 7 and one under 3.
                                    if (contacts.get(sourceType) != null) {
                                        contacts.get(sourceType).add(phone);
                                    } else {
                                        ArrayList<ContactPhone> phones = new ArrayList<ContactPhone>();
                                        phones.add(phone);
                                        contacts.put(sourceType, phones);
                                    }
                                }
                            } while (cursor.moveToNext());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null)
                    db.close();
                if (cursor != null)
                    cursor.close();
            }
        }
        return contacts;
    }

    /**
     * Saves every phone of every contact in one transaction and stores the contact's sourceType as
     * contact_id. A row that collides with an existing one on a unique or primary key replaces it
     * instead of failing. A null contact.phones throws before the lock is taken.
     */
    public static void savePhoneNumbers(Context context, List<ContactRecord> contacts) {
        // prepare the ContentValues list before locking the DB
        if (ValueChecks.isEmptyList(contacts)) {
            Logger.logError(PhoneNumberStore.class, "Can't insert phone numbers from emtpy contact list!");
            return;
        }

        // Building the values first means other threads wait on the lock only while the inserts
        // run.
        ArrayList<ContentValues> allPhoneValues = new ArrayList<ContentValues>();
        for (ContactRecord contact : contacts) {
            for (ContactPhone phone : contact.phones) {
                ContentValues v = new ContentValues();
                // Trimming happens before normalizing, so both stored columns come from the same
                // text: " 0664 1 " is stored as "0664 1", and normalize receives "0664 1".
                // number must be non-null, or this throws before the lock is taken.
                v.put("number", phone.number.trim());
                v.put("normalized_number", NumberFormatter.normalize(phone.number.trim()));
                v.put("type", phone.type);
                v.put("contact_id", contact.sourceType);
                v.put("id", phone.phoneId);
                v.put("country_2_letter", phone.countryCode);
                allPhoneValues.add(v);
            }
        }

        // Reached when contacts is non-empty but every contact has an empty phones list; no
        // database is opened then.
        if (ValueChecks.isEmptyList(allPhoneValues)) {
            Logger.logError(PhoneNumberStore.class, "Can't insert phone numbers from emtpy ContentValues list!");
            return;
        }

        synchronized (lock) {
            SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getReadableDatabase();
            try {
                if (db != null) {
                    // If any insert throws, setTransactionSuccessful is skipped and endTransaction
                    // in finally rolls back the whole batch, so either every row is written or
                    // none is.
                    db.beginTransaction();
                    for (ContentValues values : allPhoneValues) {
                        db.insertWithOnConflict("phone", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                    db.setTransactionSuccessful();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    // endTransaction has to run before close, because it is what commits or rolls
                    // back the batch begun above.
                    db.endTransaction();
                    db.close();
                }
                allPhoneValues.clear();
            }
        }
    }
}
