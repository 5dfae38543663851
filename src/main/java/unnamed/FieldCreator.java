/*
 * Rebuilds a FastJsonResponse.Field2 from a parcel. It reads nine tagged fields (version, input
 * type and array flag, output type and array flag, output name, field id, type name and an
 * optional ConverterWrapper) and then passes them to the Field2 constructor.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class FieldCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int i) {
        return new FastJsonResponse.Field2[i];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        String typeName = null;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        ConverterWrapper converterWrapper = null;
        String outName = null;
        boolean outArray = false;
        int fieldId = 0;
        boolean inArray = false;
        int outType = 0;
        int inType = 0;
        int version = 0;
        // Loops until the position reaches the end offset returned by validateObjectHeader. Each
        // case reads one value for the id in the header's low 16 bits.
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            switch (0xffff & readInt) {
                case 1:
                    version = SafeParcelReader.readInt(parcel, readInt);
                    break;
                case 2:
                    inType = SafeParcelReader.readInt(parcel, readInt);
                    break;
                case 3:
                    inArray = SafeParcelReader.readBoolean(parcel, readInt);
                    break;
                case 4:
                    outType = SafeParcelReader.readInt(parcel, readInt);
                    break;
                case 5:
                    outArray = SafeParcelReader.readBoolean(parcel, readInt);
                    break;
                case 6:
                    outName = SafeParcelReader.createString(parcel, readInt);
                    break;
                case 7:
                    fieldId = SafeParcelReader.readInt(parcel, readInt);
                    break;
                case 8:
                    typeName = SafeParcelReader.createString(parcel, readInt);
                    break;
                // The converter is itself a nested parcelable, decoded with
                // ConverterWrapper.CREATOR. When id 9 is absent it stays null.
                case 9:
                    converterWrapper = SafeParcelReader.createParcelable(parcel, readInt, ConverterWrapper.CREATOR);
                    break;
                // Unknown ids are skipped instead of failing the read, so a parcel with extra
                // fields still decodes.
                default:
                    SafeParcelReader.skipUnknownField(parcel, readInt);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Argument order follows the constructor's parameters, not the order in which fields
        // arrived. Any missing id passes 0, false or null.
        return new FastJsonResponse.Field2(version, inType, inArray, outType, outArray, outName, fieldId, typeName, converterWrapper);
    }
}
