/*
 * Defines and manages an SQLite schema of thirteen tables for contacts, emails, phones, call
 * history, one-to-one and group messages, group members and details, vCards, attachments and
 * notifications. Each operation opens the writable database through openWritableDatabase, runs its
 * statements while holding the shared DatabaseLock monitor, then closes the handle, so the next
 * call opens it again. Creation, upgrade and rebuild all run the same CREATE TABLE IF NOT EXISTS
 * statements, so they add missing tables but never change existing ones. If opening fails, the
 * operations do nothing, and executeStatement reports this by returning false.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Arrays;
import java.util.List;

public final class ContactDatabaseHelper extends SQLiteOpenHelper {
    
    private static final String CREATE_CONTACTS = "CREATE TABLE IF NOT EXISTS contacts (id INTEGER PRIMARY KEY AUTOINCREMENT, display_name VARCHAR, first_name VARCHAR, last_name VARCHAR, is_favorite TINYINT);";
    /**
     * No table declares foreign keys, so link columns such as contact_id, roster_vcard_id and
     * phone_id are plain integers that SQLite does not check against the rows they name.
     */
    private static final String CREATE_EMAIL = "CREATE TABLE IF NOT EXISTS email (id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, email VARCHAR);";
    private static final String CREATE_PHONE = "CREATE TABLE IF NOT EXISTS phone (id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, number VARCHAR, normalized_number VARCHAR, type INTEGER, country_2_letter VARCHAR);";
    /**
     * ON CONFLICT IGNORE on the (message_id, destination_jid) pair makes a second insert with the
     * same pair a silent no-op rather than an error, so the first stored row is kept unchanged.
     */
    private static final String CREATE_MESSAGES = "CREATE TABLE IF NOT EXISTS messages (id INTEGER PRIMARY KEY AUTOINCREMENT, text VARCHAR, date INTEGER, message_id VARCHAR, delivery_receipt INTEGER, receipt_read INTEGER, destination_jid VARCHAR ,destination_jid_resource VARCHAR, type INTEGER, server_ack INTEGER, UNIQUE (message_id, destination_jid) ON CONFLICT IGNORE);";
    /**
     * Same ignore rule as messages, but the pair is keyed on member_jid, so one message_id can be
     * stored once for each member.
     */
    private static final String CREATE_GROUP_MESSAGES = "CREATE TABLE IF NOT EXISTS group_messages (id INTEGER PRIMARY KEY AUTOINCREMENT, text VARCHAR, date INTEGER, message_id VARCHAR, receipt_read INTEGER, room VARCHAR ,nickname VARCHAR, member_jid VARCHAR, type INTEGER, server_ack INTEGER, UNIQUE (message_id, member_jid) ON CONFLICT IGNORE);";
    /**
     * room is the primary key with no conflict clause, so a second insert for an existing room
     * fails under SQLite's default abort instead of being ignored.
     */
    private static final String CREATE_GROUP_DETAILS = "CREATE TABLE IF NOT EXISTS group_details (room VARCHAR PRIMARY KEY, room_description VARCHAR, create_date INTEGER);";
    /**
     * A repeated jid is ignored on insert, so each jid has at most one vCard row.
     */
    private static final String CREATE_ROSTER_VCARD = "CREATE TABLE IF NOT EXISTS roster_vcard (id INTEGER PRIMARY KEY AUTOINCREMENT, jid VARCHAR UNIQUE ON CONFLICT IGNORE, jid_resource VARCHAR, display_name VARCHAR, email VARCHAR);";
    private static final String CREATE_ROSTER_VCARD_NUMBER = "CREATE TABLE IF NOT EXISTS roster_vcard_number (id INTEGER PRIMARY KEY AUTOINCREMENT, roster_vcard_id INTEGER, number VARCHAR);";
    /**
     * There is no id column, so a row can only be addressed by its (room, member_jid) pair, and a
     * repeated pair is ignored.
     */
    private static final String CREATE_GROUP_MEMBER = "CREATE TABLE IF NOT EXISTS group_member (room VARCHAR, nickname VARCHAR, member_jid VARCHAR, is_joined INTEGER, display_name VARCHAR, UNIQUE (room, member_jid) ON CONFLICT IGNORE);";
    private static final String CREATE_HISTORY = "CREATE TABLE IF NOT EXISTS history (id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, number VARCHAR, normalized_number VARCHAR, duration LONG, state INTEGER, log_seen TINYINT, date LONG);";
    /**
     * jid must be non-null, and it is unique only per contact, so the same jid may appear under
     * two different contacts.
     */
    private static final String CREATE_JID = "CREATE TABLE IF NOT EXISTS jid (id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, phone_id INTEGER, jid VARCHAR NOT NULL, jid_resource VARCHAR, UNIQUE (contact_id, jid) ON CONFLICT IGNORE);";
    private static final String CREATE_ATTACHMENT = "CREATE TABLE IF NOT EXISTS attachment (id INTEGER PRIMARY KEY AUTOINCREMENT, message_id VARCHAR, thread_id VARCHAR, data VARCHAR, type VARCHAR);";
    private static final String CREATE_NOTIFICATION = "CREATE TABLE IF NOT EXISTS notification (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, sender_number VARCHAR, sender_name VARCHAR, sender_jid VARCHAR, sender_sip VARCHAR, message VARCHAR, room_jid VARCHAR, room_name VARCHAR, type VARCHAR);";
    /**
     * One monitor object held by the holder class for the whole process, so every block in this
     * class that synchronizes on it runs one at a time.
     */
    private static final DatabaseLock DATABASE_LOCK = DatabaseLock.InstanceHolder.INSTANCE;
    
    public ContactDatabaseHelper( final Context context, final String databaseName ) {
        // Schema version 20. SQLiteOpenHelper calls onUpgrade when a stored database has a lower
        // version, and onCreate only for a new database.
        super( context, databaseName, null, 20 );
    }
    
    @Override
    public final void onCreate( final SQLiteDatabase database ) {
        
        // Java monitors are reentrant, so this block can run while executeStatement or another
        // locked method already holds the lock and is opening the database.
        synchronized ( DATABASE_LOCK ) {
            Logger.logInfo( this, "Creating Database" );
            database.execSQL( CREATE_CONTACTS );
            database.execSQL( CREATE_EMAIL );
            database.execSQL( CREATE_PHONE );
            database.execSQL( CREATE_MESSAGES );
            database.execSQL( CREATE_HISTORY );
            database.execSQL( CREATE_JID );
            database.execSQL( CREATE_GROUP_DETAILS );
            database.execSQL( CREATE_ROSTER_VCARD );
            database.execSQL( CREATE_ROSTER_VCARD_NUMBER );
            database.execSQL( CREATE_GROUP_MESSAGES );
            database.execSQL( CREATE_GROUP_MEMBER );
            database.execSQL( CREATE_ATTACHMENT );
            database.execSQL( CREATE_NOTIFICATION );
        }
    }
    
    @Override
    public final void onUpgrade( final SQLiteDatabase database,
            final int oldVersion, final int newVersion ) {
        Logger.logInfo( this, "DATABASE: oldVersion: %d, newVersion: %d", Integer.valueOf( oldVersion ), Integer.valueOf( newVersion ) );
        // Upgrading only re-runs the IF NOT EXISTS creates. Tables added since the old version
        // appear, but existing tables keep their old columns.
        onCreate( database );
    }
    
    @SuppressWarnings( "unused" )
    private void dropAllTables( SQLiteDatabase db ) {
        Logger.logInfo( this, "deleting database %s", "messenger_db" );
        db.execSQL( "DROP TABLE IF EXISTS contacts" );
        db.execSQL( "DROP TABLE IF EXISTS email" );
        db.execSQL( "DROP TABLE IF EXISTS history" );
        db.execSQL( "DROP TABLE IF EXISTS messages" );
        db.execSQL( "DROP TABLE IF EXISTS phone" );
        db.execSQL( "DROP TABLE IF EXISTS jid" );
        db.execSQL( "DROP TABLE IF EXISTS group_details" );
        db.execSQL( "DROP TABLE IF EXISTS roster_vcard" );
        db.execSQL( "DROP TABLE IF EXISTS roster_vcard_number" );
        db.execSQL( "DROP TABLE IF EXISTS group_messages" );
        db.execSQL( "DROP TABLE IF EXISTS group_member" );
        db.execSQL( "DROP TABLE IF EXISTS attachment" );
        db.execSQL( "DROP TABLE IF EXISTS notification" );
    }
    
    /**
     * Returns true only if execSQL returned normally. Any Exception from the statement, or a
     * database that could not be opened, gives false, and the error is not passed on.
     */
    public final boolean executeStatement( final String statement ) {
        
        synchronized ( DATABASE_LOCK ) {
            final SQLiteDatabase db = openWritableDatabase();
            boolean success = false;
            if ( db != null ) {
                try {
                    db.execSQL( statement );
                    success = true;
                }
                
                catch ( final Exception e ) {
                    success = false;
                }
                
                // The handle is closed after every attempt, whether it succeeded or failed.
                db.close();
            }
            return success;
        }
    }
    
    /**
     * Restores tables removed by dropTable without touching tables that still exist. If opening
     * fails, recreateTables receives null and does nothing.
     */
    public final void rebuildDatabase() {
        final SQLiteDatabase database = openWritableDatabase();
        // Create tables again 
        recreateTables( database );
    }
    
    private void recreateTables( final SQLiteDatabase database ) {
        Logger.logInfo( this, "Rebuilding Database!" );
        synchronized ( DATABASE_LOCK ) {
            if ( database != null ) {
                database.execSQL( CREATE_CONTACTS );
                database.execSQL( CREATE_EMAIL );
                database.execSQL( CREATE_PHONE );
                database.execSQL( CREATE_MESSAGES );
                database.execSQL( CREATE_HISTORY );
                database.execSQL( CREATE_JID );
                database.execSQL( CREATE_GROUP_DETAILS );
                database.execSQL( CREATE_ROSTER_VCARD );
                database.execSQL( CREATE_ROSTER_VCARD_NUMBER );
                database.execSQL( CREATE_GROUP_MESSAGES );
                database.execSQL( CREATE_GROUP_MEMBER );
                database.execSQL( CREATE_ATTACHMENT );
                database.execSQL( CREATE_NOTIFICATION );
                // Closing here makes recreateTables the owner of the handle passed in by
                // rebuildDatabase.
                database.close();
            }
        }
    }
    
    /**
     * The dropped table stays absent until rebuildDatabase or a version upgrade recreates it.
     */
    public final void dropTable( final String tableName ) {
        dropTables( Arrays.asList( tableName ) );
    }
    
    private void dropTables( final List<String> tableNames ) {
        
        synchronized ( DATABASE_LOCK ) {
            final SQLiteDatabase db = openWritableDatabase();
            
            if ( db != null ) {
                for ( final String tableName : tableNames ) {
                    Logger.logInfo( this, "DROP TABLE: %s", tableName );
                    // IF EXISTS turns a drop of a table that is already gone into a no-op rather
                    // than an error.
                    db.execSQL( "DROP TABLE IF EXISTS " + tableName );
                }
                
                db.close();
            }
        }
    }
    
    @SuppressWarnings( "unused" )
    private void clearTable( final String tableName ) {
        final List<String> list = Arrays.asList( tableName );
        clearTables( list );
    }
    
    private void clearTables( final List<String> tableNames ) {
        
        synchronized ( DATABASE_LOCK ) {
            final SQLiteDatabase db = openWritableDatabase();
            
            if ( db != null ) {
                for ( final String tableName : tableNames ) {
                    Logger.logInfo( this, "CLEARING TABLE: %s", tableName );
                    // A null where clause deletes every row but keeps the table. The AUTOINCREMENT
                    // counter is not reset, so if rows up to id 7 are deleted, the next insert
                    // still gets id 8.
                    db.delete( tableName, null, null );
                }
                db.close();
            }
        }
    }
    
    /**
     * Empties all thirteen tables while holding the lock once, so no other locked method can run
     * between the deletes.
     */
    public final void clearAllTables() {
        
        synchronized ( DATABASE_LOCK ) {
            final SQLiteDatabase db = openWritableDatabase();
            
            Logger.logInfo( this, "deleting database" );
            if ( db != null ) {
                db.delete( "contacts", null, null );
                db.delete( "email", null, null );
                db.delete( "history", null, null );
                db.delete( "messages", null, null );
                db.delete( "phone", null, null );
                db.delete( "jid", null, null );
                db.delete( "group_details", null, null );
                db.delete( "roster_vcard", null, null );
                db.delete( "roster_vcard_number", null, null );
                db.delete( "group_messages", null, null );
                db.delete( "group_member", null, null );
                db.delete( "attachment", null, null );
                db.delete( "notification", null, null );
                db.close();
            }
        }
    }
    
    /**
     * Only SQLiteException is turned into null. Any other exception from getWritableDatabase
     * reaches the caller.
     */
    private SQLiteDatabase openWritableDatabase() {
        SQLiteDatabase database = null;
        try {
            database = getWritableDatabase();
        }
        
        catch ( final SQLiteException ex ) {
            database = null;
        }
        return database;
    }
}
