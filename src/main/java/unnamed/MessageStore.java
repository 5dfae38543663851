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
import java.util.Iterator;
import java.util.List;

/**
 * Every method takes this one lock around opening, using and closing its own database handle, so
 * no two calls in this class touch the database at the same time.
 */
public final class MessageStore {
    private static final DatabaseLock dbLock = DatabaseLock.InstanceHolder.INSTANCE;

    /**
     * Removes every row from the messages table; exceptions are printed and swallowed.
     */
    static void deleteAllMessages(Context context) {
        synchronized (dbLock) {
            ContactDatabaseHelper dbHelper = new ContactDatabaseHelper(context, "forfone_db");
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                if (db != null) {
                    db.delete("messages", null, null);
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
     * Obtains a list of the latest One to One message of each conversation, ordered by date, newest first.
     * All of the chat messages in the list have a unique destination {@link ChatMessage#peerJid}.
     *
     * @param context a valid context
     *
     * @return a list of one to one chat messages, one per destination JID.
     */
    public static ArrayList<ChatMessage> getMessages(Context context) {
        // Returned empty, never null, when the database cannot be opened, has no rows or the query
        // throws.
        ArrayList<ChatMessage> messages = new ArrayList<>();
        synchronized (dbLock) {
            ContactDatabaseHelper dbHelper = new ContactDatabaseHelper(context, "forfone_db");
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = null;
            try {
                if (db != null) {
                    // The subquery keeps the row with the highest id for each destination_jid,
                    // that is the last one inserted, not the one with the latest date. Only the
                    // outer ORDER BY uses the date, and the date can change after insert through
                    // updateServerAck.
                    String query =
                            "SELECT text, date, message_id, delivery_receipt, receipt_read, destination_jid, destination_jid_resource, type, server_ack" +
                            " FROM messages" +
                            " WHERE id" +
                            " IN" +
                            "(SELECT MAX(id)" +
                            " FROM messages" +
                            " GROUP BY destination_jid)" +
                            " ORDER BY date DESC";
                    cursor = db.rawQuery(query, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            ChatMessage message = new ChatMessage();
                            message.body = cursor.getString(0);
                            message.timestamp = cursor.getLong(1);
                            message.messageId = cursor.getString(2);
                            message.deliveryResult = ChatMessage3.DeliveryResult.fromIndex(cursor.getInt(3));
                            message.readStatus = ChatMessage3.MessageRead.fromIndex(cursor.getInt(4));
                            message.peerJid = cursor.getString(5);
                            message.resource = cursor.getString(6);
                            message.direction = ChatMessage3.MessageDirection.fromIndex(cursor.getInt(7));
                            message.deliveryState = ChatMessage3.MessageState.fromIndex(cursor.getInt(8));
                            messages.add(message);
                        } while (cursor.moveToNext());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.close();
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        return messages;
    }

    /**
     * Obtains a list of messages that were stored with a datestamp prior to a
     * given epoch timestamp, in chronological order.
     *
     * @param context a valid context
     * @param jid a valid one to one chat messages JID.
     * @param timeStamp a date stamp in epoch time format.
     * @param limit The number of messages to retrieve.
     * @return The message list
     */
    public static ArrayList<ChatMessage> getMessagesBefore(Context context, String jid, long timeStamp, int limit) {
        ArrayList<ChatMessage> messages = new ArrayList<>();
        // A null or empty JID skips the query and yields an empty list.
        if (ValueChecks.hasText(jid)) {
            // The JID is reduced to its bare form before it is compared with destination_jid, so a
            // JID with a resource matches the same rows as its bare form.
            jid = JidUtils.getBareJid(jid);
            synchronized (dbLock) {
                ContactDatabaseHelper dbHelper = new ContactDatabaseHelper(context, "forfone_db");
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                Cursor cursor = null;
                try {
                    if (db != null) {
                        // Sorting DESC with LIMIT picks the newest messages older than the time
                        // stamp. For example, with limit 20 and 50 older messages, only the 20
                        // closest to the time stamp are read.
                        String query =
                                "SELECT text, date, message_id, delivery_receipt, receipt_read, destination_jid, destination_jid_resource, type, server_ack" +
                                        " FROM messages" +
                                        " WHERE messages.destination_jid = ?" +
                                        " AND messages.date < ?" +
                                        " ORDER BY date DESC LIMIT ?";
                        // All three values are bound as strings; SQLite converts them when it
                        // compares the date and applies the LIMIT.
                        String[] args = new String[]{jid, String.valueOf(timeStamp), String.valueOf(limit)};
                        cursor = db.rawQuery(query, args);
                        if (cursor != null && cursor.moveToFirst()) {
                            do {
                                ChatMessage message = new ChatMessage();
                                message.body = cursor.getString(0);
                                message.timestamp = cursor.getLong(1);
                                message.messageId = cursor.getString(2);
                                message.deliveryResult = ChatMessage3.DeliveryResult.fromIndex(cursor.getInt(3));
                                message.readStatus = ChatMessage3.MessageRead.fromIndex(cursor.getInt(4));
                                message.peerJid = cursor.getString(5);
                                message.resource = cursor.getString(6);
                                message.direction = ChatMessage3.MessageDirection.fromIndex(cursor.getInt(7));
                                message.deliveryState = ChatMessage3.MessageState.fromIndex(cursor.getInt(8));
                                messages.add(message);
                            } while (cursor.moveToNext());
                        }
                        // Turns the newest-first cursor order into chronological order, oldest
                        // first, as the contract requires.
                        if (messages.size() > 0) {
                            Collections.reverse(messages);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (db != null) {
                        db.close();
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
        }
        return messages;
    }

    /**
     * Deletes a {@link ChatMessage} from the database that matches the given {@code messageId}.
     *
     * @param context An instance of a valid {@link Context}
     *
     * @param messageId A String representing the {@link ChatMessage} identifier to be used
     * for the deletion operation. It must not be Null or empty.
     *
     * @return the number of messages that were deleted; a negative number otherwise.
     */
    public static int deleteMessage(Context context, String messageId) {
        // Returns -1 for a null or empty id without touching the database; 0 means the id matched
        // no row.
        return ValueChecks.hasText(messageId) ? deleteMessages(context, Arrays.asList(messageId)) : -1;
    }

    /**
     * Deletes a list of {@link ChatMessage}s from the database.
     *
     * @param context An instance of a valid {@link Context}.
     * @param messageIds A list of {@link ChatMessage} identifiers to be deleted.
     *
     * @return A count of the deleted entries; a negative number if nothing could be deleted.
     */
    private static int deleteMessages(Context context, List<String> messageIds) {
        // Stays -1 when the list is empty, the database is null or any delete throws, so a
        // negative result always means nothing was committed.
        int count = -1;
        if (ValueChecks.isEmptyList(messageIds)) {
            Logger.logError(AttachmentStore.class, "Attempted to delete messages with emtpy messageIds list!");
            return count;
        }
        synchronized (dbLock) {
            ContactDatabaseHelper dbHelper = new ContactDatabaseHelper(context, "forfone_db");
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                if (db != null) {
                    // All deletes run in one transaction; an exception skips
                    // setTransactionSuccessful, so endTransaction rolls every delete back.
                    db.beginTransaction();
                    int deletedRows = 0;
                    final String selection = "message_id = ?";
                    Iterator<String> it = messageIds.iterator();
                    while (it.hasNext()) {
                        String messageId = it.next();
                        // Each id is deleted on its own and the counts are summed. For example,
                        // ids matching 1, 0 and 2 rows give 3.
                        deletedRows += db.delete("messages", selection, new String[]{messageId});
                    }
                    db.setTransactionSuccessful();
                    count = deletedRows;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    // endTransaction must run before close, and only after beginTransaction; both
                    // are inside the same db null check.
                    db.endTransaction();
                    db.close();
                }
            }
        }
        return count;
    }

    /**
     * Inserts a {@link ChatMessage} into the database.
     *
     * @param context An instance of a valid {@link Context}.
     * @param message A {@link ChatMessage} to be inserted. It must not be Null.
     *
     * @return true if the insertion operation was successful; false otherwise.
     */
    public static boolean insertMessage(Context context, ChatMessage message) {
        // A null message returns false without opening the database.
        return message != null && insertMessages(context, Arrays.asList(message));
    }

    /**
     * Inserts a list of {@link ChatMessage}s into the database. The list must not be null or empty.
     *
     * @param context An instance of a valid {@link Context}.
     * @param messages A list of {@link ChatMessage}s to be inserted.
     *
     * @return true if the operation was successful; false otherwise.
     */
    private static boolean insertMessages(Context context, List<ChatMessage> messages) {
        boolean inserted = false;
        if (ValueChecks.isEmptyList(messages)) {
            Logger.logError(AttachmentStore.class, "Attempted to insert empty Attachment list!");
            return inserted;
        }
        List<ContentValues> contentValuesList = new ArrayList<>();
        for (ChatMessage message :messages) {
            // Enum fields are stored by ordinal and read back through fromIndex, so reordering the
            // constants of these enums changes the meaning of rows already stored.
            ContentValues values = new ContentValues();
            values.put("date", message.timestamp);
            values.put("text", message.body);
            values.put("message_id", message.messageId);
            // A null enum field throws here, before the try block, so that exception reaches the
            // caller instead of being printed.
            values.put("delivery_receipt", message.deliveryResult.ordinal());
            values.put("receipt_read", message.readStatus.ordinal());
            values.put("destination_jid", message.peerJid);
            values.put("destination_jid_resource", message.resource);
            values.put("type", message.direction.ordinal());
            values.put("server_ack", message.deliveryState.ordinal());
            contentValuesList.add(values);
        }
        if (ValueChecks.isEmptyList(contentValuesList)) {
            Logger.logError(AttachmentStore.class, "ContentValues List is empty!");
            return inserted;
        }
        synchronized (dbLock) {
            ContactDatabaseHelper dbHelper = new ContactDatabaseHelper(context, "forfone_db");
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                if (db != null) {
                    db.beginTransaction();
                    boolean allInserted = true;
                    Iterator<ContentValues> it = contentValuesList.iterator();
                    while (it.hasNext()) {
                        // insert returns -1 for a row it could not add instead of throwing.
                        long rowId = db.insert("messages", null, it.next());
                        allInserted = allInserted && rowId != -1;
                    }
                    // The transaction is committed even when some inserts returned -1. The rows
                    // that did insert are kept while the method returns false.
                    db.setTransactionSuccessful();
                    inserted = allInserted;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.endTransaction();
                    db.close();
                }
            }
            // Returns false when the database is null or an insert throws; in the second case the
            // whole batch is rolled back.
            return inserted;
        }
    }

    /**
     * Updates all messages matching the recipient JID to read status.
     *
     * @param context An instance of a valid {@link Context}.
     *
     * @param jid A String representing a JID to match. It must not be Null or empty.
     */
    public static void markMessagesRead(Context context, String jid) {
        // A null or empty JID does nothing.
        if (ValueChecks.hasText(jid)) {
            jid = JidUtils.getBareJid(jid);
            synchronized (dbLock) {
                ContactDatabaseHelper dbHelper = new ContactDatabaseHelper(context, "forfone_db");
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                try {
                    if (db != null) {
                        ContentValues values = new ContentValues();
                        values.put("receipt_read", ChatMessage3.MessageRead.READ.ordinal());
                        // Every message for this bare JID becomes READ, whatever its direction or
                        // previous state.
                        db.update("messages", values, "destination_jid = ?", new String[]{jid});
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
    }

    /**
     * Updates all messages to read status.
     *
     * @param context An instance of a valid {@link Context}.
     */
    public static void markAllMessagesRead(Context context) {
        synchronized (dbLock) {
            ContactDatabaseHelper dbHelper = new ContactDatabaseHelper(context, "forfone_db");
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                if (db != null) {
                    ContentValues values = new ContentValues();
                    values.put("receipt_read", ChatMessage3.MessageRead.READ.ordinal());
                    // A null where-clause updates every row in the table.
                    db.update("messages", values, null, null);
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
     * Updates a {@link ChatMessage}'s delivery state.
     *
     * @param context A valid {@link Context}.
     * @param messageId The message id to set delivery state.
     * @return The number of updated rows
     */
    public static int markDelivered(Context context, String messageId) {
    	// Stays 0 for an empty id, a null database, an exception or an id that matches no row, so
    	// callers cannot tell these cases apart.
    	int updated = 0;
        boolean hasId = ValueChecks.hasText(messageId);
        if (hasId) {
            synchronized (dbLock) {
                ContactDatabaseHelper dbHelper = new ContactDatabaseHelper(context, "forfone_db");
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                try {
                	if (db != null) {                		
                        ContentValues values = new ContentValues();
                        values.put("delivery_receipt", ChatMessage3.DeliveryResult.DELIVERED.ordinal());
                		updated = db.update("messages", values, "message_id=?", new String[] {messageId});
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
        return updated;
    }

    /**
     * Updates a {@link ChatMessage} for the given id.
     *
     * @param context A valid {@link Context}.
     * @param messageId The message id to update.
     * @param message The message to update.
     * @return true if updated
     */
    public static boolean updateMessage(Context context, String messageId, ChatMessage message) {
        boolean updated = false;
        if (ValueChecks.hasText(messageId) && message != null) {
            synchronized (dbLock) {
                ContactDatabaseHelper dbHelper = new ContactDatabaseHelper(context, "forfone_db");
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                try {
                    if (db != null) {
                        ContentValues values = new ContentValues();
                        values.put("date", message.timestamp);
                        values.put("text", message.body);
                        // The id written comes from the message, not from the messageId parameter.
                        // If they differ, the row is also given a new id.
                        values.put("message_id", message.messageId);
                        values.put("delivery_receipt", message.deliveryResult.ordinal());
                        values.put("receipt_read", message.readStatus.ordinal());
                        values.put("destination_jid", message.peerJid);
                        values.put("destination_jid_resource", message.resource);
                        values.put("type", message.direction.ordinal());
                        values.put("server_ack", message.deliveryState.ordinal());

                        // Returns true if at least one row matched; several rows sharing the id
                        // are all overwritten.
                        int rowsUpdated = db.update("messages", values, "message_id=?", new String[] {messageId});
                        if (rowsUpdated > 0) {
                            updated = true;
                        }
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
        return updated;
    }

    /**
     * Updates the message id for a {@link ChatMessage}.
     *
     * @param context A valid {@link Context}.
     * @param messageId The original message id.
     * @param messageIdUpdate The new message id.
     * @return true if updated
     */
    public static boolean updateMessageId(Context context, String messageId, String messageIdUpdate) {
        boolean updated = false;
        // Both ids must be non-empty, or nothing is changed and false is returned.
        if (ValueChecks.hasText(messageId) && ValueChecks.hasText(messageIdUpdate)) {
            synchronized (dbLock) {
                ContactDatabaseHelper dbHelper = new ContactDatabaseHelper(context, "forfone_db");
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                try {
                    if (db != null) {
                        ContentValues values = new ContentValues();
                        values.put("message_id", messageIdUpdate);
                        int rowsUpdated = db.update("messages", values, "message_id=?", new String[] {messageId});
                        if (rowsUpdated > 0) {
                            updated = true;
                        }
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
        return updated;
    }

    private static boolean updateServerAckFor(Context context, ChatMessage message) {
        // Uses the id and ack carried by the message itself; a null context or message returns
        // false.
        return context != null && message != null && updateServerAck(context, message.messageId, message.deliveryState);
    }

    /**
     * Updates a Message Server Ack in the local database
     *
     * @param context A valid {@link Context}.
     * @param messageId A valid Message id
     * @param ack A {@link ChatMessage3.MessageState} to update the Message at {@code messageId}
     * @return true if updated
     */
    public static boolean updateServerAck(Context context, String messageId, ChatMessage3.MessageState ack) {
        boolean updated = false;
        // Both a non-empty id and a non-null ack are required.
        if (ValueChecks.hasText(messageId) && ack != null) {
            synchronized (dbLock) {
                ContactDatabaseHelper dbHelper = new ContactDatabaseHelper(context, "forfone_db");
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                try {
                    if (db != null) {
                        ContentValues values = new ContentValues();
                        values.put("server_ack", ack.ordinal());
                        // The message date is refreshed together with the ack.
                        values.put("date", System.currentTimeMillis());
                        int rowsUpdated = db.update("messages", values, "message_id=?", new String[] {messageId});
                        if (rowsUpdated > 0) {
                            updated = true;
                        }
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
        return updated;
    }

    /**
     * @param context A valid {@link Context}.
     * @return The count of messages that have not been acknowledged sent.
     */
    public static int countPendingMessages(Context context) {
        int count = 0;
        synchronized (dbLock) {
            ContactDatabaseHelper dbHelper = new ContactDatabaseHelper(context, "forfone_db");
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                if (db != null) {
                    // queryNumEntries returns a long; it is cast to int for the return value.
                    count = (int) DatabaseUtils.queryNumEntries(db, "messages",
                            "server_ack=?",
                            new String[]{String.valueOf(ChatMessage3.MessageState.PENDING.ordinal())});
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
        return count;
    }

    /**
     * Deletes every message of one conversation; the JID is first reduced to its bare form. A null
     * or empty JID does nothing.
     */
    public static void deleteMessagesForJid(Context context, String jid) {
        if (ValueChecks.hasText(jid)) {
            jid = JidUtils.getBareJid(jid);
            synchronized (dbLock) {
                ContactDatabaseHelper dbHelper = new ContactDatabaseHelper(context, "forfone_db");
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                try {
                    if (db != null) {
                        db.delete("messages",
                                "destination_jid=?",
                                new String[]{jid});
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
    }

    /**
     * @param context A valid {@link Context}.
     * @return The last date that a message was acknowledged as sent and successful.
     * If there are no entries with the server acknowledged, 0 will be returned.
     */
    public static long getLastAcknowledgedTime(Context context) {
        long lastDate = 0;
        synchronized (dbLock) {
            ContactDatabaseHelper dbHelper = new ContactDatabaseHelper(context, "forfone_db");
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // MAX over no matching rows yields one row holding NULL, and getLong reads NULL as 0,
            // which gives the documented 0 result.
            String query = "SELECT MAX(date) FROM messages where server_ack=?";
            Cursor cursor = null;
            try {
                if (db != null) {

                    // The ordinal is bound as a string argument; SQLite converts it when it
                    // compares it with server_ack.
                    cursor = db.rawQuery(query, new String[]{String.valueOf(ChatMessage3.MessageState.ACKNOWLEDGED.ordinal())});
                    if (cursor != null && cursor.moveToFirst()) {
                        lastDate = cursor.getLong(0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.close();
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        return lastDate;
    }

    public static List<ChatMessage3> getPendingMessages(Context context) {
        List<ChatMessage3> messages = new ArrayList<>();
        synchronized (dbLock) {
            ContactDatabaseHelper dbHelper = new ContactDatabaseHelper(context, "forfone_db");
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = null;
            try {
                if (db != null) {
                    // The LEFT OUTER JOIN keeps messages without an attachment; their attachment
                    // columns come back as NULL. A message with several matching attachment rows
                    // produces one row, and so one ChatMessage, per attachment.
                    String query =
                            "SELECT " +
                                    "messages.text, " +
                                    "messages.date, " +
                                    "messages.message_id, " +
                                    "messages.delivery_receipt, " +
                                    "messages.receipt_read, " +
                                    "messages.destination_jid, " +
                                    "messages.destination_jid_resource, " +
                                    "messages.type, " +
                                    "messages.server_ack, " +
                                    "attachment.message_id, " +
                                    "attachment.thread_id, " +
                                    "attachment.type, " +
                                    "attachment.data" +
                                    " FROM messages" +
                                    " LEFT OUTER JOIN attachment ON " +
                                    "attachment.message_id=" +
                                    "messages.message_id" +
                                    " WHERE server_ack=?" +
                                    " ORDER BY messages.date DESC";
                    // The query returns the newest rows first, so the reversal further down
                    // gives chronological order, oldest first.
                    cursor = db.rawQuery(query, new String[]{String.valueOf(ChatMessage3.MessageState.PENDING.ordinal())});
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            ChatMessage message = new ChatMessage();
                            message.body = cursor.getString(0);
                            message.timestamp = cursor.getLong(1);
                            message.messageId = cursor.getString(2);
                            message.deliveryResult = ChatMessage3.DeliveryResult.fromIndex(cursor.getInt(3));
                            message.readStatus = ChatMessage3.MessageRead.fromIndex(cursor.getInt(4));
                            message.peerJid = cursor.getString(5);
                            message.resource = cursor.getString(6);
                            message.direction = ChatMessage3.MessageDirection.fromIndex(cursor.getInt(7));
                            message.deliveryState = ChatMessage3.MessageState.fromIndex(cursor.getInt(8));
                            // The joined attachment message_id is NULL when there is no
                            // attachment, and hasText is false in that case, so message.attachment
                            // stays null.
                            if (ValueChecks.hasText(cursor.getString(9))) {
                                ChatAttachment attachment = new ChatAttachment();
                                attachment.fileId = cursor.getString(9);
                                attachment.remoteId = cursor.getString(10);
                                attachment.mimeType = cursor.getString(11);
                                // transferState is only checked after setData, so whatever that
                                // field holds after the call decides whether the message is kept.
                                attachment.setJson(cursor.getString(12));
                                message.attachment = attachment;
                            }
                            // Messages with an attachment are only pending once its upload has finished.
                            if (message.attachment == null || message.attachment.uploadState == ChatAttachment.TransferState.FINISH_UPLOAD) {
                                messages.add(message);
                            }
                        } while (cursor.moveToNext());
                    }
                    // Reverses the order of the collected rows; an empty list is left as it is.
                    if (messages.size() > 0) {
                        Collections.reverse(messages);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.close();
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        return messages;
    }

    public static SparseIntArray getUnreadCounts(Context context) {
        SparseIntArray indexes = new SparseIntArray();
        // The UNREAD ordinal is concatenated into the SQL. It is an int from the enum, not caller
        // input.
        String query =
                        "SELECT destination_jid," +
                        " COUNT(*) FROM messages" +
                        " WHERE receipt_read=" + ChatMessage3.MessageRead.UNREAD.ordinal() +
                        " GROUP BY destination_jid" +
                        " ORDER BY date DESC";
        synchronized (dbLock) {
            ContactDatabaseHelper dbHelper = new ContactDatabaseHelper(context, "forfone_db");
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = null;
            try {
                if (db != null) {
                    cursor = db.rawQuery(query, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            String jid = cursor.getString(0);
                            int count = cursor.getInt(1);
                            // Rows with a null or empty destination_jid are left out of the
                            // counts.
                            if (ValueChecks.hasText(jid)) {
                                // Counts are keyed by String.hashCode of the stored JID, so
                                // callers must look them up with the hashCode of the exact same
                                // JID string. Two JIDs with equal hash codes share one key, and
                                // the later row overwrites the earlier one.
                                indexes.put(jid.hashCode(), count);
                            }
                        } while (cursor.moveToNext());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (db != null) {
                    db.close();
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        return indexes;
    }
}
