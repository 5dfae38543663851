/*
 * Holds the contact list for the whole process in a static SparseArray keyed by contact id, and
 * answers lookups by number, SIP address or jid, name, id and free-text filter. loadContacts fills
 * it in two passes. Device phone contacts are copied under their own keys. Each ContactProfile
 * then becomes a hidden contact at a key from 9000000 upward, whose phones and jid share that key
 * as phoneId. Lookups walk the array in key order and return the first hit, and many of them skip
 * hidden contacts unless the shared showHidden flag is set. showHidden stays false and preferences
 * stays null until getInstance builds the instance, and reset clears all of this shared state.
 */
package unnamed;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.bribevik.sip.MainApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.vtr.softphone.R;

public final class ContactStore
{
    /**
     * Lowest key for profile-built contacts. insertContacts starts here and steps past keys
     * already held by phone contacts, so with device keys 12, 9000000 and 9000001 the first
     * profile lands on 9000002.
     */
    private final static int               baseId   = 9000000;
    private static       ContactStore      instance;
    /**
     * Shared visibility switch read by many lookups: while it is false, contacts marked hidden are
     * skipped. It is a public AtomicBoolean, so a change made anywhere is seen by later lookups.
     */
    public static final  AtomicBoolean     showHidden;
    /**
     * True only while loadContacts runs; read through isLoading.
     */
    private static final AtomicBoolean     loading = new AtomicBoolean(false);
    /**
     * SparseArray keeps its keys in ascending order, so each index walk below (keyAt(i), then get)
     * visits contacts by increasing key, and the first match is the one with the lowest key.
     */
    public static final  SparseArray<ContactRecord> contacts;
    /**
     * Default shared preferences: set by the constructor, nulled by reset and fetched again on
     * demand by getSelectedContacts.
     */
    public static        SharedPreferences preferences;
    
    /**
     * The array and the flag are built once at class load rather than in the constructor, so
     * static lookups can run before getInstance, and reset only empties them instead of replacing
     * them.
     */
    static
    {
        contacts = new SparseArray<ContactRecord>();
        showHidden = new AtomicBoolean(false);
    }
    
    /**
     * Reachable only through getInstance. It loads preferences from the application context and
     * seeds showHidden from AppConfig's isShowXmppVcards value, overwriting any value set earlier.
     */
    private ContactStore()
    {
        preferences = PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance());
        showHidden.set(AppConfig.getInstance().isShowXmppVcards());
    }
    
    public static ContactStore getInstance()
    {
        if (instance == null)
        {
            // The unlocked test skips locking once the instance exists. The second test inside the
            // class lock stops two threads that both saw null from building two instances and
            // reseeding showHidden twice.
            synchronized (ContactStore.class)
            {
                if (instance == null)
                {
                    instance = new ContactStore();
                }
            }
        }
        return instance;
    }
    
    public static void reset()
    {
        // Returns the store to its state before getInstance: no instance, no preferences,
        // showHidden false and no contacts. The next getInstance call rebuilds the instance and
        // rereads the setting.
        preferences = null;
        showHidden.set(false);
        instance = null;
        contacts.clear();
    }
    
    /**
     * Counts every stored contact, hidden ones included.
     */
    private static int count()
    {
        return contacts.size();
    }
    
    
    /**
     * Replaces the whole store. Existing contacts are dropped, phone contacts are copied under
     * their own keys, then profiles are added as hidden contacts under new keys. Either argument
     * may be null or empty; if both are, the store ends up empty.
     */
    public final void loadContacts(SparseArray<ContactRecord> phoneContacts, ArrayList<ContactProfile> profiles)
    {
        // Raised before the clear so that isLoading reports true for the whole time the array is
        // partial. The finally block lowers it again even when copying or inserting throws.
        loading.set(true);
        try
        {
        contacts.clear();
        
        // hasSparseItems lets null or empty input skip the copy entirely.
        if (ValueChecks.hasSparseItems(phoneContacts))
        {
            for (int i = 0; i < phoneContacts.size(); i++)
            {
                // append is the fast path for keys given in ascending order, which phoneContacts
                // supplies because it is itself a SparseArray. The store was just cleared, so no
                // key can collide.
                contacts.append(phoneContacts.keyAt(i), phoneContacts.valueAt(i));
            }
        }
        
        if (ValueChecks.hasListItems(profiles))
        {
            // Runs after the phone copy so that profile keys can step past keys already taken, and
            // so that containsAnyNumber can see the phone contacts.
            insertContacts(profiles);
        }
        }
        finally
        {
            loading.set(false);
        }
    }

    /** True while loadContacts is refilling the store, when walking it would see a partial list. */
    public static boolean isLoading()
    {
        return loading.get();
    }
    
    /**
     * Turns each profile into a contact under the next free key at or above baseId. A profile is
     * dropped when any of its numbers already belongs to a contact that
     * findContactByNormalisedNumber can see. With showHidden false, that excludes the hidden
     * profile contacts inserted earlier in this same loop, so those are not compared against.
     */
    private void insertContacts(ArrayList<ContactProfile> profiles)
    {
        List<ContactPhone> phones;
        
        // nextId only grows, so each profile is tried at a key above the key of the profile before
        // it.
        int nextId = baseId;
        for (final ContactProfile profile : profiles)
        {
            // skip ids that are already taken
            while (contacts.get(nextId, null) != null && nextId < Integer.MAX_VALUE)
            {
                nextId++;
            }
            phones = new ArrayList<ContactPhone>();
            // Each group string becomes one phone entry whose phoneId and contactId equal the
            // contact key. That shared key is what later links a phone to the contact's jid
            // address through address.flags.
            if (ValueChecks.hasListItems(profile.groups))
            {
                ContactPhone phone;
                for (final String group : profile.groups)
                {
                    phone = new ContactPhone();
                    // number holds the normalised address form of the group string, and
                    // normalizedNumber is derived from number rather than from the raw group text.
                    phone.number = SipAddressUtils.normalizeAddress(group);
                    phone.normalizedNumber = NumberFormatter.normalize(phone.number);
                    phone.phoneId = nextId;
                    phone.contactId = nextId;
                    phones.add(phone);
                }
            }
            // A profile with no groups gives an empty phone list, which containsAnyNumber never
            // matches, so such profiles are always inserted.
            if (!containsAnyNumber(phones))
            {
                try
                {
                    // put rather than append, because this key may fall among the phone keys
                    // instead of after them. buildContact sets the contact's sourceType to this
                    // same key.
                    contacts.put(nextId, buildContact(phones, profile, nextId));
                }
                catch (ArrayIndexOutOfBoundsException e)
                {
                    // A failing put loses only this profile; the loop goes on and nextId still
                    // advances.
                    Logger.logError(this, "Error trying to insert contact with key %i", nextId);
                    e.printStackTrace();
                }
            }
            // Advances even when the profile was skipped, so a skipped profile still uses up its
            // key number.
            nextId++;
        }
    }
    
    /**
     * Returns true as soon as one phone's normalised number finds a contact, passing over null
     * entries. Which contacts count depends on showHidden, through findContactByNormalisedNumber.
     */
    private boolean containsAnyNumber(final List<ContactPhone> phones)
    {
        for (final ContactPhone phone : phones)
        {
            if (phone != null)
            {
                final ContactRecord contact = findContactByNormalisedNumber(phone.normalizedNumber);
                if (contact != null)
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Every profile contact is hidden, uses its key as sourceType, and takes its name from the
     * profile's status text when there is one. A jid entry is added only when the profile has a
     * jid. Its phoneId and contactId equal the key, so the phones made in insertContacts can be
     * reached from it.
     */
    private static ContactRecord buildContact(final List<ContactPhone> phones, final ContactProfile profile, final int id)
    {
        final ContactRecord contact = new ContactRecord();
        final ContactAddress address = new ContactAddress();
        
        for (final ContactPhone phone : phones)
        {
            if (phone != null)
            {
                contact.addPhone(phone);
            }
        }
        
        // sourceType doubles as the store key, which insertContact, updateContact and
        // deleteContact rely on.
        contact.sourceType = id;
        contact.hidden = true;
        
        if (ValueChecks.hasText(profile.status))
        {
            contact.name = profile.status;
        }
        if (ValueChecks.hasText(profile.jid))
        {
            address.jid = profile.jid;
            address.phoneId = id;
            address.contactId = id;
            contact.addJid(address);
        }
        
        return contact;
    }
    
    public static boolean isEmpty()
    {
        return contacts.size() <= 0;
    }
    
    /**
     * Returns one past the largest key, because keys are sorted and keyAt(size-1) is the maximum.
     * Keys 5, 9000000 and 9000003 give 9000004; an empty store gives baseId.
     */
    private static int nextId()
    {
        if (!isEmpty())
        {
            final int lastKey = contacts.keyAt(contacts.size() - 1);
            return lastKey + 1;
        }
        return ContactStore.baseId;
    }
    
    /**
     * Finds the contact holding the configured bare jid, hidden or not, since findContactBySipUri
     * ignores showHidden.
     */
    private ContactRecord getOwnContact()
    {
        return findContactBySipUri(AppConfig.getInstance().getXmppBareJid());
    }
    
    /**
     * Has two guards: empty input, then an empty result after normalising. The contact search
     * already honours showHidden, and the extra hidden test here means a hidden contact is never
     * returned even when showHidden is true. The search stops at the first contact holding the
     * number, so a hidden first match gives null.
     */
    public final ContactPhone findByNumber(String destination)
    {
        if (ValueChecks.isEmptyText(destination))
        {
            Logger.logError(this, "Cannot find contact by number with null as argument!");
            return null;
        }
        
        final String normalisedNumber = NumberFormatter.normalize(destination);
        if (ValueChecks.isEmptyText(normalisedNumber))
        {
            Logger.logError(this, "Cannot find contact by normalisedNumber with null as argument!");
            return null;
        }
        
        final ContactRecord contact = findContactByNormalisedNumber(normalisedNumber);
        if (contact == null || contact.hidden)
        {
            return null;
        }
        
        final ContactPhone phone = contact.findPhoneByNormalised(normalisedNumber);
        return phone != null ? phone : null;
    }
    
    /**
     * Works like findByNumber but takes a value that is already normalised, so there is no
     * normalising step.
     */
    private ContactPhone findByNormalisedNumber(String normalisedNumber)
    {
        if (ValueChecks.isEmptyText(normalisedNumber))
        {
            Logger.logError(this, "Cannot find contact by normalisedNumber with null as argument!");
            return null;
        }
        
        final ContactRecord contact = findContactByNormalisedNumber(normalisedNumber);
        if (contact == null || contact.hidden)
        {
            return null;
        }
        
        final ContactPhone phone = contact.findPhoneByNormalised(normalisedNumber);
        return phone != null ? phone : null;
    }
    
    /**
     * Returns a hidden contact's phone only when showHidden is true, and visible contacts' phones
     * otherwise. This is the same rule findContactByNormalisedNumber applies while scanning.
     */
    private ContactPhone findNumberIncludingHidden(String destination)
    {
        if (ValueChecks.isEmptyText(destination))
        {
            Logger.logError(this, "Cannot find contact by number with null as argument!");
            return null;
        }
        
        final String normalisedNumber = NumberFormatter.normalize(destination);
        if (ValueChecks.isEmptyText(normalisedNumber))
        {
            Logger.logError(this, "Cannot find contact by normalisedNumber with null as argument!");
            return null;
        }
        
        final ContactRecord contact = findContactByNormalisedNumber(normalisedNumber);
        if (contact == null || (!showHidden.get() && contact.hidden))
        {
            return null;
        }
        
        final ContactPhone phone = contact.findPhoneByNormalised(normalisedNumber);
        return phone != null ? phone : null;
    }
    
    /**
     * Uses the same visibility rule as findNumberIncludingHidden, but the argument must already be
     * normalised.
     */
    private ContactPhone findNumberIfVisible(String normalisedNumber)
    {
        if (ValueChecks.isEmptyText(normalisedNumber))
        {
            Logger.logError(this, "Cannot find contact by normalisedNumber with null as argument!");
            return null;
        }
        
        final ContactRecord contact = findContactByNormalisedNumber(normalisedNumber);
        if (contact != null)
        {
            if (showHidden.get() || !contact.hidden)
            {
                final ContactPhone phone = contact.findPhoneByNormalised(normalisedNumber);
                return phone != null ? phone : null;
            }
        }
        
        return null;
    }
    
    public final ContactRecord findContactByNumber(String destination)
    {
        if (ValueChecks.isEmptyText(destination))
        {
            Logger.logError(this, "Cannot find contact by number with null as argument!");
            return null;
        }
        
        // An empty normalised result is not checked here; findContactByNormalisedNumber logs it
        // and returns null. With no extra hidden test, the result follows showHidden alone.
        final String normalisedNumber = NumberFormatter.normalize(destination);
        
        return findContactByNormalisedNumber(normalisedNumber);
    }
    
    /**
     * A linear scan in key order that returns the first contact whose phones hold the value,
     * skipping hidden contacts unless showHidden is set. Each call costs time in proportion to the
     * number of contacts.
     */
    private ContactRecord findContactByNormalisedNumber(String normalisedNumber)
    {
        if (ValueChecks.isEmptyText(normalisedNumber))
        {
            Logger.logError(this, "Cannot find contact by normalisedNumber with null as argument!");
            return null;
        }
        
        ContactRecord contact;
        for (int i = 0; i < contacts.size(); i++)
        {
            contact = contacts.get(contacts.keyAt(i));
            if (contact != null)
            {
                if (!showHidden.get() && contact.hidden)
                {
                    continue;
                }
                if (contact.hasPhone(normalisedNumber))
                {
                    return contact;
                }
            }
        }
        return null;
    }
    
    /**
     * Tries up to five matches in a fixed order and stops at the first hit. It tries the whole
     * string as a SIP address, then as a number if it passes isValidMucAddress, then its user part
     * if it is a plain number, then its bare user part, then the extracted SIP address. The first
     * and last steps use the same test but pass different strings.
     */
    public final ContactRecord findContactByDestination(String destination)
    {
        if (ValueChecks.isEmptyText(destination))
        {
            Logger.logError(this, "Cannot find contact by destination with null as argument!");
            return null;
        }
        
        ContactRecord contact = null;
        
        // findContactBySipUri ignores showHidden while findContactByNumber honours it, so whether
        // a hidden contact can be returned depends on which step matched. When no step finds a
        // contact, the result is null.
        if (SipAddressUtils.isValidSipAddress(destination))
        {
            contact = findContactBySipUri(destination);
        }
        if (contact == null && SipAddressUtils.isValidMucAddress(destination))
        {
            contact = findContactByNumber(destination);
        }
        if (contact == null && SipAddressUtils.isPlainNumber(destination))
        {
            contact = findContactBySipUri(SipAddressUtils.getUserPart(destination));
        }
        if (contact == null && SipAddressUtils.isValidBareSipUri(destination))
        {
            contact = findContactBySipUri(SipAddressUtils.getBareUserPart(destination));
        }
        if (contact == null && SipAddressUtils.isValidSipAddress(destination))
        {
            contact = findContactBySipUri(SipAddressUtils.getSipAddress(destination));
        }
        
        return contact;
    }
    
    public final ContactRecord findContactBySipUri(String sipuri)
    {
        if (ValueChecks.isEmptyText(sipuri))
        {
            Logger.logError(this, "Cannot find contact by number with null as argument!");
            return null;
        }
        
        // A null bare jid ends the search with null. Otherwise the first contact in key order
        // holding that jid wins, hidden contacts included whatever showHidden says.
        final String bareJid = JidUtils.getBareJid(sipuri);
        if (bareJid != null)
        {
            ContactRecord contact;
            for (int i = 0; i < contacts.size(); i++)
            {
                contact = contacts.get(contacts.keyAt(i));
                if (contact != null && contact.hasJid(bareJid))
                {
                    return contact;
                }
            }
        }
        return null;
    }
    
    /**
     * Returns the first contact in key order whose isNameEqual accepts the name. Hidden contacts
     * are searched too.
     */
    public final ContactRecord findContactByName(String name)
    {
        if (ValueChecks.isEmptyText(name))
        {
            Logger.logError(this, "Cannot find contact by name with null as argument!");
            return null;
        }
        
        ContactRecord contact;
        for (int i = 0; i < contacts.size(); i++)
        {
            contact = contacts.get(contacts.keyAt(i));
            if (contact != null)
            {
                if (contact.isNameEqual(name))
                {
                    return contact;
                }
            }
        }
        return null;
    }
    
    /**
     * Returns the contact phone whose phoneId matches the phoneId of the jid entry. For
     * profile-built contacts both values equal the contact key.
     */
    public final ContactPhone findNumberByAddress(String address)
    {
        if (ValueChecks.isEmptyText(address))
        {
            Logger.logError(this, "Cannot find contact by number with null as argument!");
            return null;
        }
        
        ContactRecord contact;
        // Walks visible contacts in key order and compares the address as given, without reducing
        // it to a bare jid. If a contact holds the jid but none of its phones shares the jid's
        // phoneId, the loop moves on to later contacts.
        for (int i = 0; i < contacts.size(); i++)
        {
            contact = contacts.get(contacts.keyAt(i));
            if (contact != null)
            {
                if (!showHidden.get() && contact.hidden)
                {
                    continue;
                }
                if (contact.hasJid(address))
                {
                    final ContactAddress contactAddress = contact.findJid(address);
                    if (contactAddress != null && ValueChecks.hasListItems(contact.phones))
                    {
                        for (ContactPhone phone : contact.phones)
                        {
                            if (phone != null && phone.phoneId == contactAddress.phoneId)
                            {
                                return phone;
                            }
                        }
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * Returns null when no contact has this id. The phoneId is matched against the contact's
     * phones.
     */
    public static ContactPhone findNumberById(int contactId, int accountId)
    {
        ContactPhone phone;
        // getContact reads the array directly, so hidden contacts count here. The second argument
        // goes to findPhoneById.
        if (getContact(contactId) != null)
        {
            phone = getContact(contactId).findPhoneById(accountId);
            return phone != null ? phone : null;
        }
        
        return null;
    }
    
    /**
     * Searches every visible contact's jids for a phoneId equal to this one. The first match in key
     * order is returned.
     */
    public static ContactAddress findAddressById(int accountId)
    {
        if (!ContactStore.isEmpty())
        {
            ContactRecord contact;
            for (int i = 0; i < contacts.size(); i++)
            {
                contact = contacts.get(contacts.keyAt(i));
                if (contact != null)
                {
                    if (!showHidden.get() && contact.hidden)
                    {
                        continue;
                    }
                    if (ValueChecks.hasListItems(contact.jids))
                    {
                        for (ContactAddress address : contact.jids)
                        {
                            // Only phoneId is compared; the jid's contactId is not checked.
                            if (address != null && address.phoneId == accountId)
                            {
                                return address;
                            }
                        }
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * Runs the same scan as findAddressById but reports only whether a match exists, and it
     * includes hidden contacts whatever showHidden says.
     */
    private static boolean hasAddressId(int accountId)
    {
        if (!ContactStore.isEmpty())
        {
            ContactRecord contact;
            for (int i = 0; i < contacts.size(); i++)
            {
                contact = contacts.get(contacts.keyAt(i));
                if (contact != null && ValueChecks.hasListItems(contact.jids))
                {
                    for (ContactAddress address : contact.jids)
                    {
                        if (address != null && address.phoneId == accountId)
                        {
                            return true;
                        }
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * Hands out the live array itself, or null when it is empty. Callers must check for null, and
     * any change they make alters the store.
     */
    private static SparseArray<ContactRecord> getContacts()
    {
        if (ValueChecks.hasSparseItems(contacts))
        {
            return contacts;
        }
        return null;
    }
    
    /**
     * Applies two filters in a row. includeHidden decides whether hidden contacts pass at all, and
     * the second test then drops any contact that is both hidden and isSelf. An empty store gives
     * an empty list, not null.
     */
    private static ArrayList<ContactRecord> getFilteredContacts(boolean includeHidden)
    {
        final ArrayList<ContactRecord> contactList = new ArrayList<ContactRecord>();
        if (!isEmpty())
        {
            ContactRecord contact;
            for (int i = 0; i < contacts.size(); i++)
            {
                contact = contacts.get(contacts.keyAt(i));
                if (contact != null)
                {
                    if (includeHidden || !contact.hidden)
                    {
                        // hidden=false passes whatever isSelf says; hidden=true passes only when
                        // isSelf is false.
                        if (!contact.hidden || !contact.isSelf())
                        {
                            contactList.add(contact);
                        }
                    }
                }
            }
        }
        return contactList;
    }
    
    /**
     * Applies the same visibility rules as getFilteredContacts, then keeps only contacts with at
     * least one jid. Profile contacts with a jid qualify, but because they are hidden they appear
     * only when includeHidden is true.
     */
    public static ArrayList<ContactRecord> getContactsWithAddresses(boolean includeHidden)
    {
        final ArrayList<ContactRecord> contactList = new ArrayList<ContactRecord>();
        if (!isEmpty())
        {
            ContactRecord contact;
            for (int i = 0; i < contacts.size(); i++)
            {
                contact = contacts.get(contacts.keyAt(i));
                if (contact != null)
                {
                    if (includeHidden || !contact.hidden)
                    {
                        if (!contact.hidden || !contact.isSelf())
                        {
                            if (ValueChecks.hasListItems(contact.jids))
                            {
                                contactList.add(contact);
                            }
                        }
                    }
                }
            }
        }
        return contactList;
    }
    
    /**
     * Ignores showHidden entirely. Hidden contacts, which include every profile-built contact, are
     * never listed, and only contacts with a non-empty phone list are kept.
     */
    public static ArrayList<ContactRecord> getPhoneContacts()
    {
        ArrayList<ContactRecord> contactList = new ArrayList<ContactRecord>();
        if (!isEmpty())
        {
            ContactRecord contact;
            for (int i = 0; i < contacts.size(); i++)
            {
                contact = contacts.get(contacts.keyAt(i));
                if (contact != null && !contact.hidden)
                {
                    if (!ValueChecks.isEmptyList(contact.phones))
                    {
                        contactList.add(contact);
                    }
                }
            }
        }
        return contactList;
    }
    
    /**
     * Applies the same visibility filters as getFilteredContacts and keeps only starred contacts.
     */
    public static ArrayList<ContactRecord> getFavoriteContacts(boolean includeHidden)
    {
        final ArrayList<ContactRecord> contactList = new ArrayList<ContactRecord>();
        if (!isEmpty())
        {
            ContactRecord contact;
            for (int i = 0; i < contacts.size(); i++)
            {
                contact = contacts.get(contacts.keyAt(i));
                if (contact != null)
                {
                    if (includeHidden || !contact.hidden)
                    {
                        if (!contact.hidden || !contact.isSelf())
                        {
                            if (contact.starred)
                            {
                                contactList.add(contact);
                            }
                        }
                    }
                }
            }
        }
        return contactList;
    }
    
    /**
     * A contact qualifies through its first phone whose normalised number passes isValidMucAddress
     * and whose country code is set and differs from the app's two-letter country resource. The
     * break then stops the scan of its phones, so each contact is added at most once. Phones
     * without a country code never qualify.
     */
    public static ArrayList<ContactRecord> getForeignContacts(boolean includeHidden)
    {
        final ArrayList<ContactRecord> contactList = new ArrayList<ContactRecord>();
        if (!isEmpty())
        {
            ContactPhone phone;
            ContactRecord contact;
            for (int i = 0; i < contacts.size(); i++)
            {
                contact = contacts.get(contacts.keyAt(i));
                if (contact != null)
                {
                    if (includeHidden || !contact.hidden)
                    {
                        if (!contact.hidden || !contact.isSelf())
                        {
                            if (ValueChecks.hasListItems(contact.phones))
                            {
                                for (int j = 0; j < contact.phones.size(); j++)
                                {
                                    phone = contact.phones.get(j);
                                    if (phone != null)
                                    {
                                        if (SipAddressUtils.isValidMucAddress(phone.normalizedNumber))
                                        {
                                            if (ValueChecks.hasText(phone.countryCode))
                                            {
                                                if (!ValueChecks.textEquals(phone.countryCode,
                                                                                   AppConfig.getInstance()
                                                                                            .getStringById(R.string.country_2_letter_code)))
                                                {
                                                    contactList.add(contact);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return contactList;
    }
    
    /**
     * Picks one list builder from the filter stored under contact_list_id, defaulting to the
     * configured filter's ordinal. A stored filter the configuration does not allow is replaced by
     * the configured default. CONTACTS_PHONE, CONTACTS_FOREIGN and EXCEPTION have no case in the
     * first switch, so those stored values always fall back. Returns null for an empty store or
     * for EXCEPTION.
     */
    private ArrayList<ContactRecord> getSelectedContacts()
    {
        ArrayList<ContactRecord> contactList = null;
        if (!isEmpty())
        {
            boolean allowed;
            ContactFilter type = ContactFilter.CONTACTS_ALL;
            // reset sets preferences to null, so they are fetched again here before use.
            if (preferences == null)
            {
                preferences = PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance());
            }
            if (preferences != null)
            {
                type = ContactFilter.fromOrdinal(preferences.getInt("contact_list_id",
                                                                           AppConfig.getInstance()
                                                                                    .getContactsFilter()
                                                                                    .ordinal()));
                final AppConfig appConfig = AppConfig.getInstance();
                allowed = false;
                switch (type)
                {
                    case CONTACTS_ALL:
                    {
                        allowed = appConfig.isShowContactsAllFilter();
                        break;
                    }
                    case CONTACTS_XMPP:
                    {
                        allowed = appConfig.isShowContactsFreeFilter();
                        break;
                    }
                    case CONTACTS_FAVORITES:
                    {
                        allowed = appConfig.isShowContactsFavoritesFilter();
                        break;
                    }
                }
                if (!allowed)
                {
                    // The configured default is used without checking whether it is itself
                    // allowed.
                    type = AppConfig.getInstance().getContactsFilter();
                }
            }
            // When preferences are still null, type stays CONTACTS_ALL and no allow check runs.
            // Every branch except CONTACTS_PHONE passes showHidden on as includeHidden.
            switch (type)
            {
                case CONTACTS_ALL:
                {
                    contactList = getFilteredContacts(showHidden.get());
                    break;
                }
                case CONTACTS_XMPP:
                {
                    contactList = getContactsWithAddresses(showHidden.get());
                    break;
                }
                case CONTACTS_PHONE:
                {
                    contactList = getPhoneContacts();
                    break;
                }
                case CONTACTS_FAVORITES:
                {
                    contactList = getFavoriteContacts(showHidden.get());
                    break;
                }
                case CONTACTS_FOREIGN:
                {
                    contactList = getForeignContacts(showHidden.get());
                    break;
                }
                case EXCEPTION:
                {
                    Logger.logError(this, "getContactList() type EXCEPTION!");
                    break;
                }
            }
        }
        return contactList;
    }
    
    /**
     * Tests each visible contact and adds it at most once, because every match is followed by
     * continue. Contacts with phones are checked by name or word match, then by number prefix,
     * then by item prefix. Every contact, with or without phones, finally gets a name-prefix test.
     * No hits gives null instead of an empty list.
     */
    public final ArrayList<ContactRecord> searchContacts(String filter)
    {
        if (ValueChecks.isEmptyText(filter))
        {
            Logger.logError(this, "Cannot find contacts by filter with null as argument!");
            return null;
        }
        
        final String lowerCaseFilter = filter.toLowerCase();
        // Text tests use the lower-cased filter and number tests use the search-key form, so one
        // input string is tried both ways.
        final String numberFilter = NumberFormatter.toSearchKey(filter);
        final ArrayList<ContactRecord> contactList = new ArrayList<ContactRecord>();
        
        for (int i = 0; i < contacts.size(); i++)
        {
            final ContactRecord contact = contacts.get(contacts.keyAt(i));
            if (contact != null)
            {
                if (!showHidden.get() && contact.hidden)
                {
                    continue;
                }
                
                if (ValueChecks.hasListItems(contact.phones))
                {
                    if (ContactMatcher.nameMatchesOrWord(contact,
                                                   lowerCaseFilter,
                                                   true))
                    {
                        contactList.add(contact);
                        continue;
                    }
                    if (ContactMatcher.hasEntryWithPrefix(contact, numberFilter))
                    {
                        contactList.add(contact);
                        continue;
                    }
                    if (ContactMatcher.hasItemWithPrefix(contact,
                                                      lowerCaseFilter))
                    {
                        contactList.add(contact);
                        continue;
                    }
                }
                if (ContactMatcher.hasNameWithPrefix(contact, lowerCaseFilter))
                {
                    contactList.add(contact);
                }
            }
        }
        if (contactList.size() > 0)
        {
            return contactList;
        }
        return null;
    }
    
    /**
     * Flattens the phones of every contact in key order, hidden ones included whatever showHidden
     * says. The list holds the same phone objects the contacts hold.
     */
    public static ArrayList<ContactPhone> getAllNumbers()
    {
        final ArrayList<ContactPhone> list = new ArrayList<ContactPhone>();
        
        for (int i = 0; i < contacts.size(); i++)
        {
            final ContactRecord contact = contacts.get(contacts.keyAt(i));
            if (contact != null)
            {
                list.addAll(contact.phones);
            }
        }
        
        return list;
    }
    
    /**
     * Runs searchNumbersExcluding with nothing excluded.
     */
    private ArrayList<ContactPhone> searchNumbers(String filter)
    {
        return searchNumbersExcluding(filter, new ArrayList<String>());
    }
    
    /**
     * Collects phones from visible contacts in three ways. A name match adds every phone whose
     * phoneId equals that of a jid not in exclude. The number-prefix path adds the phone from
     * findEntryExcluding. The item-prefix path adds the phones tied to the jid found, unless that
     * jid is excluded. contains checks keep each phone once, and null is returned when nothing is
     * found.
     */
    public final ArrayList<ContactPhone> searchNumbersExcluding(String filter,
                                                                      ArrayList<String> exclude)
    {
        if (ValueChecks.isEmptyText(filter))
        {
            Logger.logError(this, "Cannot find contacts by filter with null as argument!");
            return null;
        }
        
        final String lowerCaseFilter;
        final String numberFilter;
        final ArrayList<ContactPhone> numberList;
        
        ContactPhone phone;
        lowerCaseFilter = filter.toLowerCase();
        numberFilter = NumberFormatter.toSearchKey(filter);
        numberList = new ArrayList<ContactPhone>();
        
        for (int i = 0; i < contacts.size(); i++)
        {
            final ContactRecord contact = contacts.get(contacts.keyAt(i));
            if (contact != null)
            {
                if (!showHidden.get() && contact.hidden)
                {
                    continue;
                }
                // A contact lacking either list is skipped, so a contact with phones but no jid is
                // never returned here, even on a number match.
                if (ValueChecks.hasListItems(contact.phones) &&
                          ValueChecks.hasListItems(contact.jids))
                {
                    if (ContactMatcher.nameMatchesOrWord(contact,
                                                   lowerCaseFilter,
                                                   true))
                    {
                        for (ContactAddress address : contact.jids)
                        {
                            // exclude holds jid strings, so exclusion works per jid: a phone tied
                            // to an excluded jid can still be added through another jid with the
                            // same phoneId.
                            if (address != null && !exclude.contains(address.jid))
                            {
                                // get phoneContact from account
                                for (ContactPhone phoneContact : contact.phones)
                                {
                                    if (phoneContact != null)
                                    {
                                        if (address.phoneId == phoneContact.phoneId)
                                        {
                                            if (!numberList.contains(phoneContact))
                                            {
                                                numberList.add(phoneContact);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    
                    phone = ContactMatcher.findEntryExcluding(contact, numberFilter, exclude);
                    if (phone != null && ValueChecks.hasText(phone.number))
                    {
                        if (!numberList.contains(phone))
                        {
                            numberList.add(phone);
                        }
                    }
                    
                    final ContactAddress address;
                    address = ContactMatcher.findItemByPrefix(contact, lowerCaseFilter);
                    if (address != null && ValueChecks.hasText(address.jid))
                    {
                        if (!exclude.contains(address.jid))
                        {
                            // get phoneContact from account
                            for (ContactPhone phoneContact : contact.phones)
                            {
                                if (phoneContact != null)
                                {
                                    if (address.phoneId == phoneContact.phoneId)
                                    {
                                        if (!numberList.contains(phoneContact))
                                        {
                                            numberList.add(phoneContact);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (numberList.size() > 0)
        {
            return numberList;
        }
        return null;
    }
    
    /**
     * Uses the same three matches as searchNumbersExcluding, but with no exclusion list and no
     * duplicate check, so a phone hit by both the name and number tests appears twice. Only a
     * non-empty phone list is required.
     */
    private ArrayList<ContactPhone> findNumbersMatching(String filter)
    {
        if (ValueChecks.isEmptyText(filter))
        {
            Logger.logError(this, "Cannot find contacts by filter with null as argument!");
            return null;
        }
        
        final String lowerCaseFilter = filter.toLowerCase();
        final String numberFilter = NumberFormatter.toSearchKey(filter);
        final ArrayList<ContactPhone> numberList = new ArrayList<ContactPhone>();
        
        ContactPhone phone;
        for (int i = 0; i < contacts.size(); i++)
        {
            final ContactRecord contact = contacts.get(contacts.keyAt(i));
            if (contact != null)
            {
                if (!showHidden.get() && contact.hidden)
                {
                    continue;
                }
                if (ValueChecks.hasListItems(contact.phones))
                {
                    if (ContactMatcher.nameMatchesOrWord(contact,
                                                   lowerCaseFilter,
                                                   true))
                    {
                        for (ContactAddress address : contact.jids)
                        {
                            for (ContactPhone phoneContact : contact.phones)
                            {
                                if (address != null && phoneContact != null)
                                {
                                    if (address.phoneId == phoneContact.phoneId)
                                    {
                                        numberList.add(phoneContact);
                                    }
                                }
                            }
                        }
                    }
                    
                    phone = ContactMatcher.findEntryByPrefix(contact, numberFilter);
                    if (phone != null && ValueChecks.hasText(phone.number))
                    {
                        numberList.add(phone);
                    }
                    
                    final ContactAddress address;
                    address = ContactMatcher.findItemByPrefix(contact, lowerCaseFilter);
                    if (address != null && ValueChecks.hasText(address.jid))
                    {
                        for (ContactPhone phoneContact : contact.phones)
                        {
                            if (phoneContact != null)
                            {
                                if (address.phoneId == phoneContact.phoneId)
                                {
                                    numberList.add(phoneContact);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (numberList.size() > 0)
        {
            return numberList;
        }
        return null;
    }
    
    /**
     * contactId is tried as a contact key when it is not negative. Lookup then falls back to
     * recipient, then messageId, then sender as a name, and the first hit wins.
     */
    public final ContactRecord findContact(MessageRecord message)
    {
        ContactRecord contact = null;
        if (message != null)
        {
            
            // A negative contactId skips the direct key lookup. A direct hit is returned even for
            // a hidden contact, because getContact does not look at showHidden.
            if (message.contactId >= 0)
            {
                contact = ContactStore.getInstance().getContact(message.contactId);
            }
            if (contact == null)
            {
                // Each fallback runs only if the earlier ones found nothing. number and
                // normalizedNumber each go through the full findContactByDestination chain.
                contact = findContactByDestination(message.number);
            }
            if (contact == null)
            {
                contact = findContactByDestination(message.normalizedNumber);
            }
            if (contact == null)
            {
                // The last resort matches displayName by name and can return a hidden contact.
                contact = getInstance().findContactByName(message.displayName);
            }
        }
        return contact;
    }
    
    /**
     * Prefers the jid whose phoneId equals the phoneId of the phone that matches messageId. If that
     * fails it falls back to the jid that matches recipient. A null message reaches
     * message.messageId only after findContact has returned null, so it returns null without
     * touching the message.
     */
    public final ContactAddress findAddress(MessageRecord message)
    {
        ContactAddress address = null;
        final ContactRecord contact = findContact(message);
        if (contact != null)
        {
            if (ValueChecks.hasListItems(contact.jids))
            {
                // find account assigned to primary value
                if (ValueChecks.hasText(message.normalizedNumber))
                {
                    // The jid chosen is the first whose phoneId equals this phone's. For a profile
                    // contact both are the contact key, so its single jid is found.
                    final ContactPhone phone = contact.findPhoneByNumber(message.normalizedNumber);
                    if (phone != null)
                    {
                        // find address for corresponding account
                        if (ValueChecks.hasListItems(contact.jids))
                        {
                            for (ContactAddress contactAddress : contact.jids)
                            {
                                if (contactAddress.phoneId == phone.phoneId)
                                {
                                    address = contactAddress;
                                    break;
                                }
                            }
                        }
                    }
                }
                // Fallback when no phone matched, or no jid shared the matched phone's phoneId.
                if (address == null)
                {
                    if (ValueChecks.hasText(message.number))
                    {
                        address = contact.findJid(message.number);
                    }
                }
            }
        }
        return address;
    }
    
    /**
     * Returns the phone of the message's contact that matches normalizedNumber, or null. number is
     * never tried.
     */
    private ContactPhone findNumber(MessageRecord message)
    {
        ContactPhone phone = null;
        
        final ContactRecord contact = findContact(message);
        if (contact != null)
        {
            if (ValueChecks.hasListItems(contact.phones))
            {
                // find account assigned to primary value
                if (ValueChecks.hasText(message.normalizedNumber))
                {
                    phone = contact.findPhoneByNormalised(message.normalizedNumber);
                    if (phone != null)
                    {
                        return phone;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Keyed by sourceType. An absent key is stored directly. An existing key goes through
     * updateContact, which removes the old entry and calls back here; the key is then free, so the
     * recursion ends after one round.
     */
    private boolean insertContact(ContactRecord contact)
    {
        if (contact == null)
        {
            Logger.logError(this, "Cannot insert contact that is null!");
            return false;
        }
        if (getContact(contact.sourceType) == null)
        {
            contacts.put(contact.sourceType, contact);
            return true;
        }
        return updateContact(contact);
    }
    
    /**
     * Only replaces: it returns false and stores nothing when no contact has this sourceType.
     */
    private boolean updateContact(ContactRecord contact)
    {
        if (contact == null)
        {
            Logger.logError(this, "Cannot update contact that is null!");
            return false;
        }
        if (getContact(contact.sourceType) != null)
        {
            if (removeContact(contact.sourceType))
            {
                return insertContact(contact);
            }
        }
        return false;
    }
    
    /**
     * Deletes only when the key is present, so the result tells callers whether anything was
     * removed.
     */
    private static boolean removeContact(int sourceType)
    {
        if (getContact(sourceType) != null)
        {
            contacts.delete(sourceType);
            return true;
        }
        return false;
    }
    
    /**
     * Removes by the contact's sourceType rather than by object identity, so whatever contact is
     * stored under that key is deleted.
     */
    private boolean deleteContact(ContactRecord contact)
    {
        if (contact == null)
        {
            Logger.logError(this, "Cannot delete contact with id=null!");
            return false;
        }
        if (getContact(contact.sourceType) != null)
        {
            removeContact(contact.sourceType);
            return true;
        }
        return false;
    }
    
    /**
     * Direct key lookup that includes hidden contacts; returns null when the key is absent.
     */
    public static ContactRecord getContact(int id)
    {
        return contacts.get(id);
    }
    
    /**
     * Returns null for an unknown id, otherwise whatever getDisplayName returns.
     */
    public static String getContactName(int id)
    {
        if (getContact(id) != null)
        {
            return getContact(id).getDisplayName();
        }
        return null;
    }
    
}
