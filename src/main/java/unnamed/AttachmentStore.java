/*
 * Reads and writes rows of the attachment table in a local SQLite database, mapping each
 * ChatAttachment's fileId, remoteId, JSON data and mimeType to the message_id, thread_id, data and
 * type columns. Every database access synchronizes on one shared DatabaseLock instance, opens a
 * fresh writable database through ContactDatabaseHelper and closes it before returning, so no
 * connection outlives a call. Writes first build a ContentValues list and then run all statements
 * inside one transaction. The single-item methods wrap their argument in a one-element list and
 * delegate to the list variants. Failures are printed or logged and reported through return
 * values: false for inserts, -1 for updates and deletes.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class AttachmentStore
{
    /**
     * A single static monitor, so database work from any thread in these methods runs one call at
     * a time.
     */
    private static final DatabaseLock LOCK = DatabaseLock.InstanceHolder.INSTANCE;
    
    // SELECT
    // -----------------------------------------------------------------------------------

    public static HashMap<String, ChatAttachment> getAttachments(Context context)
    {
        // Keyed by fileId, so rows sharing a message_id value leave only the last one read. The
        // map comes back empty if the database can't be opened or the query fails.
        HashMap<String, ChatAttachment> attachments = new HashMap<>();

        synchronized (LOCK)
        {
            // A new helper and connection per call; a writable database is requested even though
            // this method only reads.
            SQLiteDatabase database = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();

            Cursor cursor = null;

            if (database != null)
            {
                try
                {
                    // All columns, with no filter or order. The fixed indices 1 to 4 below are
                    // read as fileId, remoteId, JSON and mimeType, so they depend on the table's
                    // column order; column 0 is not read.
                    cursor = database.query("attachment", null, null, null, null, null, null);
                    
                    // Since we want to iterate over the list, we need to move to first
                    
                    if (cursor != null && cursor.moveToFirst())
                    {
                        do
                        {
                            ChatAttachment attachment = new ChatAttachment();
    
                            attachment.fileId = cursor.getString(1);
                            attachment.remoteId = cursor.getString(2);
                            
                            // The data column holds the text getJson produced when the row was
                            // inserted or updated.
                            attachment.setJson(cursor.getString(3));
                            
                            attachment.mimeType = cursor.getString(4);
    
                            attachments.put(attachment.fileId, attachment);
                        }
                        while (cursor.moveToNext());
                    }
                }
                catch (Exception ex)
                {
                    // An exception ends the loop, but attachments already put in the map are still
                    // returned.
                    ex.printStackTrace();
                }
                finally
                {
                    // Both the database and the cursor are released here, before the lock is let
                    // go.
                    if (database != null)
                    {
                        database.close();
                    }
                    
                    if (cursor != null)
                    {
                        cursor.close();
                    }
                }
            }
    
            return attachments;
        }
    }

    // INSERT
    // -----------------------------------------------------------------------------------

    public static boolean insertAttachment(Context context, ChatAttachment attachment)
    {
        // A null attachment yields false without touching the database; otherwise a one-element
        // list goes through the batch path.
        return attachment != null && insertAttachments(context, Arrays.asList(attachment));
    }
    
    private static boolean insertAttachments(Context context, List<ChatAttachment> attachments)
    {
        // An empty list is logged and rejected before any database work or locking.
        if (ValueChecks.isEmptyList(attachments))
        {
            Logger.logError(AttachmentStore.class, "Attempted to insert empty Attachment list!");
            
            return false;
        }
        
        List<ContentValues> valuesList = new ArrayList<>();
        
        ContentValues values;
        
        for (ChatAttachment attachment : attachments)
        {
            values = new ContentValues();
            
            // Column names differ from field names: fileId is stored under message_id and remoteId
            // under thread_id. Updates and deletes find rows by message_id, so fileId is the key
            // they match.
            values.put("message_id", attachment.fileId);
            values.put("thread_id", attachment.remoteId);
            
            values.put("data", attachment.getJson());

            values.put("type", attachment.mimeType);
            
            valuesList.add(values);
        }
        
        if (ValueChecks.isEmptyList(valuesList))
        {
            Logger.logError(AttachmentStore.class, "ContentValues List is empty!");
            
            return false;
        }
        
        synchronized (LOCK)
        {
            SQLiteDatabase database = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();

            boolean success = false;

            if (database != null)
            {
                try
                {
                    // One transaction for the whole batch, so an exception partway through rolls
                    // back every row inserted so far.
                    database.beginTransaction();

                    boolean allInserted = true;

                    long result;

                    for (ContentValues value : valuesList)
                    {
                        result = database.insert("attachment", null, value);

                        // insert returns -1 for a failed row. The flag turns false on the first
                        // failure and stays false while the loop keeps going; e.g. results 5, -1,
                        // 6 give false.
                        allInserted = result != -1 && allInserted;
                    }

                    // The transaction is marked successful even when some inserts returned -1, so
                    // the rows that did insert are kept while the method returns false.
                    database.setTransactionSuccessful();

                    success = allInserted;
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                finally
                {
                    // End the transaction.

                    if (database != null)
                    {
                        // endTransaction commits if setTransactionSuccessful ran and rolls back if
                        // an exception skipped it; it has to run before close.
                        database.endTransaction();
                        database.close();
                    }

                    valuesList.clear();
                }
            }

            // False when the database was null, an exception occurred, or any row failed to
            // insert.
            return success;
        }
    }

    // UPDATE
    // -----------------------------------------------------------------------------------

    public static int updateAttachment(Context context, String messageId, ChatAttachment attachment)
    {
        // A null attachment returns -1; otherwise this path requires a non-empty messageId.
        return attachment != null ? updateAttachmentRows(context, messageId, Arrays.asList(attachment), true) : -1;
    }
    
    private static int updateAttachments(Context context, String messageId, List<ChatAttachment> attachments)
    {
        return updateAttachmentRows(context, messageId, attachments, true);
    }
    
    /**
     * These own-attachment variants pass no messageId and match each row by the attachment's own
     * fileId instead.
     */
    private static int updateOwnAttachment(Context context, ChatAttachment attachment)
    {
        return attachment != null ? updateAttachmentRows(context, null, Arrays.asList(attachment), false) : -1;
    }

    private static int updateOwnAttachments(Context context, List<ChatAttachment> attachments)
    {
        return updateAttachmentRows(context, null, attachments, false);
    }

    /**
     * Builds one ContentValues per attachment and runs one update per entry in a single
     * transaction, returning the summed count of changed rows. It returns -1 on rejected input, an
     * unopened database or an exception. With logMessageError true, every update is matched
     * against the caller's messageId; with false, each entry is matched by its own message_id
     * value, which is the attachment's fileId.
     */
    private static int updateAttachmentRows(Context context, String messageId, List<ChatAttachment> attachments, boolean logMessageError)
    {
        if (ValueChecks.isEmptyList(attachments))
        {
            Logger.logError(AttachmentStore.class, "Attempted to update empty Attachment list!");
            
            return -1;
        }
        
        // messageId is required only when logMessageError is true; the own-attachment path passes
        // null on purpose.
        if (ValueChecks.isEmptyText(messageId) && logMessageError)
        {
            Logger.logError(AttachmentStore.class, "Attempted to update Attachment list without messageId although required!");
        
            return -1;
        }
        
        List<ContentValues> valuesList = new ArrayList<>();
    
        ContentValues values;
        
        for (ChatAttachment attachment : attachments)
        {
            values = new ContentValues();
    
            values.put("message_id", attachment.fileId);
            values.put("thread_id", attachment.remoteId);

            values.put("data", attachment.getJson());
            
            values.put("type", attachment.mimeType);
            
            valuesList.add(values);
        }
    
        if (ValueChecks.isEmptyList(valuesList))
        {
            Logger.logError(AttachmentStore.class, "ContentValues List is empty!");
            
            return -1;
        }
    
        synchronized (LOCK)
        {
            SQLiteDatabase database = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();
    
            int updatedRows = -1;
    
            if (database != null)
            {
                try
                {
                    database.beginTransaction();
                    
                    int rowCount = 0;
    
                    for (ContentValues value : valuesList)
                    {
                        // Example: with logMessageError false and fileIds a and b, the loop runs
                        // WHERE message_id = 'a' and then = 'b', adding each call's count to
                        // rowCount. With true, both are matched against messageId.
                        rowCount += database.update("attachment", value, "message_id = ?", new String[]
                        {
                            !logMessageError ? value.getAsString("message_id") : messageId
                        });
                    }
    
                    database.setTransactionSuccessful();

                    // Assigned only after the commit mark, so an exception leaves -1 rather than a
                    // partial count.
                    updatedRows = rowCount;
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                 finally
                 {
                     // End the transaction.

                     if (database != null)
                     {
                         database.endTransaction();
                         database.close();
                     }

                     valuesList.clear();
                 }
            }
        
            return updatedRows;
        }
    }
    
    // DELETE
    // -----------------------------------------------------------------------------------

    private static int deleteAttachment(Context context, ChatAttachment attachment)
    {
        return attachment != null ? deleteAttachments(context, Arrays.asList(attachment)) : -1;
    }
    
    /**
     * Deletes rows whose message_id equals each attachment's fileId, all in one transaction, and
     * returns the total rows removed. An attachment matching no row adds 0. The result is -1 for
     * an empty list, an unopened database or an exception.
     */
    private static int deleteAttachments(Context context, List<ChatAttachment> attachments)
    {
        if (ValueChecks.isEmptyList(attachments))
        {
            Logger.logError(AttachmentStore.class, "Attempted to update empty Attachment list!");
            
            return -1;
        }
        
        synchronized (LOCK)
        {
            SQLiteDatabase database = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();

            int deletedRows = -1;

            if (database != null)
            {
                try
                {
                    database.beginTransaction();

                    int rowCount = 0;
                    
                    for (ChatAttachment attachment : attachments)
                    {
                        // A single call removes every row sharing that message_id, so the total
                        // can exceed the list size.
                        rowCount += database.delete("attachment", "message_id = ?", new String[]{attachment.fileId});
                    }

                    database.setTransactionSuccessful();

                    deletedRows = rowCount;
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                finally
                {
                    // End the transaction.

                    if (database != null)
                    {
                        database.endTransaction();
                        database.close();
                    }
                }
            }
            
            return deletedRows;
        }
    }
}
