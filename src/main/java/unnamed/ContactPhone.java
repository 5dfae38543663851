/*
 * Phone entry of a contact that Android can pass between components as a Parcelable. Equality
 * rests on the phone and contact ids alone. The display helpers turn the raw number into text for
 * the user, consulting AppConfig switches and the contact names and records held in ContactStore.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.Iterator;

@SuppressWarnings("unused")
public final class ContactPhone extends ReflectiveToString implements Parcelable
{
    // ATTRIBUTES

    public String number;
    /**
     * getDisplayNumber reads this only when number has no text.
     */
    public String normalizedNumber;

    public int type;
    /**
     * getDisplayLabel uses this to look up the contact name in ContactStore, and it is one of the
     * two fields in equality.
     */
    public int contactId;
    /**
     * getFormattedAddress treats the number as internal when any stored contact lists a phone with
     * this id.
     */
    public int phoneId;
    public String countryCode;

    // CONSTRUCTORS

    public ContactPhone()
    {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing one order without the
     * other shifts every later value into the wrong field.
     */
    public ContactPhone(Parcel in)
    {
        this.number = in.readString();
        this.normalizedNumber = in.readString();
        this.type = in.readInt();
        this.contactId = in.readInt();
        this.phoneId = in.readInt();
        this.countryCode = in.readString();
    }

    @Override
    public int describeContents()
    {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.number);
        dest.writeString(this.normalizedNumber);
        dest.writeInt(this.type);
        dest.writeInt(this.contactId);
        dest.writeInt(this.phoneId);
        dest.writeString(this.countryCode);
    }

    /**
     * Equality uses only phoneId and contactId; the numbers, country code and type are ignored.
     */
    @Override
    public boolean equals(Object object)
    {
        boolean result;

        // Same OBJECT reference
        if (this == object) {
            result = true;
        } else if (object == null || this.getClass() != object.getClass()) {
            // different class or NULL object
            result = false;
        } else {
            ContactPhone types = (ContactPhone) object;
            result = (this.phoneId == types.phoneId) &&
                    (this.contactId == types.contactId);
        }

        return result;
    }

    /**
     * Same two fields as equals, so equal objects hash alike. Example: phoneId 2, contactId 5
     * gives 31*2+5 = 67.
     */
    @Override
    public int hashCode()
    {
        int result = this.phoneId;
        result = 31 * result + this.contactId;

        return result;
    }

    /**
     * Android rebuilds instances through this public static field; createFromParcel delegates to
     * the Parcel constructor.
     */
    public static final Parcelable.Creator<ContactPhone> CREATOR = new Parcelable.Creator<ContactPhone>()
    {
        @Override
        public ContactPhone createFromParcel(Parcel parcel)
        {
            return new ContactPhone(parcel);
        }

        @Override
        public ContactPhone[] newArray(int size)
        {
            return new ContactPhone[size];
        }
    };

    /**
     * Falls back to normalizedNumber only when number has no text; returns null when neither
     * does.
     */
    public String getDisplayNumber()
    {
        String displayName = null;

        if (ValueChecks.hasText(this.number)) {
            // NumberFormatter is applied only when the display-number switch in AppConfig is on;
            // otherwise the raw text is returned.
            if (AppConfig.getInstance().isEnableDisplayNumberFormatting()) {
                displayName = NumberFormatter.format(this.number);
            } else {
                displayName = this.number;
            }
        } else if (ValueChecks.hasText(this.normalizedNumber)) {
            if (AppConfig.getInstance().isEnableDisplayNumberFormatting()) {
                displayName = NumberFormatter.format(this.normalizedNumber);
            } else {
                displayName = this.normalizedNumber;
            }
        }

        return displayName;
    }

    public String getDisplayLabel()
    {
        String displayName = null;
        // The returned instance is discarded; only the static getContactName lookup below is used.
        ContactStore.getInstance();
        String numberLabel = ContactStore.getContactName(this.contactId);

        // When name formatting is on, a contact name that is a valid SIP URI is shown as a number.
        // Any other name with text is shown as is, and a contact without a name falls back to
        // getDisplayNumber.
        if (AppConfig.getInstance().isEnableDisplayNameFormatting() && AppComponent.isValidSipUri(numberLabel)) {
            displayName = AppComponent.toDisplayNumber(numberLabel);
        } else if (ValueChecks.hasText(numberLabel)) {
            displayName = numberLabel;
        } else {
            displayName = getDisplayNumber();
        }

        return displayName;
    }

    public String getFormattedAddress()
    {
        String mFormattedAddress;
        // Starts out external; only the contact scan below can mark the number internal, and the
        // flag is passed on to NumberFormatter.format.
        boolean externalNumber = true;

        if (NumberFormatter.isPhoneNumber(this.number)) {
            String number = this.number;
            ContactStore.getInstance();
            int phoneId = this.phoneId;
            boolean internalNumber = false;

            // internal when any stored contact holds a number of the same account
            if (!ContactStore.isLoading()) {
                // While ContactStore is loading the scan is skipped, so the number is formatted as
                // external. The label lets a match exit both loops at once.
                contactLoop:
                for (int index = 0; index < ContactStore.contacts.size(); index++) {
                    SparseArray<ContactRecord> contacts = ContactStore.contacts;
                    ContactRecord contact = contacts.get(contacts.keyAt(index));

                    if (contact != null && ValueChecks.hasListItems(contact.phones)) {
                        Iterator<ContactPhone> iterator = contact.phones.iterator();

                        while (iterator.hasNext()) {
                            ContactPhone contactNumber = iterator.next();

                            // Matching uses phoneId only; the number text is never compared.
                            if (contactNumber != null && contactNumber.phoneId == phoneId) {
                                internalNumber = true;
                                break contactLoop;
                            }
                        }
                    }
                }
            }

            if (internalNumber) {
                externalNumber = false;
            }
            mFormattedAddress = AppComponent.toDisplayNumber(NumberFormatter.format(number, externalNumber));
        } else if (AppComponent.isValidSipUri(this.number)) {
            // Values that are not phone numbers go through the SIP checks in turn. A valid SIP
            // URI, SIP address or bare SIP URI is converted by toDisplayNumber, while plain
            // numbers and anything else are returned unchanged.
            mFormattedAddress = AppComponent.toDisplayNumber(this.number);
        } else if (AppComponent.isValidSipAddress(this.number)) {
            mFormattedAddress = AppComponent.toDisplayNumber(this.number);
        } else if (AppComponent.isValidBareSipUri(this.number)) {
            mFormattedAddress = AppComponent.toDisplayNumber(this.number);
        } else if (AppComponent.isPlainNumber(this.number)) {
            mFormattedAddress = this.number;
        } else {
            mFormattedAddress = this.number;
        }

        return mFormattedAddress;
    }
}
