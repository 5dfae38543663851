/*
 * Holds one contact with its phones, emails and jids. parseCsv, parseJson or the parcel
 * constructor fill it, and toJson, toShareText and writeToParcel turn it back out. The add methods
 * append to the lists, dropping duplicate phones and emails but not jids, and the find methods
 * scan the lists in order and return the first match. A jid belongs to a phone when their phoneId
 * values are equal, which findPhoneByJid, the jid lookups and toJson depend on. The display name
 * is computed once and kept in cachedDisplayName, which both parsers preset from name.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.vtr.softphone.R;

import org.jivesoftware.smack.packet.Presence;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contact built from a CSV line, a JSON object or a parcel. Phones, emails and jids are kept as
 * lists, and a jid is tied to a phone when its phoneId equals the phone's.
 */
public final class ContactRecord extends ReflectiveToString implements android.os.Parcelable, Comparable   {
   /* Member Variables */
   public String lookupKey;
   public String name;
   public String firstName;
   public String lastName;
   /**
    * Boxed, and it must be non-null when writeToParcel unboxes it.
    */
   public Boolean starred;
   public ArrayList<ContactPhone> phones;
   public ArrayList<Email> emails;  
   public ArrayList<ContactAddress> jids;
   /**
    * Honoured by isVisible only while showing XMPP vcards is turned off.
    */
   public boolean hidden;
   /**
    * Not written to the parcel, so a parcelled copy has null here.
    */
   public Presence presence;
   public long lastContacted;
   public long profileId;
   public int sourceType;
   /**
    * Null means not yet computed. A null built name is stored as null and is therefore rebuilt on
    * the next call.
    */
   private String cachedDisplayName;
   
   /**
    * These tags are stored in sourceType and copied into each phone's contactId, each email's
    * sourceType and each jid's priority, so they record which parser built the entry.
    */
   private static final int SOURCE_CSV = 837483587;
   private static final int SOURCE_JSON = 837483588;
   
   /**
    * Raw Creator typed through Object; createFromParcel hands the parcel to the parcel
    * constructor.
    */
   public static final Parcelable.Creator<ContactRecord> CREATOR = new Parcelable.Creator() {
      @Override
      public final Object[] newArray(int size) {
         return new ContactRecord[size];
      }

      @Override
      public final Object createFromParcel(Parcel in) {
         return new ContactRecord(in);
      }
   };
   
   /* COMPARATOR
    */
   @Override
   public final int compareTo(@NonNull Object object)
   {
      // Throws ClassCastException for anything that is not a ContactRecord. Names compare without
      // case, so ann sorts before Bob. If either name lacks text the result is 0, a tie.
      ContactRecord item = (ContactRecord) object;
      if ((ValueChecks.hasText(this.name)) && (ValueChecks.hasText(item.name)))
      {
         return this.name.toUpperCase().compareTo(item.name.toUpperCase());
      }
      return 0;
   }
   
   /* PARCELABLE
    */
   @Override
   public final int describeContents()
   {
      return 0;
   }
   
   @Override
   public final void writeToParcel(Parcel parcel, int flags)
   {
      // The write order here must match the read order in the parcel constructor exactly. hidden,
      // presence and profileId are not written, so a copy read back has false, null and 0 for
      // them.
      parcel.writeInt(this.sourceType);
      // Unboxing a null starred throws here.
      parcel.writeByte((byte) (this.starred ? 1 : 0));
      parcel.writeTypedList(this.phones);
      parcel.writeTypedList(this.emails);
      parcel.writeTypedList(this.jids);
      parcel.writeString(this.name);
      parcel.writeString(this.firstName);
      parcel.writeString(this.lastName);
      parcel.writeString(this.cachedDisplayName);
      parcel.writeLong(this.lastContacted);
      parcel.writeString(this.lookupKey);
   }

   /**
    * starred starts as FALSE so writeToParcel can unbox it, and the lists start empty so the add
    * and find methods can iterate them.
    */
   public ContactRecord()
   {
      phones = new ArrayList<>();
      emails = new ArrayList<>();
      jids = new ArrayList<>();
      hidden = false;
      presence = null;
      starred = Boolean.FALSE;
   }

   public ContactRecord(Parcel parcel)
   {
      // Reads fields in the same order writeToParcel wrote them; any change to one side must be
      // mirrored in the other.
      this.sourceType = parcel.readInt();
      this.starred = (parcel.readByte() == 1);
      this.phones = new ArrayList<>();
      parcel.readTypedList(this.phones, ContactPhone.CREATOR);
      this.emails = new ArrayList<>();
      parcel.readTypedList(this.emails, Email.CREATOR);
      this.jids = new ArrayList<>();
      parcel.readTypedList(this.jids, ContactAddress.CREATOR);
      this.name = parcel.readString();
      this.firstName = parcel.readString();
      this.lastName = parcel.readString();
      this.cachedDisplayName = parcel.readString();
      this.lastContacted = parcel.readLong();
      this.lookupKey = parcel.readString();
   }
   
   public final boolean parseCsv(String csvValues)
   {
      try
      {
         if (ValueChecks.hasText(csvValues))
         {
            // Expects name,number, and extra fields are ignored; for example, Ann,+441234 gives
            // name Ann and one phone +441234. A line without a comma throws on data[1], which is
            // caught and gives false after name and sourceType are already set.
            String[] data = csvValues.split(",");
            this.name = data[0];
            this.cachedDisplayName = name;
            this.sourceType = SOURCE_CSV;
            
            ContactPhone phone = new ContactPhone();
            phone.number = data[1];
            // The normalised form goes in normalizedNumber, which is the field that
            // findPhoneByNormalised and addPhone use for matching.
            phone.normalizedNumber = NumberFormatter.normalize(phone.number); // normalised
            phone.contactId = this.sourceType;
        
            this.addPhone(phone);
            return true;
         }
      }
      catch (Exception largerEx)
      {
         largerEx.printStackTrace();
      }
      return false;
   }
   
   public final boolean parseJson(String json)
   {
      try
      {
         JSONObject data = new JSONObject(json);
         // name and numbers are required. A missing one throws JSONException, which is caught and
         // gives false, possibly after some fields or phones have been set.
         this.name = data.getString("name");
         this.cachedDisplayName = name;
         this.sourceType = SOURCE_JSON;
         
         // Phone numbers
         JSONArray numbersData = data.getJSONArray("numbers");
         for (int i = 0; i < numbersData.length(); i++)
         {
            JSONObject dataItem = numbersData.getJSONObject(i);
            
            ContactPhone phone = new ContactPhone();
            phone.normalizedNumber = dataItem.getString("e164");
            // For example, an "e164" of "441234" is stored as "441234" in normalizedNumber and as
            // "+441234" in number.
            phone.number = "+" + phone.normalizedNumber;
            // The array index becomes the phone's phoneId and the jid's phoneId, which is what
            // links the two. findPhoneById and findJidById rely on it, so it must be unique within
            // the contact.
            phone.phoneId = i;
            phone.contactId = this.sourceType;
            this.addPhone(phone);
            
            // Jid
            if ((dataItem.has("jid")) && (!dataItem.isNull("jid")))
            {
               ContactAddress address = new ContactAddress();
               address.jid = dataItem.getString("jid");
               address.phoneId = i;
               address.contactId = this.sourceType;
               this.addJid(address);
            }
         }
         // emails is optional; each entry is a plain address string.
         if (data.has("emails"))
         {
            JSONArray emailsData = data.getJSONArray("emails");
            for (int i = 0; i < emailsData.length(); i++)
            {
               String dataItem = emailsData.getString(i);
               
               Email email = new Email();
               email.address = dataItem;
               email.sourceType = this.sourceType;
               this.addEmail(email);
            }
         }
         return true;
      }
      catch (Exception largerEx)
      {
         largerEx.printStackTrace();
      }
      return false;
   }
   
   public final String getDisplayName()
   {
      // Records built by parseCsv or parseJson hit this cache at once, so their name is shown
      // without formatting.
      if (cachedDisplayName != null)
      {
         return cachedDisplayName;
      }
      
      String rawName = buildDisplayName();
      
      // If empty, return as-is
      if (!ValueChecks.hasText(rawName))
      {
         cachedDisplayName = rawName;
         return rawName;
      }
      
      // If formatting is disabled, cache raw value and exit.
      if  (!AppConfig.getInstance().isEnableDisplayNameFormatting())
      {
         cachedDisplayName = rawName;
         return rawName;
      }
      
      // Now format and cache.
      cachedDisplayName = AppComponent.toDisplayNumber(rawName);
      return cachedDisplayName;
   }
   
   private String buildDisplayName()
   {
      // A combined name needs both first and last name; otherwise, and for DISPLAY_NAME, name is
      // used. For example, first Ann and last Lee give Lee Ann under LAST_NAME_FIRST.
      NameOrder nameOrder = AppConfig.getInstance().getContactNameFormat();
      switch (nameOrder)
      {
         case FIRST_NAME_FIRST:
            if ((ValueChecks.hasText(this.firstName)) && (ValueChecks.hasText(this.lastName)))
            {
               return this.firstName + " " + this.lastName;
            }
            return name;
         case LAST_NAME_FIRST:
            if ((ValueChecks.hasText(this.firstName)) && (ValueChecks.hasText(this.lastName)))
            {
               return this.lastName + " " + this.firstName;
            }
            return name;
         case DISPLAY_NAME:
            return name;
         default:
            return name;
      }
   }
   
   private void addPhones(List<ContactPhone> items)
   {
      for (ContactPhone item : items)
      {
         addPhone(item);
      }
   }

   /**
    * Skips the item if any existing phone's normalised number equals the new item's
    * normalised normalizedNumber, so the check compares across the two fields. A null item throws.
    */
   public final void addPhone(ContactPhone item)
   {
      // Verification
      if (item == null)
      {
         throw new NullPointerException("Cannot add PhoneEntry object that is null!");
      }
      boolean found = false;
      // The loop does not stop at a match. A duplicate leaves the existing phone in place and the
      // new one is dropped without notice.
      for (ContactPhone entry : this.phones)
      {
         if (ValueChecks.textEquals(NumberFormatter.normalize(entry.number), NumberFormatter.normalize(item.normalizedNumber)))
         {
            found = true;
         }
      }
      // Add if item does not already exist
      if (!found)
      {
         this.phones.add(item);
      }
   }

   public final void addEmail(Email item)
   {
      // Verification
      if (item == null)
      {
         throw new NullPointerException("Cannot add Email object that is null!");
      }
      boolean found = false;
      for (Email entry : this.emails)
      {
         // Matching is on the exact address only, not sourceType; a duplicate is dropped without
         // notice.
         if (ValueChecks.textEquals(entry.address, item.address))
         {
            found = true;
         }
      }
      // Add if item does not already exist
      if (!found)
      {
         this.emails.add(item);
      }
   }

   public final void addJid(ContactAddress item)
   {
      // Verification
      if (item == null)
      {
         throw new NullPointerException("Cannot add jid object that is null!");
      }
      // No duplicate check here, so the same jid can be added more than once.
      this.jids.add(item);
   }

   private int compareNames(@NonNull ContactRecord item)
   {
      // Same ordering rule as compareTo, including the tie when a name lacks text.
      if ((ValueChecks.hasText(this.name)) && (ValueChecks.hasText(item.name)))
      {
         return this.name.toUpperCase().compareTo(item.name.toUpperCase());
      }
      return 0;
   }
   
   public final boolean isNameEqual(String queryName)
   {
      return ValueChecks.textEquals(this.name, queryName);
   }
   
   public final boolean hasPhone(String normalisedNumber) 
   {
      // Throws, rather than returning false, for an empty number.
      return findPhoneByNormalised(normalisedNumber) != null;
   }

   private boolean hasPhoneNumber(String queryNumber)
   {
      return findPhoneByNumber(queryNumber) != null;
   }

   public final boolean hasJid(String queryJid)
   {
      return findJid(queryJid) != null;
   }

   private boolean matchesQuery(String query)
   {
      // With an empty query and a named contact, contains on an empty string is true, so the
      // result is true. With no name, the empty query reaches filterPhone and throws.
      return (ValueChecks.hasText(this.name) && this.name.toLowerCase().contains(query.toLowerCase())) || filterPhone(query) != null;
   }
   
   private boolean nameContains(String query)
   {
      return ValueChecks.hasText(this.name) && this.name.toLowerCase().contains(query.toLowerCase());
   }
   
   private boolean matchesNumber(String query)
   {
      return filterPhone(query) != null;
   }
   
   /**
    * An empty or null argument throws NullPointerException instead of returning null. Matching is
    * exact against normalizedNumber, and the first hit wins.
    */
   public final ContactPhone findPhoneByNormalised(String normalisedNumber) 
   {  
      // Verification
      if (ValueChecks.isEmptyText(normalisedNumber))
      {
         throw new NullPointerException("Cannot match normalisedNumber that is null!");
      }
      ContactPhone matchedItem = null;
      if ((ValueChecks.hasText(normalisedNumber)) && (ValueChecks.hasListItems(this.phones)))
      {
         for (ContactPhone item : this.phones)
         {
            if ((item != null) && (ValueChecks.textEquals(normalisedNumber, item.normalizedNumber)))
            {
               matchedItem = item;
               break;
            }
         }
      }
      return matchedItem;
   }

   /**
    * Matches against either the display form (number) or the normalised form
    * (normalizedNumber).
    */
   public final ContactPhone findPhoneByNumber(String queryNumber)
   {  
      // Verification
      if (ValueChecks.isEmptyText(queryNumber))
      {
         throw new NullPointerException("Cannot match number that is null!");
      }
      ContactPhone matchedItem = null;
      if ((ValueChecks.hasText(queryNumber)) && (ValueChecks.hasListItems(this.phones)))
      {
         for (ContactPhone item : this.phones)
         {
            if (item != null)
            {
               // The first phone matching either form wins.
               if ((ValueChecks.textEquals(queryNumber, item.number)) || (ValueChecks.textEquals(queryNumber, item.normalizedNumber)))
               {
                  matchedItem = item;
                  break;
               }
            }
         }
      }
      return matchedItem;
   }
   
   public final ContactPhone findPhoneByJid(String queryJid)
   {
      // Verification
      if (ValueChecks.isEmptyText(queryJid))
      {
         throw new NullPointerException("Cannot match jid that is null!");
      }
      ContactPhone matchedItem = null;
      // Returns null when the jid is unknown or no phone shares its phoneId.
      ContactAddress address = findJid(queryJid);
      if (address != null)
      {
         matchedItem = findPhoneById(address.phoneId);
      }
      return matchedItem;
   }
   
   /* Find a phone number with account id
    * This method requires unique id's per 
    * contact to work correctly.
    */
   public final ContactPhone findPhoneById(int id)
   {  
      // If phoneIds repeat within the contact, only the first phone with the id is reachable.
      ContactPhone matchedItem = null;
      if (ValueChecks.hasListItems(this.phones))
      {
         for (ContactPhone item : this.phones)
         {
            if ((item != null) && ((item.phoneId == id)))
            {
               matchedItem = item;
               break;
            }
         }
      }
      return matchedItem;
   }
   
   public final ContactAddress findJid(String queryJid)
   {
      // Verification
      if (ValueChecks.isEmptyText(queryJid))
      {
         throw new NullPointerException("Cannot match jid that is null!");
      }
      
      String finalJid = queryJid;
      // A bare local part such as alice gets @ and the configured server appended. The result is
      // then reduced to its bare form, so any resource is dropped before matching. Stored jids are
      // compared exactly, so they match only if stored in that same bare form.
      if (!finalJid.contains("@"))
      {
         finalJid = finalJid + "@" + AppConfig.getInstance().getStringById(R.string.xmpp_server);
      }
      finalJid = JidUtils.getBareJid(finalJid);
      
      ContactAddress matchedItem = null;
      if (ValueChecks.hasListItems(this.jids))
      {
         for (ContactAddress item : this.jids)
         {
            if ((item != null) && (ValueChecks.textEquals(finalJid, item.jid)))
            {
               matchedItem = item;
               break;
            }
         }
      }
      return matchedItem;
   }   
   
   private ContactAddress findJidByNumber(String phoneNumber)
   {
      // Throws for an empty number through findPhoneByNumber; otherwise returns the first jid
      // sharing the matched phone's phoneId.
      ContactPhone phone = findPhoneByNumber(phoneNumber);
      if ((phone != null) && (ValueChecks.hasListItems(this.jids)))
      {
         for (ContactAddress item : this.jids)
         {
            if (item.phoneId == phone.phoneId)
            {
               return item;
            }
         }
      }
      return null;
   }
   
   public final ContactAddress findJidForPhone(ContactPhone phone)
   {
      // Pairs by phoneId only, so a null phone or an empty jid list gives null.
      if ((phone != null) && (ValueChecks.hasListItems(this.jids)))
      {
         for (ContactAddress item : this.jids)
         {
            if (item.phoneId == phone.phoneId)
            {
               return item;
            }
         }
      }
      return null;
   }
   
   public final ContactAddress findJidById(int id)
   {
      // Same pairing as findJidForPhone but starting from an id; toJson uses it to attach each
      // phone's jid.
      ContactAddress entryItem = null;
      if (ValueChecks.hasListItems(this.jids))
      {
         for (ContactAddress item : this.jids)
         {
            if ((item != null) && (item.phoneId == id))
            {
               entryItem = item;
               break;
            }
         }
      }
      return entryItem;
   }
   
   /**
    * Prefix match on "+" plus normalizedNumber against the stripped query. For example, "+4412"
    * matches a stored "441234".
    */
   private ContactPhone filterPhone(String normalisedNumber)
   {
      // Verification
      if (ValueChecks.isEmptyText(normalisedNumber))
      {
         throw new NullPointerException("Cannot filter number that is null!");
      }
      ContactPhone matchedItem = null;
      if ((ValueChecks.hasListItems(this.phones)) && (ValueChecks.hasText(normalisedNumber)))
      {
         // If stripping leaves nothing, no phone is compared and null is returned.
         String numberStripped = NumberFormatter.stripFormatting(normalisedNumber);
         if ((ValueChecks.hasText(numberStripped)))
         {
            for (ContactPhone item : this.phones)
            {
               if ((item != null) && (ValueChecks.hasText(item.normalizedNumber)) && (("+" + item.normalizedNumber).startsWith(numberStripped) || ("+" + item.normalizedNumber).equals(numberStripped)))
               {
                  matchedItem = item;
                  break;
               }
            }
         }
      }
      return matchedItem;
   }
   
   private boolean hasJids()
   {
      return ValueChecks.hasListItems(this.jids);
   }
   
   public final boolean isVisible()
   {
      // With vcards shown, hidden contacts are listed too.
      if (AppConfig.getInstance().isShowXmppVcards())
      {
         return true;
      }
      else
      {
         return !this.hidden;
      }
   }

   @Override
   public final boolean equals(Object o)
   {
      if (this == o) 
      {
         return true;
      }
      if ((o == null) || (getClass() != o.getClass())) 
      {
         return false;
      }
      ContactRecord item = (ContactRecord) o;
      // Only sourceType, the three name fields and starred are compared. Phones, emails, jids and
      // lookupKey are not, so two records differing only in numbers are equal; hashCode uses the
      // same five fields.
      return 
            (Objects.equals(this.sourceType, item.sourceType)) && 
            (Objects.equals(this.name, item.name)) && 
            (Objects.equals(this.firstName, item.firstName)) && 
            (Objects.equals(this.lastName, item.lastName)) && 
            (Objects.equals(this.starred, item.starred));
   }

   @Override
   public final int hashCode()
   {
      return Objects.hash(this.name, this.sourceType, this.firstName, this.lastName, this.starred);
   }
   
   public final String toJson()
   {
      try
      {
         JSONObject item = new JSONObject();
         // name comes from getDisplayName, so it may be the formatted or combined form rather than
         // the raw name field.
         item.put("name", getDisplayName());
         
         JSONArray numbers = new JSONArray();
         JSONArray emails = new JSONArray();
         
         // Phones
         for (ContactPhone phone : this.phones)
         {
            // The phone's jid is found through the shared phoneId; without one, both jid and sip
            // are written as JSON null.
            ContactAddress address = findJidById(phone.phoneId);
            
            JSONObject data = new JSONObject();
            data.put("e164", phone.normalizedNumber);
            if (address != null)
            {
               data.put("jid", address.jid);
               // sip carries the same value as jid.
               data.put("sip", address.jid);
            }
            else
            {
               data.put("jid", JSONObject.NULL);
               data.put("sip", JSONObject.NULL);
            }
            
            numbers.put(data);
         }
         
         // Emails
         for (Email email : this.emails)
         {
            emails.put(email.address);
         }
         
         // Combine
         if (numbers.length() > 0) 
         {
            // Empty lists are left out entirely. parseJson requires numbers, so JSON from a
            // contact with no phones does not parse back.
            item.put("numbers", numbers);
         }
         if (emails.length() > 0)
         {
            item.put("emails", emails);
         }
         return item.toString();
      }
      catch (Exception largerEx)
      {
         largerEx.printStackTrace();
      }
      // Any failure while building the JSON is logged and yields null instead of a partial string.
      return null;
   }
   
   public final String toShareText()   
   {
      try
      {
         StringBuilder builder = new StringBuilder();
         
         // Display name
         builder.append(getDisplayName());
         builder.append("\n");
         
         // Phone numbers
         builder.append("Tel: ");
         // With no phones, the "Tel: " label is still written but no newline follows it. A null
         // number throws and makes the method return null.
         for (int i = 0; i < this.phones.size(); i++)
         {
            // Whitespace is removed from each number, so +44 12 34 becomes +441234.
            builder.append(this.phones.get(i).number.replaceAll("\\s", ""));
            if (i < this.phones.size() - 1)
            {
               builder.append(", ");
            }
            else
            {
               builder.append("\n");
            }
         }
         
         // Emails
         if (ValueChecks.hasListItems(this.emails))
         {
            // Emails are joined with commas and no trailing newline. A full result reads Ann,
            // newline, Tel: +441234, newline, Email: x.
            builder.append("Email: ");
            for (int i = 0; i < this.emails.size(); i++)
            {
               builder.append(this.emails.get(i).address);
               if (i < this.emails.size() - 1)
               {
                  builder.append(", ");
               }
            }
         }
         
         return builder.toString();
      }
      catch (Exception largerEx)
      {
         largerEx.printStackTrace();
      }
      return null;
   }

   public final boolean isSelf()
   {
      try
      {
         if (ValueChecks.hasListItems(jids))
         {
            // Only the first jid is checked against this account's bare jid; later jids are
            // ignored.
            if (ValueChecks.textEquals(jids.get(0).jid, AppConfig.getInstance().getXmppBareJid()))
            {
               return true;
            }
         }
         return false;
      }
      catch (Exception largerEx)
      {
        // Any exception while checking counts as not self.
        return false;
      }
   }
   
   /**
    * The value comes from AppConfig, and buildDisplayName reads it to choose how first and last
    * names are joined.
    */
   public enum NameOrder
   {
      FIRST_NAME_FIRST,
      LAST_NAME_FIRST,
      DISPLAY_NAME
   }
}
