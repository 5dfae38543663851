/*
 * Rebuilds a StringToIntConverter from a parcel. It reads the version from field 1 and the entry
 * list from field 2, skipping any other field. Both go to the annotated constructor, which refills
 * the forward and reverse maps.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class StringToIntConverterCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int i) {
        return new StringToIntConverter[i];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.readHeader(parcel);
        int versionCode = 0;
        ArrayList<StringToIntConverter.StringToIntEntry> arrayList = null;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            int fieldId = 65535 & header;
            switch (fieldId) {
                case 2: {
                    // Each list element is read with StringToIntEntry.CREATOR, the same type
                    // writeToParcel writes out.
                    arrayList = SafeParcelReader.readTypedList(parcel, header, StringToIntConverter.StringToIntEntry.CREATOR);
                    break;
                }
                case 1: {
                    versionCode = SafeParcelReader.readInt(parcel, header);
                    break;
                }
                default: {
                    SafeParcelReader.skipUnknownField(parcel, header);
                }
            }
        }
        SafeParcelReader.finishHeader(parcel, end);
        // The version stays 0 when field 1 is absent; a repeated field keeps the last value read.
        return new StringToIntConverter(versionCode, arrayList);
    }

}
