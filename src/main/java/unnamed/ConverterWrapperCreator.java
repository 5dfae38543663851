/*
 * Rebuilds a ConverterWrapper from a parcel by walking its fields up to the end position that
 * readHeader returns.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ConverterWrapperCreator implements Parcelable.Creator {
    @Override

    public final Object[] newArray(int i) {
        return new ConverterWrapper[i];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.readHeader(parcel);
        int versionCode = 0;
        StringToIntConverter stringToIntConverter = null;
        while (parcel.dataPosition() < end) {
            int header = parcel.readInt();
            // The low 16 bits of each field header pick the field; the full header still goes to
            // the read and skip helpers.
            int fieldId = 65535 & header;
            switch (fieldId) {
                case 2: {
                    stringToIntConverter = SafeParcelReader.readParcelable(parcel, header, StringToIntConverter.CREATOR);
                    break;
                }
                case 1: {
                    versionCode = SafeParcelReader.readInt(parcel, header);
                    break;
                }
                default: {
                    // Ids it does not know are skipped, so extra fields do not stop the loop.
                    SafeParcelReader.skipUnknownField(parcel, header);
                }
            }
        }
        SafeParcelReader.finishHeader(parcel, end);
        // Fields that were not present keep their defaults: version 0 and a null converter.
        return new ConverterWrapper(versionCode, stringToIntConverter);
    }

}
