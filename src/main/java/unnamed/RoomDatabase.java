package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public final class RoomDatabase
{
	/**
	 * One lock guards every method here, so only one of them touches the database at a time; each
	 * opens and closes its own handle inside it.
	 */
	private static final DatabaseLock dbLock = DatabaseLock.InstanceHolder.INSTANCE;
	
	
	/**
	 * Checks whether the specified group exists
	 * @param context
	 * @param room the group name
	 * @return true if the specified group exists
	 */
	public static boolean existsGroup(final Context context, final String room)
	{
		boolean exists = false;
		synchronized(dbLock)
		{
			SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getReadableDatabase();
			Cursor cursor = null;
			try
			{
				if(db != null)
				{
					cursor = db.query("group_details", null, "room=?", new String[] {room}, null, null, "room ASC");
					// True when at least one row matches; an error is printed and reported as
					// false.
					if((cursor != null) && cursor.moveToFirst()) exists = true;
				}
			}
			catch(Exception exc)
			{
				exc.printStackTrace();
			}
			finally
			{
				if(db != null) db.close();
				if(cursor != null) cursor.close();
			}
			
			// The handle and cursor are already closed, so only the plain flag leaves the lock.
			return exists;
		}
	}
	
	
	/**
	 * Gets the description of a group
	 * @param context
	 * @param room the group name
	 * @return the description, or null for no description
	 */
	private static String getRoomDescription(final Context context, final String room)
	{
		synchronized(dbLock)
		{
			String desc = null;
			SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getReadableDatabase();
			Cursor cursor = null;
			try
			{
				if(db != null)
				{
					cursor = db.query("group_details", null, "room=?", new String[] {room}, null, null, "room ASC");
					// Column 1 is read as the description, so this depends on the table's column
					// order.
					if((cursor != null) && cursor.moveToFirst()) desc = cursor.getString(1);
				}
			}
			catch(Exception exc)
			{
				exc.printStackTrace();
			}
			finally
			{
				if(db != null) db.close();
				if(cursor != null) cursor.close();
			}
			return desc;
		}
	}
	
	
	/**
	 * Adds a new group to the database
	 * @param context
	 * @param room the group name
	 * @param roomDescription a description of the group (can not be null)
	 */
	public static void insertGroup(final Context context, final String room, final String roomDescription)
	{
		// If either value fails the text check, nothing is written and the caller is not told.
		if(ValueChecks.hasText(room) && ValueChecks.hasText(roomDescription))
		{
			final ContentValues cv = new ContentValues();
			cv.put("room", room);
			cv.put("room_description", roomDescription);
			// Milliseconds since the epoch; the list and get methods read it back from column 2.
			cv.put("create_date", Long.valueOf(System.currentTimeMillis()));
			synchronized(dbLock)
			{
				SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getReadableDatabase();
				try
				{
					if(db != null) db.insert("group_details", null, cv);
				}
				catch(Exception exc)
				{
					exc.printStackTrace();
				}
				finally
				{
					if(db != null) db.close();
				}
			}
		}
	}
	
	
	/**
	 * Deletes a group from the database
	 * @param context
	 * @param room the group name to delete
	 */
	public static void deleteGroup(final Context context, final String room)
	{
		if(ValueChecks.hasText(room))
		{
			synchronized(dbLock)
			{
				SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();
				try
				{
					// Removes every row with this name, so duplicate entries all go at once.
					if(db != null) db.delete("group_details", "room=?", new String[] {room});
				}
				catch(Exception exc)
				{
					exc.printStackTrace();
				}
				finally
				{
					if(db != null) db.close();
				}
			}
		}
	}
	
	
	/**
	 * Lists all groups in the database
	 * @param context
	 * @return a list of all groups
	 */
	public static ArrayList<TimedEntry> listGroups(final Context context)
	{
		final ArrayList<TimedEntry> list = new ArrayList<TimedEntry>();
		synchronized(dbLock)
		{
			SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getReadableDatabase();
			Cursor cursor = null;
			try
			{
				if(db != null)
				{
					// Rows come back sorted by name, so the list is sorted by name too.
					cursor = db.query("group_details", null, null, null, null, null, "room ASC");
					if((cursor != null) && cursor.moveToFirst())
					{
						do
						{
							final TimedEntry entry = new TimedEntry();
							// The column order is fixed here: 0 is the name, 1 the description, 2
							// the creation time.
							entry.roomJid = cursor.getString(0);
							entry.description = cursor.getString(1);
							entry.timestamp = cursor.getLong(2);
							list.add(entry);
						}
						while(cursor.moveToNext());
					}
				}
			}
			catch(Exception exc)
			{
				exc.printStackTrace();
			}
			finally
			{
				if(db != null) db.close();
				if(cursor != null) cursor.close();
			}
		}
		// Never null: an error or an empty table gives an empty list, or only the rows read so
		// far.
		return list;
	}
	
	
	/**
	 * Maps all groups in the database
	 * @param context
	 * @return a map with all groups : <room, entry>
	 */
	public static HashMap<String, TimedEntry> mapGroups(final Context context)
	{
		final HashMap<String, TimedEntry> map = new HashMap<String, TimedEntry>();
		synchronized(dbLock)
		{
			SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getReadableDatabase();
			Cursor cursor = null;
			try
			{
				if(db != null)
				{
					cursor = db.query("group_details", null, null, null, null, null, "room ASC");
					if((cursor != null) && cursor.moveToFirst())
					{
						do
						{
							final TimedEntry entry = new TimedEntry();
							entry.roomJid = cursor.getString(0);
							entry.description = cursor.getString(1);
							entry.timestamp = cursor.getLong(2);
							// If two rows share a name, the later row replaces the earlier one in
							// the map.
							map.put(entry.roomJid, entry);
						}
						while(cursor.moveToNext());
					}
				}
			}
			catch(Exception exc)
			{
				exc.printStackTrace();
			}
			finally
			{
				if(db != null) db.close();
				if(cursor != null) cursor.close();
			}
		}
		return map;
	}
	
	
	/**
	 * Gets a group from the database
	 * @param context
	 * @param room the group name
	 * @return the entry for the group (including the group description)
	 */
	public static TimedEntry getGroup(final Context context, final String room)
	{
		synchronized(dbLock)
		{
			TimedEntry entry = null;
			SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getReadableDatabase();
			Cursor cursor = null;
			try
			{
				if(db != null)
				{
					// Only the first matching row is used; the result is null when nothing matches
					// or the read fails.
					cursor = db.query("group_details", null, "room=?", new String[] {room}, null, null, "room ASC");
					if((cursor != null) && cursor.moveToFirst())
					{
						entry = new TimedEntry();
						entry.roomJid = cursor.getString(0);
						entry.description = cursor.getString(1);
						entry.timestamp = cursor.getLong(2);
					}
				}
			}
			catch(Exception exc)
			{
				exc.printStackTrace();
			}
			finally
			{
				if(db != null) db.close();
				if(cursor != null) cursor.close();
			}
			return entry;
		}
	}

	
	/**
	 * Updates the description for a group
	 * @param context
	 * @param room the group name
	 * @param roomDescription a description of the group (can not be null)
	 */
	public static void updateDescription(final Context context, final String room, final String roomDescription)
	{
		if(ValueChecks.hasText(room) && ValueChecks.hasText(roomDescription))
		{
			final ContentValues cv = new ContentValues();
			cv.put("room_description", roomDescription);
			synchronized(dbLock)
			{
				SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();
				try
				{
					// If no row has this name, nothing changes and no row is created.
					if(db != null) db.update("group_details", cv, "room=?", new String[] {room});
				}
				catch(Exception exc)
				{
					exc.printStackTrace();
				}
				finally
				{
					if(db != null) db.close();
				}
			}
		}
	}

	/**
	 * Records a room, or updates its description when it is already recorded. Unlike insertGroup
	 * it keeps a room whose description is still empty (a room joined before its subject is known).
	 */
	public static void saveRoom(final Context context, final String room, final String roomDescription)
	{
		if(ValueChecks.hasText(room))
		{
			if(existsGroup(context, room))
			{
				updateDescription(context, room, roomDescription);
				return;
			}
			final ContentValues cv = new ContentValues();
			cv.put("room", room);
			cv.put("room_description", roomDescription == null ? "" : roomDescription);
			cv.put("create_date", Long.valueOf(System.currentTimeMillis()));
			synchronized(dbLock)
			{
				SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();
				try
				{
					if(db != null) db.insert("group_details", null, cv);
				}
				catch(Exception exc)
				{
					exc.printStackTrace();
				}
				finally
				{
					if(db != null) db.close();
				}
			}
		}
	}
}
