/*
 * Decodes a FieldMappingDictionary: the version from id 1, the list of FieldMappingDictionaryEntry
 * objects from id 2 and the root class name from id 3. These go to the parcel constructor, which
 * rebuilds the nested maps and sets owners.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class FieldMappingDictionaryCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int i) {
        return new FieldMappingDictionary[i];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        ArrayList entries = null;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String rootClassName = null;
        int version = 0;
        // Ids can arrive in any order, and unknown ones are skipped until the end offset is
        // reached.
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            switch (0xffff & readInt) {
                case 1:
                    version = SafeParcelReader.readInt(parcel, readInt);
                    break;
                case 2:
                    entries = SafeParcelReader.createTypedList(parcel, readInt, FieldMappingDictionaryEntry.CREATOR);
                    break;
                case 3:
                    rootClassName = SafeParcelReader.createString(parcel, readInt);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, readInt);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // If id 3 never appeared, rootClassName is still null here and the constructor's non-null
        // check rejects it.
        return new FieldMappingDictionary(version, entries, rootClassName);
    }
}
