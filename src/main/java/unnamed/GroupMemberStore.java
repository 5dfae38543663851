/*
 * Keeps the members of group chat rooms in the "group_member" table of the local SQLite database
 * and reads them back as RoomOccupant objects, with the room column holding occupantId and
 * display_name holding statusText. Every method synchronizes on one shared DatabaseLock, opens a
 * new ContactDatabaseHelper handle for its call and closes it in a finally block, so no handle
 * lives between calls. Multi-row writes run inside a single transaction, and reads left-join the
 * jid, contacts and roster_vcard tables to choose a display name. Removing members deletes their
 * rows first, then hands only the members whose rows were actually deleted to
 * GroupMessageStore.insertLeaveEvents. Exceptions are printed and not rethrown.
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

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public final class GroupMemberStore {

    /**
     * Shared monitor for every method here, so one call's open, write and close sequence on
     * "forfone_db" never interleaves with another call's on a different thread.
     */
    private static final DatabaseLock dbLock = DatabaseLock.InstanceHolder.INSTANCE;


    /**
     * Deletes every row of group_member with no WHERE clause, emptying all rooms at once; other
     * tables are left untouched and no leave events are written.
     */
    private static void clearAll(Context context) {

        synchronized (dbLock) {
            SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();
            try {
                if (db != null) {
                    db.delete("group_member", null, null);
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
     * Wraps the single occupant in a one-element list and returns whatever insertMembers returns,
     * so its true or false carries the same meaning.
     */
    public static boolean addMember(Context context, RoomOccupant occupant) {
        return insertMembers(context, Arrays.asList(occupant));
    }


    /**
     * Writes one new row per occupant inside one transaction; it never updates existing rows, so
     * updateMember is the path for changing a member already stored.
     */
    private static boolean insertMembers(Context context, List<RoomOccupant> members) {

        if (ValueChecks.hasListItems(members)) {
            synchronized (dbLock) {
                SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();
                try {
                    if (db != null) {
                        db.beginTransaction();

                        for (RoomOccupant occupant : members) {
                            ContentValues values = new ContentValues();
                            // The occupant's occupantId is stored as the room key and later read
                            // back into occupantId by the query methods.
                            values.put("room", occupant.occupantId);
                            values.put("nickname", occupant.nickname);
                            values.put("member_jid", occupant.fullJid);
                            // Stored as 1 or 0 because the readers treat a member as online only
                            // when c.getInt(3) equals 1.
                            values.put("is_joined", occupant.isOnline ? 1 : 0);
                            values.put("display_name", occupant.statusText);

                            // Each insert has its own catch so one failing row does not skip the
                            // rest of the loop; the remaining rows still commit with the
                            // transaction.
                            try {
                                db.insert("group_member", null, values);
                            } catch (Exception e) {
                                // Ignore
                            }
                        }
                        // Marked successful only after the whole loop; if anything outside the
                        // per-row catch throws first, endTransaction in finally rolls back every
                        // row of this batch.
                        db.setTransactionSuccessful();
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                } finally {
                    if (db != null) {
                        // endTransaction must come before close; it is safe here because
                        // beginTransaction is the first statement run once db is non-null.
                        db.endTransaction();
                        db.close();
                    }
                }
            }
            // True means the list passed the hasListItems check, not that any row was written; a
            // batch where every insert failed still returns true.
            return true;
        }
        return false;
    }


    /**
     * Needs occupantId and fullJid because together they select the row, as room and member_jid.
     * All five columns are rewritten, the two key columns with the values they already match.
     * Returns true only when at least one row matched; if none matched, no row is created.
     */
    public static boolean updateMember(Context context, RoomOccupant member) {
        if (member != null && ValueChecks.hasText(member.occupantId) && ValueChecks.hasText(member.fullJid)) {

            synchronized (dbLock) {
                SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();

                try {
                    if (db != null) {
                        ContentValues values = new ContentValues();
                        values.put("display_name", member.statusText);
                        // Here isOnline goes in as a Boolean rather than the explicit 1 or 0 used
                        // by insertMembers.
                        values.put("is_joined", member.isOnline);
                        values.put("member_jid", member.fullJid);
                        values.put("nickname", member.nickname);
                        values.put("room", member.occupantId);

                        int rows = db.update("group_member", values, "room=? AND member_jid=?", new String[]{member.occupantId, member.fullJid});
                        if (rows > 0) {
                            // Returning inside the try still runs the finally block, so the handle
                            // is closed on this path too.
                            return true;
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

        return false;
    }


    /**
     * For each vCard, derives a display name through VCardDisplayName and writes it to every
     * group_member row whose member_jid equals the card's JID, in every room that member belongs
     * to. All cards share one transaction.
     */
    public static void updateDisplayNames(Context context, ArrayList<VCard> cards) {

        synchronized (dbLock) {
            SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();
            try {

                if (db != null) {

                    db.beginTransaction();
                    // If cards is null, this loop throws, the catch prints it, the transaction is
                    // never marked successful, and endTransaction rolls back nothing since no
                    // update ran.
                    for (VCard card : cards) {
                        ContentValues values = new ContentValues();
                        String displayName = VCardDisplayName.getInstance().getDisplayName(context, card);
                        // A card that yields no name text is skipped, so the member's stored
                        // display_name is kept rather than blanked.
                        if (ValueChecks.hasText(displayName)) {
                            values.put("display_name", displayName);
                            db.update("group_member", values, "member_jid=?", new String[]{VCardDisplayName.getJid(card)});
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
     * Sets is_joined to 0 for each listed member but keeps the rows, so the member stays listed
     * for the room and reads back as not online.
     */
    private static void markNotJoined(Context context, ArrayList<RoomOccupant> members) {
        if (ValueChecks.hasListItems(members)) {

            synchronized (dbLock) {
                SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();
                try {
                    if (db != null) {

                        // One ContentValues is built once and reused for every update because each
                        // row receives the same single value.
                        ContentValues values = new ContentValues();
                        values.put("is_joined", 0);

                        db.beginTransaction();
                        for (RoomOccupant member : members) {
                            // Members lacking nickname or fullJid text are skipped; the WHERE
                            // clause itself keys on occupantId and fullJid.
                            if (ValueChecks.hasText(member.nickname) && ValueChecks.hasText(member.fullJid)) {
                                db.update("group_member", values, "room=? AND member_jid=?", new String[]{member.occupantId, member.fullJid});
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
    }


    /**
     * Returns a map keyed by member_jid holding every member of the room; it is empty, never null,
     * when occupantId has no text, no rows match, or the query fails.
     */
    public static HashMap<String, RoomOccupant> getMembersByRoom(Context context, String occupantId) {

        HashMap<String, RoomOccupant> members = new HashMap<>();
        if (ValueChecks.hasText(occupantId)) {

            synchronized (dbLock) {
                SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getReadableDatabase();
                Cursor c = null;
                try {
                    if (db != null) {
                        // The joins can yield several rows per member, for example one JID linked
                        // to two contacts; GROUP BY on room and member_jid collapses these to one
                        // row per member before the loop.
                        c = db.rawQuery(
                                "SELECT group_member.room, group_member.nickname, " +
                                        "group_member.member_jid, " +
                                        "group_member.is_joined, group_member.display_name, " +
                                        "contacts.display_name, roster_vcard.display_name " +
                                        "FROM group_member " +
                                        "LEFT OUTER JOIN jid ON group_member.member_jid=jid.jid " +
                                        "LEFT OUTER JOIN contacts ON contacts.id=jid.contact_id " +
                                        "LEFT OUTER JOIN roster_vcard ON roster_vcard.jid=group_member.member_jid " +
                                        "WHERE group_member.room=? " +
                                        "GROUP BY group_member.room, group_member.member_jid", new String[]{occupantId});
                        if (c != null && c.moveToFirst()) {
                            do {
                                RoomOccupant occupant = new RoomOccupant();
                                occupant.occupantId = c.getString(0);
                                occupant.nickname = c.getString(1);
                                occupant.fullJid = c.getString(2);
                                occupant.isOnline = (c.getInt(3) == 1);

                                // Member's own name first, then the contact's, then the roster vCard's
                                if (ValueChecks.hasText(c.getString(4))) {
                                    // Example: with group_member.display_name empty and the linked
                                    // contact named "Ann", the second branch sets statusText to
                                    // "Ann"; with all three empty, statusText keeps whatever a new
                                    // RoomOccupant holds.
                                    occupant.statusText = c.getString(4);
                                } else if (ValueChecks.hasText(c.getString(5))) {
                                    occupant.statusText = c.getString(5);
                                } else if (ValueChecks.hasText(c.getString(6))) {
                                    occupant.statusText = c.getString(6);
                                }

                                // The table has no presence column, so every member read back is
                                // marked unavailable and live presence must be applied by the
                                // caller.
                                occupant.presenceType = Presence.Type.unavailable;

                                // Keyed by fullJid; within one room the GROUP BY leaves each JID
                                // once, so no entry is overwritten.
                                members.put(occupant.fullJid, occupant);
                            } while (c.moveToNext());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Both the handle and the cursor are closed whether the query succeeded or
                    // threw.
                    if (db != null) {
                        db.close();
                    }
                    if (c != null) {
                        c.close();
                    }
                }
            }
        }
        return members;
    }

    /**
     * Looks up one member by room and JID, returning null when either argument has no text, no row
     * matches, or the query fails.
     */
    public static RoomOccupant getMember(Context context, String occupantId, String fullJid) {

        RoomOccupant member = null;
        if (ValueChecks.hasText(occupantId) && ValueChecks.hasText(fullJid)) {
            synchronized (dbLock) {
                SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getReadableDatabase();
                Cursor c = null;
                try {
                    if (db != null) {
                        c = db.rawQuery(
                                "SELECT group_member.room, group_member.nickname, " +
                                        "group_member.member_jid, " +
                                        "group_member.is_joined, group_member.display_name, " +
                                        "contacts.display_name, roster_vcard.display_name " +
                                        "FROM group_member " +
                                        "LEFT OUTER JOIN jid ON group_member.member_jid=jid.jid " +
                                        "LEFT OUTER JOIN contacts ON contacts.id=jid.contact_id " +
                                        "LEFT OUTER JOIN roster_vcard ON roster_vcard.jid=group_member.member_jid " +
                                        "WHERE group_member.room=? AND group_member.member_jid=?", new String[]{occupantId, fullJid});
                        // This query has no GROUP BY, so if the joins return several rows for the
                        // member, only the first row is used.
                        if (c != null && c.moveToFirst()) {
                            member = new RoomOccupant();
                            member.occupantId = c.getString(0);
                            member.nickname = c.getString(1);
                            member.fullJid = c.getString(2);
                            member.isOnline = (c.getInt(3) == 1);

                            // Member's own name first, then the contact's, then the roster vCard's
                            if (ValueChecks.hasText(c.getString(4))) {
                                member.statusText = c.getString(4);
                            } else if (ValueChecks.hasText(c.getString(5))) {
                                member.statusText = c.getString(5);
                            } else if (ValueChecks.hasText(c.getString(6))) {
                                member.statusText = c.getString(6);
                            }

                            // As in getMembersByRoom, presence is not stored, so the returned
                            // member is always marked unavailable.
                            member.presenceType = Presence.Type.unavailable;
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
        }
        return member;
    }


    /**
     * Matches on JID alone, across all rooms; when the JID belongs to several rooms, the first row
     * returned decides which room lands in occupantId.
     */
    public static RoomOccupant getMemberByJid(Context context, String fullJid) {
        RoomOccupant member = null;
        if (ValueChecks.hasText(fullJid)) {
            synchronized (dbLock) {
                SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getReadableDatabase();
                Cursor c = null;
                try {
                    if (db != null) {
                        c = db.rawQuery(
                                "SELECT group_member.room, group_member.nickname, group_member.member_jid, " +
                                        "group_member.is_joined, group_member.display_name, " +
                                        "contacts.display_name, roster_vcard.display_name FROM group_member " +
                                        "LEFT OUTER JOIN jid ON group_member.member_jid=jid.jid " +
                                        "LEFT OUTER JOIN contacts ON contacts.id=jid.contact_id " +
                                        "LEFT OUTER JOIN roster_vcard ON roster_vcard.jid=group_member.member_jid " +
                                        "WHERE group_member.member_jid=?", new String[]{fullJid});
                        // Only the first row is read, so at most one RoomOccupant is built even
                        // when several rooms or joined rows match.
                        if (c != null && c.moveToFirst()) {
                            member = new RoomOccupant();
                            member.occupantId = c.getString(0);
                            member.nickname = c.getString(1);
                            member.fullJid = c.getString(2);
                            member.isOnline = (c.getInt(3) == 1);

                            // Member's own name first, then the contact's, then the roster vCard's
                            if (ValueChecks.hasText(c.getString(4))) {
                                member.statusText = c.getString(4);
                            } else if (ValueChecks.hasText(c.getString(5))) {
                                member.statusText = c.getString(5);
                            } else if (ValueChecks.hasText(c.getString(6))) {
                                member.statusText = c.getString(6);
                            }

                            member.presenceType = Presence.Type.unavailable;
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
        }
        return member;
    }


    /**
     * Deletes every member row of the room in one statement and writes no leave events, unlike
     * removeMember and removeMembers.
     */
    public static void deleteRoom(Context context, String room) {
        if (ValueChecks.hasText(room)) {
            synchronized (dbLock) {
                SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();
                try {
                    if (db != null) {
                        db.delete("group_member", "room=?", new String[]{room});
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
     * Wraps the single occupant in a one-element list and then follows the same delete and
     * leave-event steps as removeMembers.
     */
    private static void removeMember(Context context, RoomOccupant occupant) {
        List<RoomOccupant> members = Arrays.asList(occupant);
        if (ValueChecks.hasListItems(members)) {
            // Collects only members whose delete hit at least one row, so leave events are written
            // for members that were actually stored.
            ArrayList<RoomOccupant> removedMembers = new ArrayList<>();
            synchronized (dbLock) {

                SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();
                try {
                    if (db != null) {
                        db.beginTransaction();

                        for (RoomOccupant member : members) {
                            // The null check matters here because Arrays.asList(null) yields a
                            // list holding one null element.
                            if (member != null && ValueChecks.hasText(member.occupantId) && ValueChecks.hasText(member.fullJid)) {
                               int count = db.delete("group_member", "room=? AND member_jid=?", new String[]{member.occupantId, member.fullJid});
                                if(count>0){
                                    removedMembers.add(member);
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

            // Leave events are inserted after the lock is released and the handle closed, so
            // GroupMessageStore does its own database work outside this class's synchronized
            // block.
            if(ValueChecks.hasListItems(removedMembers)){
                GroupMessageStore.insertLeaveEvents(context,removedMembers);
            }
        }
    }

    /**
     * Deletes each listed member's row for its room in one transaction, then records leave events
     * for the members whose rows were removed.
     */
    private static void removeMembers(Context context, List<RoomOccupant> members) {
        if (ValueChecks.hasListItems(members)) {
            ArrayList<RoomOccupant> removedMembers = new ArrayList<>();
            synchronized (dbLock) {

                SQLiteDatabase db = new ContactDatabaseHelper(context, "forfone_db").getWritableDatabase();
                try {
                    if (db != null) {
                        db.beginTransaction();

                        for (RoomOccupant member : members) {
                            // Members that are null or lack occupantId or fullJid text are skipped
                            // without error and produce no leave event.
                            if (member != null && ValueChecks.hasText(member.occupantId) && ValueChecks.hasText(member.fullJid)) {
                                int count = db.delete("group_member", "room=? AND member_jid=?", new String[]{member.occupantId, member.fullJid});
                                if(count>0){
                                    removedMembers.add(member);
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

            // An empty removedMembers, for example when no listed member was stored, means
            // insertLeaveEvents is not called at all.
            if(ValueChecks.hasListItems(removedMembers)){
                GroupMessageStore.insertLeaveEvents(context,removedMembers);
            }
        }
    }
}
