// Stand-in for the Google Maps SDK client (not served): base of the SDK's parcelable options.
package unnamed;

import android.os.Parcelable;

public abstract class SafeParcelable implements Parcelable {
    @Override
    public final int describeContents() {
        return 0;
    }
}
