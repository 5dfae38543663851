/*
 * Parcelable holder for a field converter, where the only supported kind is StringToIntConverter.
 * wrap builds one with version 1 from a local converter. ConverterWrapperCreator rebuilds it from
 * a parcel through the annotated constructor. writeToParcel writes the version as field 1 and the
 * converter as field 2, the same ids the creator reads.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

@SafeParcelAnnotations.Class(a = "ConverterWrapperCreator")
public final class ConverterWrapper extends SafeParcelable {


    public static final Parcelable.Creator<ConverterWrapper> CREATOR = new ConverterWrapperCreator();
    @SafeParcelAnnotations.VersionField(a = 1)
    private final int versionCode;
    @SafeParcelAnnotations.Field(a = 2, b = "getStringToIntConverter")
    public final StringToIntConverter stringToIntConverter;

    @SafeParcelAnnotations.Constructor
    ConverterWrapper(@SafeParcelAnnotations.ConstructorParam(a = 1) int versionCode, @SafeParcelAnnotations.ConstructorParam(a = 2) StringToIntConverter converter) {
        this.versionCode = versionCode;
        this.stringToIntConverter = converter;
    }


    private ConverterWrapper(StringToIntConverter converter) {
        this.versionCode = 1;
        this.stringToIntConverter = converter;
    }

    /**
     * Any other converter, including null since instanceof fails on null, throws
     * IllegalArgumentException.
     */
    public static ConverterWrapper wrap(FastJsonResponse.FieldConverter<?, ?> fieldConverter) {
        if (fieldConverter instanceof StringToIntConverter) {
            return new ConverterWrapper((StringToIntConverter) fieldConverter);
        }
        throw new IllegalArgumentException("Unsupported safe parcelable field converter class.");
    }

    /**
     * Throws instead of returning null when no converter came through the parcel.
     */
    private FastJsonResponse.FieldConverter<?, ?> getWrappedConverter() {
        if (this.stringToIntConverter != null) {
            return this.stringToIntConverter;
        }
        throw new IllegalStateException("There was no converter wrapped in this ConverterWrapper.");
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int header = SafeParcelWriter.beginObjectHeader(parcel, 20293);
        SafeParcelWriter.writeInt(parcel, 1, this.versionCode);
        SafeParcelWriter.writeParcelable(parcel, 2, this.stringToIntConverter, i);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }
}
