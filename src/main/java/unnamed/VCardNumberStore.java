/*
 * Keeps phone numbers as rows of roster_vcard_number, each tied to a card row through its
 * roster_vcard_id. Every method takes the lock shared with RosterVCardStore, opens its own
 * connection and closes it in a finally block, printing and swallowing exceptions. Batch writes
 * run in one transaction, so a failure part way through rolls back the whole batch. loadNumbers
 * groups rows by card id for the card store's reads.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public final class VCardNumberStore {


    /**
     * The same static instance RosterVCardStore uses, so the nested calls it makes while holding
     * the lock re-enter it instead of blocking.
     */
    private static final DatabaseLock dbLock = DatabaseLock.InstanceHolder.INSTANCE;


    /**
     * A null where clause removes every number row, for all cards at once.
     */
    private static void clearNumbers(Context context) {

        synchronized (dbLock) {

            ContactDatabaseHelper dbHelper = new ContactDatabaseHelper(context, "forfone_db");
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            try {

                if (db != null) {
                    db.delete("roster_vcard_number", null, null);
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.close();
                }
            }

        }

    }



    /**
     * Returns without opening the database when the list is null or empty or the stamp is
     * negative, such as the -1 from a failed insert. Each number becomes its own row carrying the
     * same stamp.
     */
    public static void insertNumbers(Context context, List<String> numbers, long stamp) {

        if (!ValueChecks.hasListItems(numbers) || stamp < 0) {
            return;
        }

        synchronized (dbLock) {

            ContactDatabaseHelper dbHelper = new ContactDatabaseHelper(context, "forfone_db");
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            try {

                if (db != null) {

                    db.beginTransaction();

                    for (String number : numbers) {

                        ContentValues values = new ContentValues();
                        values.put("roster_vcard_id", stamp);
                        values.put("number", number);

                        db.insert("roster_vcard_number", null, values);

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
    }


    /**
     * There is no empty check: an empty array still opens and commits a transaction with no
     * inserts. An exception for one card rolls back the numbers of every card in the batch.
     */
    public static void saveNumbers(Context context, SparseArray<VCard> vCards) {

        synchronized (dbLock) {

            ContactDatabaseHelper dbHelper = new ContactDatabaseHelper(context, "forfone_db");
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            try {

                if (db != null) {

                    db.beginTransaction();

                    for (int i=0; i<vCards.size(); i++) {

                        // keyAt walks the keys in ascending order; each key is the row id that
                        // saveVCards got from replace.
                        int rowId = vCards.keyAt(i);
                        VCard vCard = vCards.get(rowId);

                        List<String> numbers = VCardDisplayName.getPhoneNumbers(vCard);

                        // Cards whose number list is null or empty add no rows.
                        if (ValueChecks.hasListItems(numbers)) {

                            for (String number : numbers) {

                                ContentValues values = new ContentValues();
                                values.put("roster_vcard_id", rowId);
                                values.put("number", number);

                                db.insert("roster_vcard_number", null, values);

                            }

                        }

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

    }

    /**
     * Each stamp is bound as a string argument; blank entries are skipped. A null list throws
     * inside the try, is printed, and the transaction ends without any delete.
     */
    public static void deleteNumbers(Context context, List<String> stamps) {

        synchronized (dbLock) {

            ContactDatabaseHelper dbHelper = new ContactDatabaseHelper(context, "forfone_db");
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            try {

                if (db != null) {

                    db.beginTransaction();

                    for (String stamp : stamps) {

                        if (ValueChecks.hasText(stamp)) {

                            String conditions = "roster_vcard_id = ?";

                            db.delete("roster_vcard_number", conditions, new String[]{ stamp });

                        }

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

    }


    /**
     * Returns an empty array when the table is empty or the read fails; the rows are ordered by
     * card id.
     */
    public static android.util.LongSparseArray<ArrayList<String>> loadNumbers(Context context) {

        android.util.LongSparseArray<ArrayList<String>> numbers = new android.util.LongSparseArray<>();

        synchronized (dbLock) {

            ContactDatabaseHelper dbHelper = new ContactDatabaseHelper(context, "forfone_db");
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            Cursor c = null;

            try {

                if (db != null) {

                    String orderBy = "roster_vcard_id ASC";

                    c = db.query("roster_vcard_number", null, null, null, null,
                            null, orderBy);

                    if (c != null) {

                        if (c.moveToFirst()) {

                            do {

                                TimedText entry = new TimedText();
                                // Columns 1 and 2 are read by position as card id and number;
                                // column 0 is not read.
                                entry.timestamp = c.getLong(1);
                                entry.text = c.getString(2);

                                // Groups numbers by card id: rows (5,"111"), (5,"222") and
                                // (9,"333") give 5 mapped to ["111","222"] and 9 mapped to
                                // ["333"].
                                if (numbers.get(entry.timestamp, null) != null) {

                                    numbers.get(entry.timestamp, null).add(entry.text);

                                }
                                else {

                                    ArrayList<String> list = new ArrayList<>();
                                    list.add(entry.text);

                                    numbers.put(entry.timestamp, list);

                                }

                            } while (c.moveToNext());

                        }

                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.close();
                }
                if (c != null) {
                    c.close();
                }
            }

        }

        return numbers;

    }


}
