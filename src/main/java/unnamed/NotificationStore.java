/*
 * Persists notification rows of three kinds (call, message, groupchat) in one SQLite table, and
 * reads them back as MissedCallEntry objects or as lists of sender identifiers. Every method takes
 * the shared DatabaseLock monitor and opens a fresh ContactDatabaseHelper database. It then runs
 * one insert, delete or query and closes the database in a finally block, so no connection
 * outlives a call and calls from different threads run one at a time. Failures inside the try are
 * printed and swallowed: writers then change nothing, and readers return what they collected so
 * far. The kind decides which identifier column a per-sender lookup or delete matches.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public final class NotificationStore {
    /**
     * This is the same static instance that PhoneNumberStore locks on, so notification and phone
     * access also exclude each other.
     */
    private static final DatabaseLock lock = DatabaseLock.InstanceHolder.INSTANCE;

    /**
     * Writes one row from entry, copying fields as they are, nulls included. The type is stored as
     * the kind's toString text, which getNotifications later parses with valueOf. No duplicate
     * check is made here, so inserting the same entry twice can yield two rows.
     */
    public static void insertNotification(Context context, MissedCallEntry entry) {
        synchronized (lock) {
            // The database is opened before the try, so an exception thrown while opening is not
            // caught by this method and propagates to the caller.
            SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();
            try {
                if (db != null) {
                    ContentValues values = new ContentValues();
                    values.put("timestamp", entry.timestamp);
                    values.put("message", entry.message);
                    values.put("sender_number", entry.senderNumber);
                    values.put("sender_name", entry.senderName);
                    values.put("sender_jid", entry.senderJid);
                    values.put("sender_sip", entry.senderSip);
                    values.put("room_jid", entry.roomJid);
                    values.put("room_name", entry.roomName);
                    values.put("type", entry.type.toString());

                    db.insert("notification", null, values);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null)
                    db.close();
            }
        }
    }

    /**
     * Removes every row of the given kind whose identifier matches id: a call matches sender_sip,
     * a message sender_jid and a groupchat room_jid. For example, ("user@host", message) removes
     * that JID's message rows but keeps its groupchat rows. A null kind makes the switch throw
     * inside the try, so it is only printed.
     */
    public static void deleteNotification(Context context, String id, NotificationKind kind) {
        synchronized (lock) {
            SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();
            try {
                if (db != null) {
                    switch (kind) {
                        case call:
                            db.delete("notification", "sender_sip=? and type=?", new String[] {id, kind.toString()});
                            break;
                        case message:
                            db.delete("notification", "sender_jid=? and type=?", new String[] {id, kind.toString()});
                            break;
                        case groupchat:
                            db.delete("notification", "room_jid=? and type=?", new String[] {id, kind.toString()});
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null)
                    db.close();
            }
        }
    }

    /**
     * Clears both chat kinds in one statement and leaves call rows untouched.
     */
    public static void deleteMessageNotifications(Context context) {
        synchronized (lock) {
            SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();
            try {
                if (db != null)
                    db.delete("notification", "type=? OR type=?", new String[] {NotificationKind.message.toString(), NotificationKind.groupchat.toString()});
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null)
                    db.close();
            }
        }
    }
    
    /**
     * Removes only call rows and leaves message and groupchat rows in place.
     */
    public static void deleteCallNotifications(Context context) {
        synchronized (lock) {
            SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();
            try {
                if (db != null)
                    db.delete("notification", "type=?", new String[] {NotificationKind.call.toString()});
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null)
                    db.close();
            }
        }
    }

    /**
     * A null where clause deletes every row, whatever its type.
     */
    public static void deleteAllNotifications(Context context) {
        synchronized (lock) {
            SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();
            try {
                if (db != null)
                    db.delete("notification", null, null);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null)
                    db.close();
            }
        }
    }
    
    /**
     * Returns rows of one kind for one identifier, oldest first, matching the same column per kind
     * as deleteNotification. The list is never null. It is empty when nothing matches or the query
     * fails, and if a later row fails it holds the rows read before it.
     */
    public static List<MissedCallEntry> getNotifications(Context context, String id, NotificationKind kind) {
        List<MissedCallEntry> entries = new ArrayList<MissedCallEntry>();
        synchronized (lock) {
            SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getReadableDatabase();
            Cursor cursor = null;
            try {
                if (db != null) {
                    switch (kind) {
                        case call:
                            // Null columns select every column, so the getters below depend on the
                            // table's column order rather than on names; index 0 is never read.
                            cursor = db.query("notification", null, "sender_sip=? and type=?",
                                    new String[] {id, kind.toString()}, null, null, "timestamp ASC");
                            break;
                        case message:
                            cursor = db.query("notification", null, "sender_jid=? and type=?",
                                    new String[] {id, kind.toString()}, null, null, "timestamp ASC");
                            break;
                        case groupchat:
                            cursor = db.query("notification", null, "room_jid=? and type=?",
                                    new String[] {id, kind.toString()}, null, null, "timestamp ASC");
                            break;
                    }
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                MissedCallEntry entry = new MissedCallEntry();
                                entry.timestamp = cursor.getLong(1);
                                entry.senderNumber = cursor.getString(2);
                                entry.senderName = cursor.getString(3);
                                entry.senderJid = cursor.getString(4);
                                entry.senderSip = cursor.getString(5);
                                entry.message = cursor.getString(6);
                                entry.roomJid = cursor.getString(7);
                                entry.roomName = cursor.getString(8);
                                // valueOf throws for text that names no constant, which ends the
                                // loop; entries already added are still returned.
                                entry.type = NotificationKind.valueOf(cursor.getString(9));
                                entries.add(entry);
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
        return entries;
    }

    /**
     * Lists one chat identifier per distinct (sender_jid, room_jid) pair among message and
     * groupchat rows, preferring the room. Distinctness applies to the pair, so a room with two
     * senders appears twice: rows (a, r) and (b, r) give [r, r], while (a, null) gives [a].
     */
    public static List<String> getMessageSenderJids(Context context) {
        List<String> entries = new ArrayList<String>();
        synchronized (lock) {
            SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getReadableDatabase();
            Cursor cursor = null;
            try {
                if (db != null) {
                    cursor = db.query(true, "notification", 
                            new String[] { "sender_jid", "room_jid" }, 
                            "type=? OR type=?", new String[] {NotificationKind.message.toString(), NotificationKind.groupchat.toString()},
                            null, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                String jid = cursor.getString(0);
                                String roomJid = cursor.getString(1);
                                // A row where neither identifier passes hasText adds nothing, so
                                // the list can be shorter than the number of distinct pairs.
                                if (ValueChecks.hasText(roomJid)) {
                                    entries.add(roomJid);
                                } else if (ValueChecks.hasText(jid)) {
                                    entries.add(jid);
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
        return entries;
    }

    /**
     * Because the query is distinct over sender_sip alone, each call SIP identifier appears at
     * most once; values failing hasText are left out.
     */
    public static List<String> getCallSenderSips(Context context) {
        List<String> entries = new ArrayList<String>();
        synchronized (lock) {
            SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getReadableDatabase();
            Cursor cursor = null;
            try {
                if (db != null) {
                    cursor = db.query(true, "notification",
                            new String[] { "sender_sip" },
                            "type=?", new String[] {NotificationKind.call.toString()},
                            null, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                String sip = cursor.getString(0);
                                if (ValueChecks.hasText(sip)) {
                                    entries.add(sip);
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
        return entries;
    }
}
