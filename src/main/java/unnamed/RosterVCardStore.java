/*
 * Keeps contact cards as rows of the roster_vcard table and hands each card's phone numbers to
 * VCardNumberStore, which files them under the card row's id. Every method takes the shared lock,
 * opens its own connection through a new helper and closes it in a finally block. Exceptions are
 * printed and swallowed, so callers get false, null or partly filled results instead of errors.
 * Writes touch the card table first and then call the number store inside the same lock. Reads
 * load all numbers first and attach each list by the row id held in the card's timestamp field.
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

import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public final class RosterVCardStore {


    /**
     * The same static instance VCardNumberStore locks on, and Java monitors are reentrant, so
     * calls into that store made while this lock is held do not block.
     */
    private static final DatabaseLock dbLock = DatabaseLock.InstanceHolder.INSTANCE;


    /**
     * Deletes every card row because the where clause is null; rows in roster_vcard_number are
     * left as they are.
     */
    private static void clearAll(Context context) {

        synchronized (dbLock) {

            // No connection is shared between calls: each one builds a helper, opens the database
            // and closes it in the finally block.
            ContactDatabaseHelper dbHelper = new ContactDatabaseHelper(context, "forfone_db");
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            try {

                if (db != null) {
                    db.delete("roster_vcard", null, null);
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
     * The jids and stamps lists are independent: stamps must already be the row ids whose number
     * rows should go, since nothing here derives them from the jids. A null or empty jids list
     * returns before anything is deleted, numbers included.
     */
    public static void deleteByJids(Context context, List<String> jids, List<String> stamps) {

        if (!ValueChecks.hasListItems(jids)) {
            return;
        }

        synchronized (dbLock) {

            ContactDatabaseHelper dbHelper = new ContactDatabaseHelper(context, "forfone_db");
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            try {

                if (db != null) {

                    // One transaction for the batch: if any delete throws,
                    // setTransactionSuccessful is skipped and endTransaction rolls back every
                    // delete made so far.
                    db.beginTransaction();

                    for (String jid : jids) {

                        if (ValueChecks.hasText(jid)) {

                            // sqlEscapeString wraps the value in single quotes and doubles any
                            // quote inside it, so o'neil becomes 'o''neil'.
                            String conditions = "jid = " +
                                    DatabaseUtils.sqlEscapeString(jid);

                            db.delete("roster_vcard", conditions, null);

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

            // Runs after the card connection is closed, whether or not the card deletions were
            // committed.
            VCardNumberStore.deleteNumbers(context, stamps);

        }

    }


    /**
     * Unlike deleteByJids, the number rows to drop come from each deleted card's own timestamp,
     * which holds its row id.
     */
    public static void deleteVCards(Context context, ArrayList<ContactProfile> vCards) {

        if (!ValueChecks.hasListItems(vCards)) {
            return;
        }

        ArrayList<String> stamps = new ArrayList<>();

        synchronized (dbLock) {

            ContactDatabaseHelper dbHelper = new ContactDatabaseHelper(context, "forfone_db");
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            try {

                if (db != null) {

                    db.beginTransaction();

                    for (ContactProfile vCard : vCards) {

                        if (vCard != null) {

                            if (ValueChecks.hasText(vCard.jid)) {

                                String conditions = "jid = " +
                                        DatabaseUtils.sqlEscapeString(vCard.jid);

                                db.delete("roster_vcard", conditions, null);

                                // A long of 42 becomes "42", later bound as the roster_vcard_id
                                // argument; it is added even if the transaction is later rolled
                                // back.
                                stamps.add(vCard.timestamp + "");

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

            VCardNumberStore.deleteNumbers(context, stamps);

        }

    }


    /**
     * Needs a non-null card with a jid and at least one group, or returns false without opening
     * the database. Fields map to columns as nickname to jid_resource, reason to email and status
     * to display_name, in a single insert with no transaction.
     */
    private static boolean insertVCard(Context context, ContactProfile vCard) {

        long stamp = -1;

        if (vCard != null &&
                ValueChecks.hasText(vCard.jid) &&
                ValueChecks.hasListItems(vCard.groups)) {

            synchronized (dbLock) {

                ContactDatabaseHelper dbHelper = new ContactDatabaseHelper(context, "forfone_db");
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                try {

                    if (db != null) {

                        ContentValues values = new ContentValues();
                        values.put("jid", vCard.jid);
                        values.put("jid_resource", vCard.nickname);
                        values.put("email", vCard.reason);
                        values.put("display_name", vCard.status);

                        // insert gives the new row id, or -1 on error; a thrown exception also
                        // leaves stamp at -1.
                        stamp = db.insert("roster_vcard", null, values);

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (db != null) {
                        db.close();
                    }
                }

                // Numbers are only stored once the card row exists, keyed by its new row id;
                // insertNumbers opens its own connection because this one is already closed.
                if (stamp >= 0) {
                    VCardNumberStore.insertNumbers(context, vCard.groups, stamp);
                }

            }

        }

        return (stamp >= 0);

    }


    /**
     * Turns each VCard into a row, splitting its jid into bare jid and resource through the "jid"
     * and "resource" keys of the JidUtils result, and then stores phone numbers by the returned
     * row ids.
     */
    public static void saveVCards(Context context, ArrayList<VCard> vCards) {

        if (!ValueChecks.hasListItems(vCards)) {
            return;
        }

        synchronized (dbLock) {

            ContactDatabaseHelper dbHelper = new ContactDatabaseHelper(context, "forfone_db");
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // row id of each stored vCard, used to store its numbers afterwards
            SparseArray<VCard> vCardMap = new SparseArray<>();

            try {

                if (db != null) {

                    db.beginTransaction();

                    for (VCard vCard : vCards) {

                        ContentValues values = new ContentValues();

                        ContentValues mainMap = JidUtils.buildJidValues(VCardDisplayName.getJid(vCard));
                        values.put("jid", mainMap.getAsString("jid"));
                        values.put("jid_resource", mainMap.getAsString("resource"));

                        values.put("email", VCardDisplayName.getEmail(vCard));
                        values.put("display_name",
                                VCardDisplayName.getInstance().getDisplayName(context, vCard));

                        // replace inserts, or replaces a row that conflicts on a constraint, and
                        // returns the row id or -1 on error.
                        long rowId = db.replace("roster_vcard", null, values);
                        // SparseArray keys are ints, hence the cast; append accepts keys in any
                        // order.
                        vCardMap.append((int) rowId, vCard);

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

            // Stores each card's phone numbers under its key, using the entries collected before
            // any failure and running after the card transaction has ended.
            VCardNumberStore.saveNumbers(context, vCardMap);

        }

    }


    /**
     * Reads every card row ordered by email ascending and reads columns by position 0 to 4, so
     * results depend on the table's column order. On failure the list holds the rows read before
     * it.
     */
    public static ArrayList<ContactProfile> loadVCards(Context context) {

        android.util.LongSparseArray<ArrayList<String>> numbers = VCardNumberStore.loadNumbers(context);
        ArrayList<ContactProfile> contacts = new ArrayList<>();

        synchronized (dbLock) {

            ContactDatabaseHelper dbHelper = new ContactDatabaseHelper(context, "forfone_db");
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            Cursor c = null;

            try {

                if (db != null) {

                    String orderBy = "email ASC";

                    c = db.query("roster_vcard", null, null, null, null,
                            null, orderBy);

                    if (c != null) {

                        if (c.moveToFirst()) {

                            do {

                                ContactProfile vCard = new ContactProfile();

                                vCard.timestamp = c.getLong(0);

                                vCard.jid = c.getString(1);
                                vCard.nickname = c.getString(2);

                                vCard.status = c.getString(3);
                                vCard.reason = c.getString(4);

                                // Stays null when no number row carries this row id, because get
                                // falls back to the given default.
                                vCard.groups = numbers.get(vCard.timestamp, null);

                                contacts.add(vCard);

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

        return contacts;

    }


    /**
     * Same read as loadVCards but keyed by jid; when two rows share a jid, the later one in email
     * order replaces the earlier.
     */
    public static HashMap<String, ContactProfile> loadVCardMap(Context context) {

        android.util.LongSparseArray<ArrayList<String>> numbers = VCardNumberStore.loadNumbers(context);
        HashMap<String, ContactProfile> contacts = new HashMap<>();

        synchronized (dbLock) {

            ContactDatabaseHelper dbHelper = new ContactDatabaseHelper(context, "forfone_db");
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            Cursor c = null;

            try {

                if (db != null) {

                    String orderBy = "email ASC";

                    c = db.query("roster_vcard", null, null, null, null,
                            null, orderBy);

                    if (c != null) {

                        if (c.moveToFirst()) {

                            do {

                                ContactProfile vCard = new ContactProfile();

                                vCard.timestamp = c.getLong(0);

                                vCard.jid = c.getString(1);
                                vCard.nickname = c.getString(2);

                                vCard.status = c.getString(3);
                                vCard.reason = c.getString(4);

                                vCard.groups = numbers.get(vCard.timestamp, null);

                                contacts.put(vCard.jid, vCard);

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

        return contacts;

    }



    /**
     * Returns null for a null context, a blank jid or no matching row. The jid is bound as a ?
     * argument; if several rows match, the last one read wins, and groups are never filled here.
     */
    static private ContactProfile loadVCard(Context context, String jid) {

        if (context == null || !ValueChecks.hasText(jid)) {
            return null;
        }

        ContactProfile contact = null;

        synchronized (dbLock) {

            ContactDatabaseHelper dbHelper = new ContactDatabaseHelper(context, "forfone_db");
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            Cursor c = null;

            try {

                if (db != null) {

                    String condition = "jid=?";
                    String[] conditionValues = new String[]{ jid };

                    String orderBy = "email ASC";

                    c = db.query("roster_vcard", null, condition, conditionValues, null,
                            null, orderBy);

                    if (c != null) {

                        if (c.moveToFirst()) {

                            do {

                                contact = new ContactProfile();

                                contact.timestamp = c.getLong(0);

                                contact.jid = c.getString(1);
                                contact.nickname = c.getString(2);

                                contact.status = c.getString(3);
                                contact.reason = c.getString(4);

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

        return contact;

    }


}
