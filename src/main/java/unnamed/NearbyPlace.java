package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
public final class NearbyPlace extends ReflectiveToString implements Parcelable
{
    public float distance;
    public String name, address;
    public String phone, distanceText;
    public String url;
    public Double latitude;
    public Double longitude;

    public NearbyPlace()
    {
    }

    /**
     * Reads in the same order writeToParcel writes; a change to one must follow in the other.
     */
    public NearbyPlace(Parcel parcel)
    {
        this.name = parcel.readString();
        this.address = parcel.readString();
        this.phone = parcel.readString();
        this.url = parcel.readString();
        // readDouble gives a primitive that is autoboxed, so coordinates are never null after
        // unparcelling.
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
        dest.writeString(this.name);
        dest.writeString(this.address);
        dest.writeString(this.phone);
        dest.writeString(this.url);
        // Unboxing a null latitude or longitude throws NullPointerException here.
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeString(this.distanceText);
        dest.writeFloat(this.distance);
    }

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

    private void setName(String name)
    {
        this.name = name;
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

    private void setPhone(String phone)
    {
        this.phone = phone;
    }

    private void setUrl(String url)
    {
        this.url = url;
    }

    /**
     * "%.0f" rounds to a whole number with no unit, using the configured locale. Example: 12.6
     * becomes "13".
     */
    private void formatDistance(float distance)
    {
        String distanceUnits = "%.0f";

        this.distanceText = String.format(AppConfig.getInstance().getLocale(),
                distanceUnits, distance);
    }
}
