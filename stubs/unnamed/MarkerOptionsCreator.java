// Stand-in for the Google Maps SDK client (not served): reads MarkerOptions back from a parcel, with Play
// services basement's SafeParcelReader (the format SafeParcelWriter writes).
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.maps.model.LatLng;

public final class MarkerOptionsCreator implements Parcelable.Creator<MarkerOptions> {
    @Override
    public MarkerOptions createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        LatLng position = null;
        String title = null;
        String snippet = null;
        IBinder icon = null;
        float anchorU = 0.5f, anchorV = 1.0f, rotation = 0f, infoU = 0.5f, infoV = 0f, alpha = 1f, zIndex = 0f;
        boolean draggable = false, visible = true, flat = false;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2: position = SafeParcelReader.createParcelable(parcel, header, LatLng.CREATOR); break;
                case 3: title = SafeParcelReader.createString(parcel, header); break;
                case 4: snippet = SafeParcelReader.createString(parcel, header); break;
                case 5: icon = SafeParcelReader.readIBinder(parcel, header); break;
                case 6: anchorU = SafeParcelReader.readFloat(parcel, header); break;
                case 7: anchorV = SafeParcelReader.readFloat(parcel, header); break;
                case 8: draggable = SafeParcelReader.readBoolean(parcel, header); break;
                case 9: visible = SafeParcelReader.readBoolean(parcel, header); break;
                case 10: flat = SafeParcelReader.readBoolean(parcel, header); break;
                case 11: rotation = SafeParcelReader.readFloat(parcel, header); break;
                case 12: infoU = SafeParcelReader.readFloat(parcel, header); break;
                case 13: infoV = SafeParcelReader.readFloat(parcel, header); break;
                case 14: alpha = SafeParcelReader.readFloat(parcel, header); break;
                case 15: zIndex = SafeParcelReader.readFloat(parcel, header); break;
                default: SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new MarkerOptions(position, title, snippet, icon, anchorU, anchorV, draggable, visible, flat, rotation, infoU, infoV, alpha, zIndex);
    }

    @Override
    public MarkerOptions[] newArray(int size) {
        return new MarkerOptions[size];
    }
}
