/*
 * Holds a contact id, a phone id and an address split into jid and resource, and passes them
 * between Android components as a Parcelable. An instance is built from a raw address string,
 * which JidUtils.buildJidValues splits, or from a Parcel. writeToParcel and the Parcel-reading
 * code must use the same field order. getDisplayJid formats the jid for display only when a config
 * flag allows it.
 */
package unnamed;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import net.vtr.softphone.R;

public final class ContactAddress extends ReflectiveToString implements Parcelable {
    /**
     * Android calls this to rebuild instances; createFromParcel goes through the Parcel
     * constructor, so it keeps that constructor's field order.
     */
    public static final Parcelable.Creator<ContactAddress> CREATOR = new Parcelable.Creator() {
        private static ContactAddress fromParcel(Parcel source) {
            return new ContactAddress(source);
        }

        private static ContactAddress[] newArrayOf(int size) {
            return new ContactAddress[size];
        }

        @Override
        public final Object createFromParcel(Parcel parcel) {
            return new ContactAddress(parcel);
        }

        @Override
        public final Object[] newArray(int n) {
            return new ContactAddress[n];
        }
    };
    public int phoneId;
    public String jid;
    public int contactId;
    public String resource;

    public ContactAddress() {
    }

    public ContactAddress(int contactId, int phoneId, String address) {
        this.contactId = contactId;
        this.phoneId = phoneId;
        this.parseAddress(address);
    }

    /**
     * Fields are read in the same order writeToParcel writes them: contactId, phoneId, jid, resource.
     * Reordering either side breaks the round trip.
     */
    public ContactAddress(Parcel source) {
        this.contactId = source.readInt();
        this.phoneId = source.readInt();
        this.jid = source.readString();
        this.resource = source.readString();
    }

    private void parseAddress(String address) {
        // ContentValues.getAsString returns null for a missing key, so jid or resource can end up
        // null.
        ContentValues values = JidUtils.buildJidValues(address);
        this.jid = values.getAsString("jid");
        this.resource = values.getAsString("resource");
    }

    /**
     * Must keep the same read order as the Parcel constructor and writeToParcel.
     */
    private void readFromParcel(Parcel source) {
        this.contactId = source.readInt();
        this.phoneId = source.readInt();
        this.jid = source.readString();
        this.resource = source.readString();
    }

    @Override
    public final int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    public final String getDisplayJid() {
        // Both the flag and a valid SIP jid are needed; otherwise the raw jid, possibly null, is
        // returned.
        if (AppConfig.getInstance().getBooleanById(R.bool.enable_display_jid_formatting) && AppComponent.isValidSipAddress(this.jid)) {
            return AppComponent.normalizeUserAddress(this.jid);
        }
        return this.jid;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int n) {
        parcel.writeInt(this.contactId);
        parcel.writeInt(this.phoneId);
        parcel.writeString(this.jid);
        parcel.writeString(this.resource);
    }
}
