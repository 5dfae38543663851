/*
 * Decodes a FieldMappingDictionaryEntry: the version at id 1, the class name at id 2 and the
 * FieldMapPair list at id 3, with each pair rebuilt by FieldMapPair.CREATOR.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class FieldMappingDictionaryEntryCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int i) {
        return new FieldMappingDictionaryEntry[i];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        ArrayList fields = null;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String className = null;
        int version = 0;
        // Reads until the object's end offset. A missing field leaves version 0 or a null name or
        // list, and an unknown id is skipped so extra fields do not stop the read.
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            switch (0xffff & readInt) {
                case 1:
                    version = SafeParcelReader.readInt(parcel, readInt);
                    break;
                case 2:
                    className = SafeParcelReader.createString(parcel, readInt);
                    break;
                case 3:
                    fields = SafeParcelReader.createTypedList(parcel, readInt, FieldMapPair.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, readInt);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new FieldMappingDictionaryEntry(version, className, fields);
    }
}
