package unnamed;

// Stand-in for Android's contacts provider (authority "com.android.contacts"), which Robolectric
// does not have. Runs and tests register it with
// Robolectric.buildContentProvider(DeviceContactsProvider.class).create(ContactsContract.AUTHORITY).
// It keeps Data rows in memory and answers the queries ContactsReader makes (Data rows filtered by
// MIME type and "has a phone number", and the user's own Profile row); inserts and deletes notify
// Contacts.CONTENT_URI as the device provider does.

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceContactsProvider extends ContentProvider {

    private static final class Row {
        long id;
        long contactId;
        String mimeType;
        int starred;
        String data1;
        String data2;
        String data3;
    }

    private static final List<Row> rows = new ArrayList<>();
    private static long nextId = 1;
    private static String[] profile;

    /** Forgets every contact and the profile (call between tests). */
    public static synchronized void clear() {
        rows.clear();
        nextId = 1;
        profile = null;
    }

    /** Sets the device owner's own contact (Profile): id, display name, photo uri. */
    public static synchronized void setProfile(long id, String displayName, String photoUri) {
        profile = new String[] {String.valueOf(id), displayName, photoUri};
    }

    /** Values for a Data row of one contact, as a caller would insert through the resolver. */
    public static ContentValues dataRow(long contactId, String mimeType, String data1, String data2, String data3, boolean starred) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.CONTACT_ID, contactId);
        values.put(ContactsContract.Data.MIMETYPE, mimeType);
        values.put(ContactsContract.Data.DATA1, data1);
        values.put(ContactsContract.Data.DATA2, data2);
        values.put(ContactsContract.Data.DATA3, data3);
        values.put(ContactsContract.Data.STARRED, starred ? 1 : 0);
        return values;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The profile row is always id, name and photo uri in that order, whatever the projection
        // asks for; MatrixCursor throws unless the projection has exactly three columns, while the
        // device provider fills in the columns asked for.
        if (uri.toString().startsWith(ContactsContract.Profile.CONTENT_URI.toString())) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (profile != null) {
                cursor.addRow(profile);
            }
            return cursor;
        }
        if (projection == null) {
            projection = new String[] {ContactsContract.Data._ID, ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE,
                    ContactsContract.Data.STARRED, ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3};
        }
        // Unlike the device provider, the selection is not parsed as SQL: if it names the MIME
        // type column, every selection argument is taken as an allowed MIME type, a has-phone
        // clause keeps rows whose contact has a Phone row, and any other clause is ignored.
        List<String> mimeTypes = selectionArgs != null && selection != null && selection.contains(ContactsContract.Data.MIMETYPE)
                ? Arrays.asList(selectionArgs) : null;
        boolean needsPhone = selection != null && selection.contains(ContactsContract.Data.HAS_PHONE_NUMBER);

        MatrixCursor cursor = new MatrixCursor(projection);
        for (Row row : rows) {
            if (mimeTypes != null && !mimeTypes.contains(row.mimeType)) {
                continue;
            }
            if (needsPhone && !hasPhone(row.contactId)) {
                continue;
            }
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = valueOf(row, projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    private static boolean hasPhone(long contactId) {
        for (Row row : rows) {
            if (row.contactId == contactId && ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(row.mimeType)) {
                return true;
            }
        }
        return false;
    }

    private static Object valueOf(Row row, String column) {
        switch (column) {
            case ContactsContract.Data._ID: return row.id;
            case ContactsContract.Data.CONTACT_ID: return row.contactId;
            case ContactsContract.Data.MIMETYPE: return row.mimeType;
            case ContactsContract.Data.STARRED: return row.starred;
            case ContactsContract.Data.DATA1: return row.data1;
            case ContactsContract.Data.DATA2: return row.data2;
            case ContactsContract.Data.DATA3: return row.data3;
            case ContactsContract.Data.HAS_PHONE_NUMBER: return hasPhone(row.contactId) ? 1 : 0;
            default: return null;
        }
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Row row = new Row();
        row.id = nextId++;
        row.contactId = values.getAsLong(ContactsContract.Data.CONTACT_ID);
        row.mimeType = values.getAsString(ContactsContract.Data.MIMETYPE);
        Integer starred = values.getAsInteger(ContactsContract.Data.STARRED);
        row.starred = starred != null ? starred : 0;
        row.data1 = values.getAsString(ContactsContract.Data.DATA1);
        row.data2 = values.getAsString(ContactsContract.Data.DATA2);
        row.data3 = values.getAsString(ContactsContract.Data.DATA3);
        rows.add(row);
        notifyContactsChanged();
        return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, row.id);
    }

    /** Deletes all rows of the contact given as "contact_id=?" or as the id ending the uri. */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        long contactId;
        if (selectionArgs != null && selectionArgs.length > 0) {
            contactId = Long.parseLong(selectionArgs[0]);
        } else {
            contactId = ContentUris.parseId(uri);
        }
        int count = 0;
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (rows.get(i).contactId == contactId) {
                rows.remove(i);
                count++;
            }
        }
        if (count > 0) {
            notifyContactsChanged();
        }
        return count;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and returns 0, where the device provider updates the matching rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Gives no MIME type for any uri, unlike the device provider.
        return null;
    }

    private void notifyContactsChanged() {
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        }
    }
}
