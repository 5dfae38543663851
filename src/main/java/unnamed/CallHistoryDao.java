/*
 * Stores call history rows in the "history" table of the "forfone_db" database. It inserts single
 * or batched records, loads them newest first, finds the latest number with state 1, deletes rows,
 * and links or unlinks contact ids. Every database access runs inside synchronized(lock) on a
 * freshly opened helper, and the database is closed in finally, so no connection outlives a call.
 * Errors are caught and logged instead of thrown, so callers see an empty or partial list, null, 0
 * or false rather than an exception. The three contact-id methods first collapse phones into a map
 * keyed by normalized number, then apply all updates in one transaction.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class CallHistoryDao {

    /**
     * One shared instance from the holder. Each method holds it for the whole open, use and close
     * sequence, so one call never closes a database that another call in this class is still
     * using.
     */
    private static final DatabaseLock lock = DatabaseLock.InstanceHolder.INSTANCE;

    /**
     * A null where clause makes delete remove every row in history.
     */
    public static void clearHistory(Context context) {
        synchronized (lock) {
            SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();
            try {
                if (db != null) db.delete("history", null, null);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) db.close();
            }
        }
    }

    /**
     * Fields map one to one onto columns. callType is stored in state, which loadRecords filters
     * on and getLatestNumber matches, and seen is stored as 1 or 0. A null record throws inside
     * try, so it is only printed and nothing is inserted.
     */
    public static void insertRecord(Context context, MessageRecord record) {
        synchronized (lock) {
            SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();
            try {
                if (db != null) {
                    ContentValues cv = new ContentValues();
                    cv.put("number", record.number);
                    cv.put("duration", record.duration);
                    cv.put("date", record.date);
                    cv.put("state", record.callType);
                    cv.put("contact_id", record.contactId);
                    cv.put("log_seen", record.seen ? 1 : 0);
                    cv.put("normalized_number", record.normalizedNumber);
                    db.insert("history", null, cv);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) db.close();
            }
        }
    }

    /**
     * Returns without taking the lock when ValueChecks.hasListItems rejects the list.
     */
    private static void insertRecords(Context context, List<MessageRecord> records) {
        if (!ValueChecks.hasListItems(records)) return;
        synchronized (lock) {
            SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();
            try {
                if (db != null) {
                    // All inserts commit together. If any statement throws,
                    // setTransactionSuccessful is skipped and endTransaction in finally rolls
                    // every row back. An insert that fails by returning -1 rather than throwing
                    // does not roll anything back.
                    db.beginTransaction();
                    for (MessageRecord record : records) {
                        ContentValues cv = new ContentValues();
                        cv.put("number", record.number);
                        cv.put("duration", record.duration);
                        cv.put("date", record.date);
                        cv.put("state", record.callType);
                        cv.put("contact_id", record.contactId);
                        cv.put("log_seen", record.seen ? 1 : 0);
                        cv.put("normalized_number", record.normalizedNumber);
                        db.insert("history", null, cv);
                    }
                    db.setTransactionSuccessful();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    // endTransaction has to run before close. It is reached only when db is
                    // non-null, which here means beginTransaction already ran.
                    db.endTransaction();
                    db.close();
                }
            }
        }
    }

    /**
     * Returns a new list, never null. An exception partway through returns the rows collected so
     * far.
     */
    public static ArrayList<MessageRecord> loadRecords(Context context) {
        ArrayList<MessageRecord> recordList = new ArrayList<>();
        synchronized (lock) {
            SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getReadableDatabase();
            Cursor cursor = null;
            try {
                if (db != null) {
                    // A null column list selects every column. The reads below use fixed
                    // positions, so they depend on the table order: id, contact_id, number,
                    // normalized_number, duration, state, log_seen, date.
                    cursor = db.query("history", null, null, null, null, null, "date DESC");
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            MessageRecord record = new MessageRecord();
                            record.id = cursor.getInt(0);
                            record.contactId = cursor.getInt(1);
                            record.number = cursor.getString(2);
                            record.normalizedNumber = cursor.getString(3);
                            record.duration = cursor.getLong(4);
                            record.callType = cursor.getInt(5);
                            // Only a stored value of exactly 1 counts as seen, matching how the
                            // insert methods write the flag.
                            record.seen = (cursor.getInt(6) == 1);
                            record.date = cursor.getLong(7);
                            // Rows whose state is -1 stay in the table but are never returned to
                            // callers.
                            if (record.callType != -1) recordList.add(record);
                        } while (cursor.moveToNext());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) db.close();
                if (cursor != null) cursor.close();
            }
        }
        return recordList;
    }

    /**
     * Returns the number of the newest row with state 1, or null when no row matches or the query
     * fails.
     */
    public static String getLatestNumber(Context context) {
        String r = null;
        synchronized (lock) {
            SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();
            Cursor cursor = null;
            try {
                if (db != null) {
                    cursor = db.query("history", new String[] { "number" }, "state = 1", null, null, null, "date DESC");
                    if (cursor != null && cursor.moveToFirst()) {
                        String number = cursor.getString(0);
                        r = number;
                    }
                }
                // The return inside try still runs finally, which closes the database after the
                // value is chosen.
                if (cursor != null) cursor.close();
                return r;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) db.close();
                if (cursor != null) cursor.close();
            }
        }
        return r;
    }

    /**
     * A null record returns 0 without opening the database. Otherwise the result is the count of
     * rows deleted by id, which is 0 when nothing matches or on error.
     */
    public static int deleteRecord(Context context, MessageRecord record) {
        int affectedRows = 0;
        if (record != null) {
            synchronized (lock) {
                SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();
                try {
                    if (db != null) affectedRows = db.delete("history", "id = " + record.id, null);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (db != null) db.close();
                }
            }
        }
        return affectedRows;
    }

    /**
     * The map is built outside try, so a null contacts list or a null phones list throws to the
     * caller before any lock or database is taken.
     */
    public static void clearContactIdsByNumber(Context context, ArrayList<ContactRecord> contacts) {
        // Keyed by normalizedNumber so a number shared by several phones is updated once; the last
        // phone seen for that number wins.
        HashMap<String, ContactPhone> records = new HashMap<String, ContactPhone>();
        for (ContactRecord contact : contacts) {
            for (ContactPhone phone : contact.phones) {
                if (ValueChecks.hasText(phone.normalizedNumber)) {
                    records.put(phone.normalizedNumber, phone);
                }
            }
        }

        // One ContentValues is reused across updates. It is cleared after each update so no column
        // carries over into the next one.
        ContentValues cv = new ContentValues();

        synchronized (lock) {
            SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();
            try {
                if (db != null) {
                    db.beginTransaction();

                    Set<String> keys = records.keySet();
                    for (String key : keys) {
                        ContactPhone phone = records.get(key);
                        cv.put("contact_id", 0);
                        // Sets contact_id to 0 on every row whose normalized_number equals the
                        // key. The value is bound as an argument rather than concatenated into the
                        // SQL.
                        db.update("history", cv, "normalized_number=?", new String[] { phone.normalizedNumber });
                        cv.clear();
                    }
                    db.setTransactionSuccessful();
                }
            } catch (Exception e) {
                // Errors go to Logger here rather than to printStackTrace. A failed update leaves
                // the transaction unmarked, so endTransaction undoes all of them.
                Logger.logErrorThrowable(CallHistoryDao.class, e);
            } finally {
                if (db != null) {
                    db.endTransaction();
                    db.close();
                }
            }
        }
    }

    /**
     * Unlike clearContactIdsByNumber, this matches on the stored contact_id rather than the
     * number, using each phone's contactId; phones without normalizedNumber are still skipped.
     */
    public static void clearContactIdsByContact(Context context, ArrayList<ContactRecord> contacts) {
        // Keyed by normalized number, so when two phones share a number but have different
        // contactIds, only the contactId of the phone seen last is cleared.
        HashMap<String, ContactPhone> records = new HashMap<String, ContactPhone>();
        for (ContactRecord contact : contacts) {
            for (ContactPhone phone : contact.phones) {
                if (ValueChecks.hasText(phone.normalizedNumber)) {
                    records.put(phone.normalizedNumber, phone);
                }
            }
        }
        ContentValues cv = new ContentValues();

        synchronized (lock) {
            SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();
            try {
                if (db != null) {
                    db.beginTransaction();

                    Set<String> keys = records.keySet();
                    for (String key : keys) {
                        ContactPhone phone = records.get(key);
                        cv.put("contact_id", 0);
                        // contactId is concatenated into the where clause, so it must render as a
                        // plain value for this SQL to stay valid.
                        db.update("history", cv, "contact_id=" + phone.contactId, null);
                        cv.clear();
                    }
                    db.setTransactionSuccessful();
                }
            } catch (Exception e) {
                Logger.logErrorThrowable(CallHistoryDao.class, e);
            } finally {
                if (db != null) {
                    db.endTransaction();
                    db.close();
                }
            }
        }
    }

    /**
     * Links history rows to contacts by writing each phone's contactId into contact_id where
     * normalized_number equals its normalizedNumber; one transaction, rolled back on any error.
     */
    public static void setContactIds(Context context, ArrayList<ContactRecord> contacts) {
        // Later phones overwrite earlier ones with the same normalized number. For example, if
        // phone A ("+431", contactId 5) is followed by phone B ("+431", contactId 7), the map
        // keeps B and every "+431" row gets contact_id 7.
        HashMap<String, ContactPhone> records = new HashMap<String, ContactPhone>();
        for (ContactRecord contact : contacts) {
            for (ContactPhone phone : contact.phones) {
                if (ValueChecks.hasText(phone.normalizedNumber)) {
                    records.put(phone.normalizedNumber, phone);
                }
            }
        }
        ContentValues cv = new ContentValues();

        synchronized (lock) {
            SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();
            try {
                if (db != null) {
                    db.beginTransaction();

                    Set<String> keys = records.keySet();
                    for (String key : keys) {
                        ContactPhone phone = records.get(key);
                        // Each loop iteration replaces the contact_id in cv before its update, and
                        // cv.clear below resets it for the next phone.
                        cv.put("contact_id", phone.contactId);
                        db.update("history", cv, "normalized_number=?", new String[] { phone.normalizedNumber });
                        cv.clear();
                    }
                    db.setTransactionSuccessful();
                }
            } catch (Exception e) {
                Logger.logErrorThrowable(CallHistoryDao.class, e);
            } finally {
                if (db != null) {
                    db.endTransaction();
                    db.close();
                }
            }
        }
    }

    /**
     * Sets log_seen to 1 on every row. Returns true once the update runs without throwing, even
     * when the table is empty, and false when db is null or an exception occurs.
     */
    public static boolean markAllSeen(Context context) {
        synchronized (lock) {
            SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();
            boolean success = false;
            try {
                if (db != null) {
                    ContentValues cv = new ContentValues();
                    cv.put("log_seen", 1);
                    db.update("history", cv, null, null);
                    success = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.close();
                }
            }
            return success;
        }
    }
}
