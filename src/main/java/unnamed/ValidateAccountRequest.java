/*
 * Parcelable request that carries only a version code. The code is written as field 1 and read
 * back by ValidateAccountRequestCreator through the annotated constructor.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

@Deprecated
@SafeParcelAnnotations.Class(a = "ValidateAccountRequestCreator")
public final class ValidateAccountRequest extends SafeParcelable {

    public static final Parcelable.Creator<ValidateAccountRequest> CREATOR = new ValidateAccountRequestCreator();
    @SafeParcelAnnotations.VersionField(a = 1)
    private final int versionCode;

    @SafeParcelAnnotations.Constructor
    ValidateAccountRequest(@SafeParcelAnnotations.ConstructorParam(a = 1) int versionCode) {
        this.versionCode = versionCode;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = SafeParcelWriter.beginObjectHeader(parcel, 20293);
        // Field 1 is the only field written, matching the single id the creator reads.
        SafeParcelWriter.writeInt(parcel, 1, this.versionCode);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }
}
