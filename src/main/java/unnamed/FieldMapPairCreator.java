/*
 * Decodes a FieldMapPair: the version from id 1, the name from id 2 and the nested Field2 from id
 * 3 via Field2.CREATOR.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class FieldMapPairCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int i) {
        return new FieldMapPair[i];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String fieldName = null;
        int version = 0;
        FastJsonResponse.Field2 field = null;
        // Loops until the end offset from the object header. Ids may arrive in any order, and a
        // missing one leaves version 0 or a null name or field.
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            // Masking with 0xffff takes the field id from the header. Ids other than 1 to 3 fall
            // to the default branch and are skipped.
            switch (0xffff & readInt) {
                case 1:
                    version = SafeParcelReader.readInt(parcel, readInt);
                    break;
                case 2:
                    fieldName = SafeParcelReader.createString(parcel, readInt);
                    break;
                case 3:
                    field = SafeParcelReader.createParcelable(parcel, readInt, FastJsonResponse.Field2.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, readInt);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new FieldMapPair(version, fieldName, field);
    }
}
