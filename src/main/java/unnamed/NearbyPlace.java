/*
 * A place search result that Android can pass between components as a Parcelable. formatDistance
 * fills the distance text from a number.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
public final class NearbyPlace extends ReflectiveToString implements Parcelable
{
    public float distance;
    public String placeId, address;
    public String placeName, distanceText;
    public String placeAddress;
    public Double latitude;
    public Double longitude;

    public NearbyPlace()
    {
    }

    /**
     * Reads in the same order writeToParcel writes, so the two methods must change together.
     */
    public NearbyPlace(Parcel parcel)
    {
        this.placeId = parcel.readString();
        this.address = parcel.readString();
        this.placeName = parcel.readString();
        this.placeAddress = parcel.readString();
        // readDouble returns a primitive, which is boxed into the Double fields.
        this.latitude = parcel.readDouble();
        this.longitude = parcel.readDouble();
        this.distanceText = parcel.readString();
        this.distance = parcel.readFloat();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.placeId);
        dest.writeString(this.address);
        dest.writeString(this.placeName);
        dest.writeString(this.placeAddress);
        // Unboxing here means latitude and longitude must be set before parceling; a null value
        // throws NullPointerException.
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeString(this.distanceText);
        dest.writeFloat(this.distance);
    }

    /**
     * Android requires this public static CREATOR to rebuild instances from a parcel.
     */
    public static final Parcelable.Creator<NearbyPlace> CREATOR = new Parcelable.Creator<NearbyPlace>()
    {
        @Override
        public NearbyPlace createFromParcel(Parcel parcel)
        {
            return new NearbyPlace(parcel);
        }

        @Override
        public NearbyPlace[] newArray(int size)
        {
            return new NearbyPlace[size];
        }
    };

    // SETTERS

    private void setPlaceId(String placeId)
    {
        this.placeId = placeId;
    }

    private void setAddress(String address)
    {
        this.address = address;
    }

    private void setLatitude(Double latLng)
    {
        this.latitude = latLng;
    }

    @SuppressWarnings("SameParameterValue")
    private void setLongitude(Double latLng)
    {
        this.longitude = latLng;
    }

    private void setPlaceName(String placeName)
    {
        this.placeName = placeName;
    }

    private void setPlaceAddress(String placeAddress)
    {
        this.placeAddress = placeAddress;
    }

    private void formatDistance(float distance)
    {
        // The pattern rounds to a whole number with no unit text, so 1234.6f becomes 1235; the
        // AppConfig locale decides how the digits are written.
        String distanceUnits = "%.0f";

        this.distanceText = String.format(AppConfig.getInstance().getLocale(),
                distanceUnits, distance);
    }
}
