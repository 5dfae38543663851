// Stand-in for the Google Maps SDK client (not served): the parcel writer in the form the maps client calls;
// it hands on to Play services basement's SafeParcelWriter, which writes the same format.
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public final class SafeParcelWriter {
    private SafeParcelWriter() {
    }

    /** The magic is the one basement's writer writes (20293). */
    public static int beginObjectHeader(Parcel parcel, int magic) {
        // The magic argument is ignored, because basement's writer always writes its own value, so
        // any number passed here never reaches the parcel.
        return com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.beginObjectHeader(parcel);
    }

    public static void finishObjectHeader(Parcel parcel, int headerStart) {
        com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.finishObjectHeader(parcel, headerStart);
    }

    public static void writeParcelable(Parcel parcel, int id, Parcelable value, int flags) {
        // Passing false for writeNull means a null value writes no field at all, so a reader keeps
        // its default for that id.
        com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.writeParcelable(parcel, id, value, flags, false);
    }

    public static void writeString(Parcel parcel, int id, String value, boolean writeNull) {
        com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.writeString(parcel, id, value, writeNull);
    }

    public static void writeIBinder(Parcel parcel, int id, IBinder value) {
        com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.writeIBinder(parcel, id, value, false);
    }

    public static void writeFloat(Parcel parcel, int id, float value) {
        com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.writeFloat(parcel, id, value);
    }

    public static void writeBoolean(Parcel parcel, int id, boolean value) {
        com.google.android.gms.common.internal.safeparcel.SafeParcelWriter.writeBoolean(parcel, id, value);
    }
}
