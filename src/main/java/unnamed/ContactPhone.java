package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.Iterator;

@SuppressWarnings("unused")
public final class ContactPhone extends ReflectiveToString implements Parcelable
{
    // ATTRIBUTES

    public String primaryValue;
    public String secondaryValue;

    public int category;
    public int kindCode;
    public int accountId;
    public String label;

    // CONSTRUCTORS

    public ContactPhone()
    {
    }

    /**
     * Field read order must match writeToParcel exactly; Parcel has no field names.
     */
    public ContactPhone(Parcel in)
    {
        this.primaryValue = in.readString();
        this.secondaryValue = in.readString();
        this.category = in.readInt();
        this.kindCode = in.readInt();
        this.accountId = in.readInt();
        this.label = in.readString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.primaryValue);
        dest.writeString(this.secondaryValue);
        dest.writeInt(this.category);
        dest.writeInt(this.kindCode);
        dest.writeInt(this.accountId);
        dest.writeString(this.label);
    }

    /**
     * Equality uses only accountId and kindCode; numbers, label and category are ignored.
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
            result = (this.accountId == types.accountId) &&
                    (this.kindCode == types.kindCode);
        }

        return result;
    }

    /**
     * Same two fields as equals, so equal objects hash alike. Example: accountId 2, kindCode 5
     * gives 31*2+5 = 67.
     */
    @Override
    public int hashCode()
    {
        int result = this.accountId;
        result = 31 * result + this.kindCode;

        return result;
    }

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
     * Falls back to secondaryValue only when primaryValue has no text; returns null when neither
     * does.
     */
    public String getDisplayName()
    {
        String displayName = null;

        if (ValueChecks.hasText(this.primaryValue)) {
            if (AppConfig.getInstance().isEnableDisplayNumberFormatting()) {
                displayName = NumberFormatter.format(this.primaryValue);
            } else {
                displayName = this.primaryValue;
            }
        } else if (ValueChecks.hasText(this.secondaryValue)) {
            if (AppConfig.getInstance().isEnableDisplayNumberFormatting()) {
                displayName = NumberFormatter.format(this.secondaryValue);
            } else {
                displayName = this.secondaryValue;
            }
        }

        return displayName;
    }

    /**
     * A label from the store wins over the number; a SIP-URI label is formatted only when name
     * formatting is enabled.
     */
    public String getDisplayText()
    {
        String displayName = null;
        ContactStore.getInstance();
        String numberLabel = ContactStore.getContactName(this.kindCode);

        if (AppConfig.getInstance().isEnableDisplayNameFormatting() && AppComponent.isValidSipUri(numberLabel)) {
            displayName = AppComponent.toDisplayNumber(numberLabel);
        } else if (ValueChecks.hasText(numberLabel)) {
            displayName = numberLabel;
        } else {
            displayName = getDisplayName();
        }

        return displayName;
    }

    /**
     * Branches are tried in order, so a value matching several checks takes the first one.
     */
    public String getFormattedAddress()
    {
        String mFormattedAddress;
        boolean externalNumber = true;

        if (NumberFormatter.isPhoneNumber(this.primaryValue)) {
            String number = this.primaryValue;
            ContactStore.getInstance();
            int accountId = this.accountId;
            boolean internalNumber = false;

            // internal when any stored contact holds a number of the same account
            if (!ContactStore.isLoading()) {
                // Labelled so the first matching account number ends both loops.
                contactLoop:
                for (int index = 0; index < ContactStore.contacts.size(); index++) {
                    SparseArray<ContactRecord> contacts = ContactStore.contacts;
                    ContactRecord contact = contacts.get(contacts.keyAt(index));

                    if (contact != null && ValueChecks.hasListItems(contact.phones)) {
                        Iterator<ContactPhone> iterator = contact.phones.iterator();

                        while (iterator.hasNext()) {
                            ContactPhone contactNumber = iterator.next();

                            if (contactNumber != null && contactNumber.accountId == accountId) {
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
        } else if (AppComponent.isValidSipUri(this.primaryValue)) {
            mFormattedAddress = AppComponent.toDisplayNumber(this.primaryValue);
        } else if (AppComponent.isValidSipAddress(this.primaryValue)) {
            mFormattedAddress = AppComponent.toDisplayNumber(this.primaryValue);
        } else if (AppComponent.isValidBareSipUri(this.primaryValue)) {
            mFormattedAddress = AppComponent.toDisplayNumber(this.primaryValue);
        } else if (AppComponent.isPlainNumber(this.primaryValue)) {
            mFormattedAddress = this.primaryValue;
        } else {
            mFormattedAddress = this.primaryValue;
        }

        return mFormattedAddress;
    }
}
