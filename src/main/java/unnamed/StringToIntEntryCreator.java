/*
 * Rebuilds a StringToIntEntry from a parcel by reading fields up to the end that readHeader gives:
 * field 1 is the version, field 2 the key and field 3 the value.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class StringToIntEntryCreator implements Parcelable.Creator {
    @Override

    public final Object[] newArray(int i) {
        return new StringToIntConverter.StringToIntEntry[i];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.readHeader(parcel);
        int versionCode = 0;
        int value = 0;
        String key = null;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // Field order in the parcel does not matter, because each header's low 16 bits choose
            // the case.
            int fieldId = header & 65535;
            switch (fieldId) {
                case 3: {
                    value = SafeParcelReader.readInt(parcel, header);
                    break;
                }
                case 2: {
                    key = SafeParcelReader.readString(parcel, header);
                    break;
                }
                case 1: {
                    versionCode = SafeParcelReader.readInt(parcel, header);
                    break;
                }
                default: {
                    // Any other id is skipped, and the loop moves on to the next field.
                    SafeParcelReader.skipUnknownField(parcel, header);
                }
            }
        }
        SafeParcelReader.finishHeader(parcel, end);
        // Absent fields keep their defaults: version 0, key null and value 0.
        return new StringToIntConverter.StringToIntEntry(versionCode, key, value);
    }

}
