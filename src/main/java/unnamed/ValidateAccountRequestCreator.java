/*
 * Rebuilds a ValidateAccountRequest from a parcel, keeping only field 1 as the version code.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ValidateAccountRequestCreator implements Parcelable.Creator {
    @Override

    public final Object[] newArray(int i) {
        return new ValidateAccountRequest[i];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int readHeader = SafeParcelReader.readHeader(parcel);
        int i = 0;
        while (parcel.dataPosition() < readHeader) {
            int readInt = parcel.readInt();
            // Any field other than 1 is skipped. If field 1 is missing the version stays 0, and if
            // it appears twice the last value wins.
            if ((65535 & readInt) != 1) {
                SafeParcelReader.skipUnknownField(parcel, readInt);
            } else {
                i = SafeParcelReader.readInt(parcel, readInt);
            }
        }
        SafeParcelReader.finishHeader(parcel, readHeader);
        return new ValidateAccountRequest(i);
    }
}
