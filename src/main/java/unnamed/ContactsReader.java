/*
 * Reads the device's contacts through the Android contacts provider and turns them into
 * ContactRecord objects, and also loads the user's profile entry and contact photos. The
 * constructor captures the ContentResolver and checks READ_CONTACTS once. loadContacts,
 * loadProfile and loadContactPhoto then return empty or null without querying if that permission
 * was missing at construction. loadContacts walks one Data query over email, phone and name rows,
 * groups them by contact id into a SparseArray, and then attaches stored JIDs from JidStore to the
 * contacts it already built.
 */
package unnamed;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.SparseArray;

import java.io.IOException;
import java.io.InputStream;

import net.vtr.softphone.R;

public final class ContactsReader
{
    private final ContentResolver resolver;
    
    /**
     * Checked only in the constructor, so this instance never sees a permission granted later; a
     * new reader is needed to pick it up.
     */
    private final boolean hasContactsPermission;

    public ContactsReader(Context context)
    {
        this.resolver = context.getContentResolver();
        
        hasContactsPermission = ActivityHelper.hasPermission(context, Manifest.permission.READ_CONTACTS);
    }

    /**
     * Returns contacts keyed by the provider's contact id. Errors are logged rather than thrown,
     * so contacts read before a failure are kept.
     */
    public final SparseArray<ContactRecord> loadContacts(Context context)
    {
        final SparseArray<ContactRecord> contacts = new SparseArray<>();
        
        // No permission? No Contacts!
        
        if (!hasContactsPermission)
        {
            return contacts;
        }
        
        // Values are read through getColumnIndex below, so the order of this projection does not
        // matter.
        final String[] projection =
        {
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.Data._ID,
                ContactsContract.Data.STARRED,
                ContactsContract.Data.DATA1,
                ContactsContract.Data.DATA2,
                ContactsContract.Data.DATA3,
        };

        final String[] mimeTypes =
        {
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
        };
        
        Cursor cursor = null;
        
        try
        {
            // The three placeholders take the three mime types in order. HAS_PHONE_NUMBER = 1
            // drops contacts with no phone number, so email-only contacts never appear.
            cursor = resolver.query(ContactsContract.Data.CONTENT_URI, projection,
                    ContactsContract.Data.MIMETYPE + " in (?, ?, ?) AND " + ContactsContract.Data.HAS_PHONE_NUMBER + " = 1", mimeTypes, null);
    
            // The cursor starts at position -1, so the first moveToNext reaches the first row
            // without a moveToFirst.
            if (cursor != null && cursor.getCount() > 0)
            {
                final int typeIndex = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
                final int contactIdIndex = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
                final int idIndex = cursor.getColumnIndex(ContactsContract.Data._ID);
                final int starredIndex = cursor.getColumnIndex(ContactsContract.Data.STARRED);
                final int data1Index = cursor.getColumnIndex(ContactsContract.Data.DATA1);
                final int data2Index = cursor.getColumnIndex(ContactsContract.Data.DATA2);
                final int data3Index = cursor.getColumnIndex(ContactsContract.Data.DATA3);
                
                while (cursor.moveToNext())
                {
                    final int id = cursor.getInt(contactIdIndex);
    
                    // One contact's rows can arrive in any order. The first row seen creates the
                    // record, and starred is taken from that row only.
                    ContactRecord record = contacts.get(id);
    
                    if (record == null)
                    {
                        record = new ContactRecord();
    
                        // sourceType holds the contact id, the same value the JID pass matches
                        // against.
                        record.sourceType = id;
                        record.starred = cursor.getInt(starredIndex) == 1;
    
                        contacts.put(id, record);
                    }
                    
                    switch (cursor.getString(typeIndex))
                    {
                        case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                        {
                            try
                            {
                                // This continue applies to the enclosing while loop, not the
                                // switch, so the row is skipped and the next cursor row is read;
                                // e.g. an 11th phone row for a contact is dropped.
                                if (ValueChecks.hasListItems(record.phones) && record.phones.size() >= 10)
                                {
                                    // Keep at most 10 phone numbers per contact.
                                    continue;
                                }

                                // Numbers that fail validation after normalizing are dropped
                                // without logging.
                                String number = NumberFormatter.normalizeNumber(cursor.getString(data1Index));
    
                                if (NumberFormatter.isValidNumber(number))
                                {
                                    final ContactPhone contactPhone = new ContactPhone();
    
                                    contactPhone.number = number;
                                    contactPhone.type = cursor.getInt(data2Index);
                                    contactPhone.contactId = id;
                                    contactPhone.phoneId = cursor.getInt(idIndex);
                                    
                                    // Formatting uses the two-letter country code from the app's
                                    // string resources.
                                    NumberFormatter.formatWithCountry(contactPhone, AppConfig.getInstance().getStringById(R.string.country_2_letter_code));
    
                                    record.addPhone(contactPhone);
                                }
                            }
                            catch (Exception ex)
                            {
                                // Skip rows that can't be read.
                            }
                        }
                        // Each case catches its own exceptions, so one unreadable row doesn't
                        // abort the whole load.
                        break;

                        case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                        {
                            try
                            {
                                if (ValueChecks.hasListItems(record.emails) && record.emails.size() >= 10)
                                {
                                    // Keep at most 10 emails per contact.
                                    continue;
                                }

                                Email email = new Email();

                                email.sourceType = id;
                                email.address = cursor.getString(data1Index);

                                record.addEmail(email);
                            }
                            catch (Exception ex)
                            {
                                // Skip rows that can't be read.
                            }
                        }
                        break;

                        // If a contact has several name rows, the last one read wins.
                        case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                        {
                            try
                            {
                                record.name = cursor.getString(data1Index);
                                record.firstName = cursor.getString(data2Index);
                                record.lastName = cursor.getString(data3Index);
                            }
                            catch (Exception ex)
                            {
                                // Skip rows that can't be read.
                            }
                        }
                        break;
                    }
                }
            }
            
            if (cursor != null)
            {
                cursor.close();
            }
        }
        catch(Exception ex)
        {
            // The JID pass below still runs after this failure, but it can only attach to records
            // already built.
            Logger.logError(this, "Getting Android contact list failed!", ex);
        }
        
        try
        {
            // JIDs are matched to loaded contacts by contactId; any JID whose contact wasn't
            // loaded is ignored.
            for (ContactAddress address : JidStore.getAllJids(context))
            {
                if (address == null)
                {
                    continue;
                }
                
                ContactRecord record = contacts.get(address.contactId);
                
                if (record != null)
                {
                    if (address.contactId == record.sourceType)
                    {
                        record.addJid(address);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            Logger.logError(this, "Getting Jid list failed!", ex);
        }
        
        return contacts;
    }

    /**
     * Reads the first row of the user's own profile. Returns null without permission, when there
     * is no profile row, or on a read error.
     */
    public final ContactRecord loadProfile()
    {
        // Contact Permissions aren't granted? Don't try to query.
        if (!hasContactsPermission)
        {
            return null;
        }
        
        final String[] kProjection =
        {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_URI
        };
        
        // This query sits outside any try block, so an exception from it reaches the caller.
        Cursor cursor = resolver.query(ContactsContract.Profile.CONTENT_URI, kProjection, null, null, null);
        
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
        {
            try
            {
                ContactRecord record = new ContactRecord();

                record.profileId = cursor.getLong(0);
                record.name = cursor.getString(1);
                // The third projected column is PHOTO_URI, and that value is what gets stored in
                // lookupKey.
                record.lookupKey = cursor.getString(2);

                return record;
            }
            catch (Exception ex)
            {
                Logger.logError(this, "Getting users contact profile failed!");
            }
            finally
            {
                // Runs on the successful return above as well, so the cursor is always closed once
                // a row was found.
                cursor.close();
            }
        }
        else if (cursor != null)
        {
            cursor.close();
        }

        return null;
    }
    
    /**
     * Decodes a bitmap from any URI the resolver can open, without checking the contacts
     * permission. Returns null on a parse, open or decode failure, including a null uriString.
     */
    public final Bitmap loadPhotoFromUri(String uriString)
    {
        InputStream stream = null;
        
        try
        {
            Uri uri = Uri.parse(uriString);
            
            stream = resolver.openInputStream(uri);
    
            if (stream != null)
            {
                return BitmapFactory.decodeStream(stream);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Delegates with preferHighRes false.
     */
    private Bitmap loadPhoto(int id)
    {
        return loadContactPhoto(id, false);
    }

    /**
     * Builds the contact URI from the id and leaves photo selection to ImageUtils. Returns null
     * without permission or on any exception.
     */
    public final Bitmap loadContactPhoto(long id, boolean preferHighRes)
    {
        // Permission isn't granted? Don't try to query.
        if (!hasContactsPermission)
        {
            return null;
        }
        
        try
        {
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
            
            return ImageUtils.openContactPhoto(resolver, contactUri, preferHighRes);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        return null;
    }
}
