/*
 * Decodes a ParcelWithDictionary: the version from id 1, a nested Parcel from id 2 and a
 * FieldMappingDictionary from id 3, the last decoded through FieldMappingDictionary.CREATOR.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelWithDictionaryCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int i) {
        return new ParcelWithDictionary[i];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        FieldMappingDictionary fieldMappingDictionary = null;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        Parcel innerParcel = null;
        int version = 0;
        // Walks tagged fields until the end offset from the header. Unknown ids are skipped
        // instead of failing the read.
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            switch (0xffff & readInt) {
                case 1:
                    version = SafeParcelReader.readInt(parcel, readInt);
                    break;
                case 2:
                    // createParcel yields a Parcel object separate from the one this loop is
                    // walking.
                    innerParcel = SafeParcelReader.createParcel(parcel, readInt);
                    break;
                case 3:
                    fieldMappingDictionary = SafeParcelReader.createParcelable(parcel, readInt, FieldMappingDictionary.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, readInt);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Missing fields reach the constructor as version 0 or null.
        return new ParcelWithDictionary(version, innerParcel, fieldMappingDictionary);
    }
}
