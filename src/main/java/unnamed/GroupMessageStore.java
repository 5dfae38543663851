/*
 * Persists group chat rows in the "group_messages" SQLite table: chat messages and room events
 * such as create, join, self-join, leave and description changes, told apart by a stored type
 * ordinal. Every operation takes the shared lock, builds a new helper, opens the database, runs
 * one statement or one transaction, and closes the database before releasing the lock, so no
 * connection outlives a call. Enum fields are written as ordinals and read back through fromIndex
 * methods, so constant order is part of the stored format. Failures are printed and swallowed, and
 * callers get false, 0, -1 or an empty collection instead of an exception.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The class holds no instance state; every method is static, and all coordination between calls
 * goes through databaseLock.
 */
@SuppressWarnings("UnusedReturnValue")
public final class GroupMessageStore
{
    /**
     * Process-wide lock from DatabaseLock's holder; each method synchronizes on it around the
     * whole open, use and close sequence, so any other code that locks the same instance cannot
     * run at the same time.
     */
    private final static DatabaseLock databaseLock = DatabaseLock.InstanceHolder.INSTANCE;

    /* delete all messages */
    @SuppressWarnings("unused")
    static void clearGroupMessages(Context context)
    {
        synchronized (databaseLock) {
            // A fresh helper is built on every call, and the writable database is requested
            // because rows are removed.
            SQLiteDatabase database = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();
            if (database != null) {
                try {
                    // The null where clause removes every row in the table, messages and room
                    // events alike, across all rooms.
                    database.delete("group_messages", null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    // Closing in finally releases the handle even when the delete throws.
                    database.close();
                }
            }
        }
    }

    /* Removes all messages of the given room */
    public static void deleteRoomMessages(Context context, String room)
    {
        // A null or empty room returns without opening the database.
        if (ValueChecks.hasText(room)) {
            // Rows are matched on the bare JID, so a room JID that still carries a resource
            // selects the same rows.
            final String bareJid = JidUtils.getBareJid(room);

            synchronized (databaseLock) {
                SQLiteDatabase database = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();
                if (database != null) {
                    try {
                        // This is a hard delete; deleteMessage only changes a row's type and keeps
                        // it.
                        database.delete("group_messages", "room=?", new String[]{bareJid});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        database.close();
                    }
                }
            }
        }
    }

    /**
     * Overwrites every stored column of the rows whose message_id equals messageId with the fields
     * of message, including message_id itself, so the row can take a new id in the same call.
     * Returns true when at least one row matched, and false for an empty id, a null message, no
     * match or a failure.
     */
    public static boolean updateMessage(Context context, String messageId, ChatMessage2 message)
    {
        SQLiteDatabase database;
        boolean updated = false;

        if (ValueChecks.hasText(messageId) && message != null) {
            synchronized (databaseLock) {
                database = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();
                if (database != null) {
                    try {
                        ContentValues values = new ContentValues();
                        values.put("date", message.timestamp);
                        values.put("text", message.body);
                        values.put("message_id", message.messageId);
                        // Enum fields are written as ordinals; a null readStatus, deliveryState or
                        // itemType throws here, the catch below swallows it, nothing is updated
                        // and false is returned.
                        values.put("receipt_read", message.readStatus.ordinal());
                        values.put("server_ack", message.deliveryState.ordinal());
                        values.put("room", message.roomJid);
                        values.put("nickname", message.resource);
                        values.put("member_jid", message.fullJid);
                        values.put("type", message.itemType.ordinal());

                        // The lookup uses the messageId argument rather than message.messageId,
                        // which is what allows the stored id to be replaced.
                        if (database.update("group_messages", values, "message_id=?", new String[]{messageId}) > 0) {
                            updated = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        database.close();
                    }
                }
            }
        }
        return updated;
    }

    /**
     * Renames message_id from oldId to newId and leaves every other column unchanged. Both ids
     * must have text, or false is returned without opening the database.
     */
    public static boolean updateMessageId(Context context, String oldId, String newId)
    {
        SQLiteDatabase database;
        boolean updated = false;

        if (ValueChecks.hasText(oldId) && ValueChecks.hasText(newId)) {
            synchronized (databaseLock) {
                database = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();
                if (database != null) {
                    try {
                        ContentValues values = new ContentValues();
                        values.put("message_id", newId);

                        // If several rows carry oldId, all of them receive newId and the result is
                        // still true.
                        if (database.update("group_messages", values, "message_id=?", new String[]{oldId}) > 0) {
                            updated = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        database.close();
                    }
                }
            }
        }
        return updated;
    }

    /* Stores the server acknowledgement state of the given message */
    @SuppressWarnings("UnusedReturnValue")
    private static boolean updateMessageAck(Context context, ChatMessage2 message)
    {
        boolean updated = false;

        // Delegates to updateServerAck with the message's own id and delivery state; a null
        // context or message returns false without any database call.
        if (context != null && message != null) {
            updated = updateServerAck(context, message.messageId, message.deliveryState);
        }
        return updated;
    }

    /* Stores the server acknowledgement state of the message with the given id */
    public static boolean updateServerAck(Context context, String msgId, ChatMessage3.MessageState ack)
    {
        SQLiteDatabase database;
        boolean updated = false;

        // Both the id and the state are required; otherwise false is returned without opening the
        // database.
        if (ValueChecks.hasText(msgId) && ack != null) {
            synchronized (databaseLock) {
                database = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();
                if (database != null) {
                    try {
                        ContentValues values = new ContentValues();
                        // Rows left at PENDING's ordinal are the ones countPendingMessages and
                        // getPendingMessages pick up.
                        values.put("server_ack", ack.ordinal());
                        // The date is reset to the current time as well, so an acknowledged
                        // message moves in every date-ordered query here. For example,
                        // getRoomMessages can then place it after messages stored between its
                        // insert and this update, and getLastMessageTime for its room can rise.
                        values.put("date", System.currentTimeMillis());

                        if (database.update("group_messages", values, "message_id=?", new String[]{msgId}) > 0) {
                            updated = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        database.close();
                    }
                }
            }
        }
        return updated;
    }

    /* Returns number of messages still pending server acknowledgement */
    public static int countPendingMessages(Context context)
    {
        // Stays 0 when the database is unavailable or the count throws.
        int result = 0;

        synchronized (databaseLock) {
            SQLiteDatabase database = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();
            try {
                if (database == null) {
                    // Returning inside try still runs the finally block, whose null check covers
                    // this path.
                    return result;
                }
                // Counts rows whose server_ack equals PENDING's ordinal, passed as a string bind
                // argument; queryNumEntries returns a long, which is narrowed to int here.
                result = (int) DatabaseUtils.queryNumEntries(database, "group_messages", "server_ack=?", new String[]{String.valueOf(ChatMessage3.MessageState.PENDING.ordinal())});

            } catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if (database != null) {
                    database.close();
                }
            }
        }
        return result;
    }

    /* Returns list of messages still pending server acknowledgement */
    public static List<ChatMessage3> getPendingMessages(Context context)
    {
        // Returned even after a failure; rows read before an exception stay in the list.
        List<ChatMessage3> messages = new ArrayList<>();

        synchronized (databaseLock) {
            SQLiteDatabase database = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();
            Cursor cursor = null;
            try {
                if (database == null) {
                    return messages;
                }

                // The left join keeps messages that have no attachment row, and in that case
                // columns 10 to 13 are null. A message with several matching attachment rows comes
                // back once per row. Rows are read in ascending date order, so the oldest pending
                // message is first.
                cursor = database.rawQuery("SELECT group_messages.text, group_messages.date, group_messages.message_id, " +
                        "group_messages.room, group_messages.nickname, group_messages.type, group_messages.receipt_read, " +
                        "group_messages.member_jid, group_messages.id, " +
                        "group_messages.server_ack, attachment.message_id, attachment.thread_id, attachment.type, attachment.data " +
                        "FROM group_messages LEFT OUTER JOIN attachment ON attachment.message_id=group_messages.message_id " +
                        "WHERE server_ack=? ORDER BY group_messages.date", new String[]{String.valueOf(ChatMessage3.MessageState.PENDING.ordinal())});
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        // The cursor indexes below must follow the order of the SELECT list above;
                        // adding or moving a column there shifts every index.
                        ChatMessage2 m = new ChatMessage2();
                        m.body = cursor.getString(0);
                        m.timestamp = cursor.getLong(1);
                        m.messageId = cursor.getString(2);
                        m.roomJid = cursor.getString(3);
                        m.resource = cursor.getString(4);
                        m.itemType = MessageType.fromIndex(cursor.getInt(5));
                        m.readStatus = ChatMessage3.MessageRead.fromIndex(cursor.getInt(6));
                        m.fullJid = cursor.getString(7);
                        // The id column is read as a string and parsed; a parse failure ends the
                        // loop through the catch, keeping only the messages already added.
                        m.index = Integer.parseInt(cursor.getString(8));
                        m.deliveryState = ChatMessage3.MessageState.fromIndex(cursor.getInt(9));

                        /* Attach the joined attachment row, if there is one */
                        if (ValueChecks.hasText(cursor.getString(10))) {
                            // Column 10 is attachment.message_id, which is null when the join
                            // found no row, so its text alone decides whether an attachment is
                            // built.
                            ChatAttachment attachment = new ChatAttachment();
                            attachment.fileId = cursor.getString(10);
                            attachment.remoteId = cursor.getString(11);
                            attachment.mimeType = cursor.getString(12);
                            // setJson receives the attachment's data column; the uploadState
                            // tested below is whatever the object holds after this call.
                            attachment.setJson(cursor.getString(13));
                            m.attachment = attachment;
                        }
                        /* Skip messages whose attachment has not finished uploading */
                        if (m.attachment == null || m.attachment.uploadState == ChatAttachment.TransferState.FINISH_UPLOAD) {
                            // A message with an attachment is returned only when its uploadState
                            // is FINISH_UPLOAD; otherwise its row stays PENDING in the table and
                            // is considered again on a later call.
                            messages.add(m);
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if (database != null) {
                    database.close();
                    // The cursor is closed inside the database null check, after the database
                    // itself.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        return messages;
    }

    /* returns <roomJid, lastMessageEventTime> mapping */
    public static HashMap<String, Long> getLastMessageDates(Context context)
    {
        // Empty when the database is unavailable, no row matches or the query throws.
        HashMap<String, Long> dates = new HashMap<>();

        synchronized (databaseLock) {
            // Only read access is needed because this method runs a single query.
            SQLiteDatabase database = new ContactDatabaseHelper(context, "forfone_db").getReadableDatabase();
            Cursor cursor = null;
            try {
                if (database == null) {
                    return dates;
                }

                // For each room the subquery picks the row with the highest id, of any type, and
                // the outer query reports that row's date, not the room's highest date. The room
                // must also have a group_details row, and although the join is outer, the
                // condition on group_messages.id drops rooms that have no messages. Example: a
                // room with rows id 5 at date 900 and id 7 at date 800 maps to 800.
                cursor = database.rawQuery("SELECT group_details.room, group_messages.date " +
                        " FROM group_details LEFT OUTER JOIN group_messages ON group_details.room=group_messages.room " +
                        "WHERE group_messages.id IN(SELECT MAX(id) FROM group_messages GROUP BY room) ORDER BY date DESC", null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        // HashMap does not keep the date order produced by the query; callers get
                        // unordered room keys.
                        dates.put(cursor.getString(0), cursor.getLong(1));
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if (database != null) {
                    database.close();
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        return dates;
    }

    /**
     * Returns one preview row per room, newest room first. Only MESSAGE, STATUS_CREATE_ROOM and
     * STATUS_SELF_JOIN_ROOM rows take part, so join, leave, description and deleted rows never
     * become a preview.
     */
    public static ArrayList<ChatMessage2> getLatestRoomMessages(Context context)
    {
        ArrayList<ChatMessage2> messages = new ArrayList<>();

        /* This query groups the results by "room" and aims to get the last message
         * from each thread */
        String sql = "SELECT DISTINCT group_messages.id, group_messages.room, group_messages.text, " +
                "group_messages.date, group_messages.message_id, group_messages.nickname, group_messages.type, " +
                "group_messages.server_ack, group_messages.receipt_read, group_messages.member_jid, " +
                "group_member.member_jid, group_member.display_name, roster_vcard.display_name, MAX(group_messages.date) " +
                "FROM group_messages LEFT OUTER JOIN group_member ON group_messages.member_jid=group_member.member_jid " +
                "LEFT OUTER JOIN roster_vcard ON group_messages.member_jid=roster_vcard.jid " +
                "WHERE group_messages.type=" + MessageType.MESSAGE.ordinal() +
                " OR group_messages.type=" + MessageType.STATUS_CREATE_ROOM.ordinal() +
                " OR group_messages.type=" + MessageType.STATUS_SELF_JOIN_ROOM.ordinal() +
                " GROUP BY group_messages.room ORDER BY group_messages.date DESC";

        // With MAX(date) in the select list, SQLite takes the other bare columns of each room
        // group from the row holding that maximum, which is how the latest qualifying row is
        // chosen. The MAX value itself arrives as column 13 and is not read.
        synchronized (databaseLock) {
            SQLiteDatabase database = new ContactDatabaseHelper(context, "forfone_db").getReadableDatabase();
            Cursor cursor = null;
            try {
                if (database == null) {
                    return messages;
                }

                // There are no bind arguments because the type ordinals were concatenated into the
                // string above.
                cursor = database.rawQuery(sql, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ChatMessage2 m = new ChatMessage2();
                        // The row id is parsed from its string form; a parse failure stops the
                        // loop with the rooms collected so far.
                        m.index = Integer.parseInt(cursor.getString(0));
                        m.roomJid = cursor.getString(1);
                        m.body = cursor.getString(2);
                        m.timestamp = cursor.getLong(3);
                        m.messageId = cursor.getString(4);
                        m.resource = cursor.getString(5);
                        m.itemType = MessageType.fromIndex(cursor.getInt(6));
                        m.deliveryState = ChatMessage3.MessageState.fromIndex(cursor.getInt(7));
                        m.readStatus = ChatMessage3.MessageRead.fromIndex(cursor.getInt(8));
                        // The member JID from the message row is preferred, and group_member's
                        // copy is used only when the first is empty; if both are empty, fullJid
                        // keeps its default.
                        if (ValueChecks.hasText(cursor.getString(9))) {
                            m.fullJid = cursor.getString(9);
                        }
                        else if (ValueChecks.hasText(cursor.getString(10))) {
                            m.fullJid = cursor.getString(10);
                        }
                        // The display name comes from the group member entry first, then from the
                        // roster vCard; when neither has text, displayText keeps its default.
                        if (ValueChecks.hasText(cursor.getString(11))) {
                            m.displayText = cursor.getString(11);
                        }
                        else if (ValueChecks.hasText(cursor.getString(12))) {
                            m.displayText = cursor.getString(12);
                        }
                        messages.add(m);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (database != null) {
                    database.close();
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        return messages;
    }

    /**
     * Loads one page of a room's history: up to limit rows dated strictly before timestamp,
     * excluding deleted messages, returned oldest first. Example: with timestamp set to now and
     * limit 20, it returns the 20 newest rows. Passing the first returned message's timestamp on
     * the next call yields the 20 before them, but rows that share that exact date are skipped
     * because the comparison is strict.
     */
    public static ArrayList<ChatMessage2> getRoomMessages(Context context, String room, long timestamp, int limit)
    {
        ArrayList<ChatMessage2> messages = new ArrayList<>();
        // GROUP BY id collapses the duplicate rows the two outer joins can produce for one
        // message, and ORDER BY date DESC with LIMIT keeps the newest rows below the cutoff.
        String sql = "SELECT group_messages.id, group_messages.room, group_messages.text, group_messages.date, " +
                "group_messages.message_id, group_messages.nickname, group_messages.type, group_messages.server_ack, " +
                "group_messages.receipt_read, group_messages.member_jid, group_member.member_jid, group_member.display_name, roster_vcard.display_name " +
                "FROM group_messages LEFT OUTER JOIN group_member ON group_messages.member_jid=group_member.member_jid " +
                "LEFT OUTER JOIN roster_vcard ON group_messages.member_jid=roster_vcard.jid " +
                "WHERE group_messages.type!=" + MessageType.DELETED_MESSAGE.ordinal() + " AND group_messages.room=? AND group_messages.date < ? " +
                "GROUP BY group_messages.id ORDER BY group_messages.date DESC LIMIT ?";

        // An empty room returns an empty list without running the query.
        if (ValueChecks.hasText(room)) {
            // Converted to the bare JID because rows are compared on the bare room value.
            String bareJid = JidUtils.getBareJid(room);
            synchronized (databaseLock) {
                SQLiteDatabase database = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();
                if (database != null) {
                    Cursor cursor = null;
                    try {
                        // The room, cutoff and limit are all bound as strings, in the order of the
                        // three placeholders.
                        cursor = database.rawQuery(sql, new String[]{bareJid, String.valueOf(timestamp), String.valueOf(limit)});
                        if (cursor != null && cursor.moveToFirst()) {
                            do {
                                ChatMessage2 m = new ChatMessage2();
                                m.index = Integer.parseInt(cursor.getString(0));
                                m.roomJid = cursor.getString(1);
                                m.body = cursor.getString(2);
                                m.timestamp = cursor.getLong(3);
                                m.messageId = cursor.getString(4);
                                m.resource = cursor.getString(5);
                                m.itemType = MessageType.fromIndex(cursor.getInt(6));
                                m.deliveryState = ChatMessage3.MessageState.fromIndex(cursor.getInt(7));
                                m.readStatus = ChatMessage3.MessageRead.fromIndex(cursor.getInt(8));
                                // The same JID fallback as getLatestRoomMessages: the message row
                                // first, then group_member.
                                if (ValueChecks.hasText(cursor.getString(9))) {
                                    m.fullJid = cursor.getString(9);
                                }
                                else if (ValueChecks.hasText(cursor.getString(10))) {
                                    m.fullJid = cursor.getString(10);
                                }
                                // The group member name wins over the roster vCard name; the field
                                // stays unset when neither has text.
                                if (ValueChecks.hasText(cursor.getString(11))) {
                                    m.displayText = cursor.getString(11);
                                }
                                else if (ValueChecks.hasText(cursor.getString(12))) {
                                    m.displayText = cursor.getString(12);
                                }

                                messages.add(m);
                            } while (cursor.moveToNext());
                        }
                        if (messages.size() > 0) {
                            // The query reads newest first so that LIMIT keeps the latest rows;
                            // reversing makes the page read from oldest to newest.
                            Collections.reverse(messages);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        if (database != null) {
                            database.close();
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                }
            }
        }
        return messages;
    }

    /* returns SparseIntArray containing <JID_hash_code, num_unread_messages> mapping */
    public static SparseIntArray getUnreadCounts(Context context)
    {
        // Keys are room.hashCode() values, so callers must hash the same room string that is
        // stored in the table. A room with no unread rows has no entry, and SparseIntArray.get
        // then returns 0 for it.
        SparseIntArray counts = new SparseIntArray();
        // Counts rows of every type whose receipt_read equals UNREAD's ordinal; the event insert
        // methods store READ, so their rows never add to a count. The ORDER BY has no effect on
        // the result because SparseIntArray keeps its keys sorted.
        String sql = "SELECT room, COUNT(*) FROM group_messages WHERE receipt_read=" + ChatMessage3.MessageRead.UNREAD.ordinal() + " GROUP BY room ORDER BY date DESC";
        synchronized (databaseLock) {
            SQLiteDatabase database = new ContactDatabaseHelper(context, "forfone_db").getReadableDatabase();
            Cursor cursor = null;
            try {
                if (database == null) {
                    return counts;
                }

                cursor = database.rawQuery(sql, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        String jid = cursor.getString(0);
                        int count = cursor.getInt(1);
                        // Rows with a null or empty room are skipped, so they never produce a key.
                        if (ValueChecks.hasText(jid)) {
                            // put replaces any count already stored under the same key.
                            counts.put(jid.hashCode(), count);
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if (database != null) {
                    database.close();
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        return counts;
    }

    /**
     * Inserts one message inside a transaction. The message is wrapped in a one-element list and
     * written by the same loop that insertMessages uses.
     */
    public static void insertMessage(Context context, ChatMessage2 message)
    {
        List<ChatMessage2> messages = Arrays.asList(message);
        if (ValueChecks.hasListItems(messages)) {
            synchronized (databaseLock) {
                SQLiteDatabase database = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();
                if (database != null) {
                    try {
                        // Inserted rows persist only after setTransactionSuccessful; an exception
                        // skips that call, and endTransaction in finally then rolls back every
                        // insert from this call.
                        database.beginTransaction();

                        for (ChatMessage2 m : messages) {
                            // Null entries are skipped rather than aborting the batch.
                            if (m != null) {
                                ContentValues values = new ContentValues();
                                values.put("date", m.timestamp);
                                values.put("text", m.body);
                                values.put("message_id", m.messageId);
                                values.put("receipt_read", m.readStatus.ordinal());
                                values.put("server_ack", m.deliveryState.ordinal());
                                // The room is stored exactly as given in roomJid, while room
                                // queries such as getRoomMessages and markRoomRead compare against
                                // the bare JID, so they match only when roomJid is already bare.
                                values.put("room", m.roomJid);
                                values.put("nickname", m.resource);
                                values.put("member_jid", m.fullJid);
                                values.put("type", m.itemType.ordinal());

                                // insert reports a failed row by returning -1 instead of throwing,
                                // so such a row is simply missing while the rest still commit.
                                database.insert("group_messages", null, values);
                            }
                        }
                        database.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        if (database != null) {
                            database.endTransaction();
                            database.close();
                        }
                    }
                }
            }
        }
    }

    /**
     * Batch form of insertMessage: all non-null messages are written in one transaction, so either
     * every row commits or, after an exception, none do.
     */
    private static void insertMessages(Context context, List<ChatMessage2> messages)
    {
        if (ValueChecks.hasListItems(messages)) {
            synchronized (databaseLock) {
                SQLiteDatabase database = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();
                if (database != null) {
                    try {
                        database.beginTransaction();

                        for (ChatMessage2 m : messages) {
                            if (m != null) {
                                ContentValues values = new ContentValues();
                                values.put("date", m.timestamp);
                                values.put("text", m.body);
                                values.put("message_id", m.messageId);
                                values.put("receipt_read", m.readStatus.ordinal());
                                values.put("server_ack", m.deliveryState.ordinal());
                                values.put("room", m.roomJid);
                                values.put("nickname", m.resource);
                                values.put("member_jid", m.fullJid);
                                values.put("type", m.itemType.ordinal());

                                database.insert("group_messages", null, values);
                            }
                        }
                        database.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        if (database != null) {
                            database.endTransaction();
                            database.close();
                        }
                    }
                }
            }
        }
    }

    /**
     * Single-occupant wrapper that passes a one-element list to insertLeaveEvents.
     */
    public static void insertLeaveEvent(Context context, RoomOccupant occupant)
    {
        insertLeaveEvents(context, Arrays.asList(occupant));
    }

    /**
     * Records one STATUS_LEAVE_ROOM row per occupant. Each row is already READ and ACKNOWLEDGED,
     * so it never counts as unread or pending, and it has no text column value.
     */
    public static void insertLeaveEvents(Context context, List<RoomOccupant> occupants)
    {
        if (ValueChecks.hasListItems(occupants)) {
            synchronized (databaseLock) {
                SQLiteDatabase database = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();
                if (database != null) {
                    try {
                        database.beginTransaction();

                        for (RoomOccupant occupant : occupants) {
                            // Unlike the message loops, this loop has no null check; a null
                            // occupant throws, the transaction is never marked successful, and the
                            // whole batch rolls back.
                            ContentValues values = new ContentValues();
                            // currentTimeMillis is called per row, so rows from one batch can
                            // carry slightly different dates.
                            values.put("date", System.currentTimeMillis());
                            values.put("receipt_read", ChatMessage3.MessageRead.READ.ordinal());
                            values.put("server_ack", ChatMessage3.MessageState.ACKNOWLEDGED.ordinal());
                            // The occupant's occupantId goes into the room column, so room-based
                            // queries find these rows through that value.
                            values.put("room", occupant.occupantId);
                            values.put("nickname", occupant.nickname);
                            values.put("member_jid", occupant.fullJid);
                            values.put("type", MessageType.STATUS_LEAVE_ROOM.ordinal());

                            database.insert("group_messages", null, values);
                        }
                        database.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        if (database != null) {
                            database.endTransaction();
                            database.close();
                        }
                    }
                }
            }
        }
    }

    /**
     * Records one STATUS_JOIN_ROOM row for one occupant, with the same fixed read and acknowledged
     * state that leave events use.
     */
    public static void insertJoinEvent(Context context, RoomOccupant occupant)
    {
        List<RoomOccupant> occupants = Arrays.asList(occupant);
        if (ValueChecks.hasListItems(occupants)) {
            synchronized (databaseLock) {
                SQLiteDatabase database = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();
                if (database != null) {
                    try {
                        database.beginTransaction();

                        for (RoomOccupant occ : occupants) {
                            ContentValues values = new ContentValues();
                            values.put("date", System.currentTimeMillis());
                            values.put("receipt_read", ChatMessage3.MessageRead.READ.ordinal());
                            values.put("server_ack", ChatMessage3.MessageState.ACKNOWLEDGED.ordinal());
                            // occupantId is again stored as the room value.
                            values.put("room", occ.occupantId);
                            values.put("nickname", occ.nickname);
                            values.put("member_jid", occ.fullJid);
                            values.put("type", MessageType.STATUS_JOIN_ROOM.ordinal());

                            database.insert("group_messages", null, values);
                        }
                        database.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        if (database != null) {
                            database.endTransaction();
                            database.close();
                        }
                    }
                }
            }
        }
    }

    /**
     * Batch form of insertJoinEvent: one transaction covers every occupant, and a failure on any
     * of them rolls back the whole list.
     */
    private static void insertJoinEvents(Context context, List<RoomOccupant> occupants)
    {
        if (ValueChecks.hasListItems(occupants)) {
            synchronized (databaseLock) {
                SQLiteDatabase database = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();
                if (database != null) {
                    try {
                        database.beginTransaction();

                        for (RoomOccupant occupant : occupants) {
                            ContentValues values = new ContentValues();
                            values.put("date", System.currentTimeMillis());
                            values.put("receipt_read", ChatMessage3.MessageRead.READ.ordinal());
                            values.put("server_ack", ChatMessage3.MessageState.ACKNOWLEDGED.ordinal());
                            values.put("room", occupant.occupantId);
                            values.put("nickname", occupant.nickname);
                            values.put("member_jid", occupant.fullJid);
                            values.put("type", MessageType.STATUS_JOIN_ROOM.ordinal());

                            database.insert("group_messages", null, values);
                        }
                        database.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        if (database != null) {
                            database.endTransaction();
                            database.close();
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds a STATUS_SELF_JOIN_ROOM row that stores roomName in text. This type is one of the three
     * that getLatestRoomMessages accepts as a room preview. The room is not checked and is stored
     * as passed, and there is no transaction because only one row is written.
     */
    public static void insertSelfJoinEvent(Context context, String room, String roomName)
    {
        synchronized (databaseLock) {
            SQLiteDatabase database = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();
            if (database != null) {
                try {
                    ContentValues values = new ContentValues();
                    values.put("date", System.currentTimeMillis());
                    values.put("receipt_read", ChatMessage3.MessageRead.READ.ordinal());
                    values.put("server_ack", ChatMessage3.MessageState.ACKNOWLEDGED.ordinal());
                    values.put("text", roomName);
                    values.put("room", room);
                    values.put("type", MessageType.STATUS_SELF_JOIN_ROOM.ordinal());

                    database.insert("group_messages", null, values);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    database.close();
                }
            }
        }
    }

    /**
     * Adds a STATUS_CREATE_ROOM row with no text; this row can also serve as the room's preview in
     * getLatestRoomMessages. An empty room skips the insert.
     */
    public static void insertCreateRoomEvent(Context context, String room)
    {
        if (ValueChecks.hasText(room)) {
            synchronized (databaseLock) {
                SQLiteDatabase database = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();
                if (database != null) {
                    try {
                        ContentValues values = new ContentValues();
                        values.put("date", System.currentTimeMillis());
                        values.put("receipt_read", ChatMessage3.MessageRead.READ.ordinal());
                        values.put("server_ack", ChatMessage3.MessageState.ACKNOWLEDGED.ordinal());
                        values.put("room", room);
                        values.put("type", MessageType.STATUS_CREATE_ROOM.ordinal());

                        database.insert("group_messages", null, values);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        database.close();
                    }
                }
            }
        }
    }

    /**
     * Adds a STATUS_CHANGE_DESCRIPTION row that carries the new description in text. It appears in
     * getRoomMessages but is never chosen as a preview.
     */
    public static void insertDescriptionChangeEvent(Context context, String room, String description)
    {
        if (ValueChecks.hasText(room)) {
            synchronized (databaseLock) {
                SQLiteDatabase database = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();
                if (database != null) {
                    try {
                        ContentValues values = new ContentValues();
                        values.put("date", System.currentTimeMillis());
                        values.put("receipt_read", ChatMessage3.MessageRead.READ.ordinal());
                        values.put("server_ack", ChatMessage3.MessageState.ACKNOWLEDGED.ordinal());
                        values.put("text", description);
                        values.put("room", room);
                        values.put("type", MessageType.STATUS_CHANGE_DESCRIPTION.ordinal());

                        database.insert("group_messages", null, values);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        database.close();
                    }
                }
            }
        }
    }

    /* Set all messages for the given room as 'read' */
    public static void markRoomRead(Context context, String room)
    {
        if (ValueChecks.hasText(room)) {
            String bareJid = JidUtils.getBareJid(room);

            synchronized (databaseLock) {
                SQLiteDatabase database = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();
                if (database != null) {
                    try {
                        ContentValues values = new ContentValues();
                        values.put("receipt_read", ChatMessage3.MessageRead.READ.ordinal());

                        // Every row of the room, event rows included, is set to READ, so
                        // getUnreadCounts then has no entry for this room.
                        database.update("group_messages", values, "room = ?", new String[]{bareJid});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        database.close();
                    }
                }
            }
        }
    }

    /**
     * Sets receipt_read to READ on every row in the table, so getUnreadCounts afterwards returns
     * an empty array.
     */
    public static void markAllRead(Context context)
    {
        synchronized (databaseLock) {
            SQLiteDatabase database = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();
            if (database != null) {
                try {
                    ContentValues values = new ContentValues();
                    values.put("receipt_read", ChatMessage3.MessageRead.READ.ordinal());

                    database.update("group_messages", values, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    database.close();
                }
            }
        }
    }

    /**
     * Returns the highest stored date for the room after bare-JID conversion, or 0 when the JID is
     * empty, the database is unavailable or the query throws. Event rows count toward this value,
     * and so do dates refreshed by updateServerAck.
     */
    public static long getLastMessageTime(Context context, String contactJid)
    {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        long timestamp = 0;

        if (ValueChecks.hasText(contactJid)) {
            String bareJid = JidUtils.getBareJid(contactJid);

            synchronized (databaseLock) {
                database = new ContactDatabaseHelper(context, "forfone_db").getReadableDatabase();
                try {
                    if (database == null) {
                        return timestamp;
                    }

                    cursor = database.rawQuery("SELECT MAX(group_messages.date) FROM group_messages WHERE group_messages.room=?",
                            new String[]{bareJid});
                    // MAX always yields exactly one row, so only the first row is read.
                    if (cursor != null && cursor.moveToFirst()) {
                        timestamp = cursor.getLong(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    if (database != null) {
                        database.close();
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
        }

        return timestamp;
    }

    /* Marks a set of messages as deleted */
    @SuppressWarnings({"UnusedReturnValue", "SameParameterValue"})
    private static int deleteMessages(Context context, List<String> ids)
    {
        // -1 signals empty input or a failed transaction; otherwise the result is the number of
        // rows changed, which can be 0.
        int count = -1;

        if (ValueChecks.isEmptyList(ids)) {
            Logger.logError(AttachmentStore.class, "Attempted to delete messages with emtpy messageIds list!");
            return count;
        }

        synchronized (databaseLock) {
            SQLiteDatabase database = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();
            if (database != null) {
                try {
                    ContentValues values = new ContentValues();
                    // This is a soft delete: the row stays with type DELETED_MESSAGE.
                    // getRoomMessages filters that type out and getLatestRoomMessages never
                    // includes it, while getPendingMessages and getUnreadCounts still see the row.
                    values.put("type", MessageType.DELETED_MESSAGE.ordinal());

                    // One transaction covers every update, and count is assigned only after
                    // setTransactionSuccessful, so a failure midway rolls back all changes and
                    // returns -1.
                    database.beginTransaction();
                    int updated = 0;
                    for (String id : ids) {
                        // Each id can match several rows, and the per-id counts are summed.
                        // Example: ids "a" and "b", where "a" matches one row and "b" matches
                        // none, give 1.
                        updated += database.update("group_messages", values, "message_id = ?", new String[]{id});
                    }
                    database.setTransactionSuccessful();
                    count = updated;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    if (database != null) {
                        database.endTransaction();
                        database.close();
                    }
                }
            }
        }
        return count;
    }

    /* Marks a single message as deleted */
    public static int deleteMessage(Context context, String messageId)
    {
        // An empty id returns -1 without opening the database; otherwise this is a one-element
        // call to deleteMessages.
        if (ValueChecks.hasText(messageId)) {
            return deleteMessages(context, Arrays.asList(messageId));
        }
        return -1;
    }

    /**
     * The type of each stored row, persisted by ordinal, so inserting or reordering constants
     * changes the meaning of rows already in the table. EXCEPTION is the fallback that fromIndex
     * returns for unknown values.
     */
    public enum MessageType
    {
        MESSAGE,
        STATUS_CREATE_ROOM,
        STATUS_JOIN_ROOM,
        STATUS_SELF_JOIN_ROOM,
        STATUS_LEAVE_ROOM,
        STATUS_CHANGE_DESCRIPTION,
        DELETED_MESSAGE,
        EXCEPTION;

        /**
         * Maps a stored ordinal back to its constant, and returns EXCEPTION for anything outside 0
         * to values().length - 1. Example: 2 gives STATUS_JOIN_ROOM, while 8 and -1 both give
         * EXCEPTION.
         */
        public static MessageType fromIndex(int index)
        {
            MessageType[] values = MessageType.values();
            if (index >= 0 && index < values.length) {
                return values[index];
            }
            return EXCEPTION;
        }
    }

}
