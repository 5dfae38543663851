/*
 * Rebuilds a FavaDiagnosticsEntity from a parcel by walking its tagged fields up to the object's
 * end offset: id 1 is the version, id 2 the name and id 3 the integer value.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.server.FavaDiagnosticsEntity;

public final class FavaDiagnosticsEntityCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int i) {
        return new FavaDiagnosticsEntity[i];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        String name = null;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int value = 0;
        int version = 0;
        // Fields may come in any order. An id that never appears keeps its default of 0 or null,
        // and unknown ids are skipped rather than rejected.
        while (parcel.dataPosition() < end) {
            int readInt = parcel.readInt();
            // Only the low 16 bits of the header pick the field, so a header of 0x00080003 lands
            // in case 3. The unmasked header is still passed to each read call.
            switch (0xffff & readInt) {
                case 1:
                    version = SafeParcelReader.readInt(parcel, readInt);
                    break;
                case 2:
                    name = SafeParcelReader.createString(parcel, readInt);
                    break;
                case 3:
                    value = SafeParcelReader.readInt(parcel, readInt);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, readInt);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new FavaDiagnosticsEntity(version, name, value);
    }
}
