/*
 * Collects marker settings through chained setters and serializes them field by field with
 * SafeParcelWriter. The package-private annotated constructor rebuilds an instance from the same
 * ids, 2 through 15. The icon is held locally as a BitmapDescriptor but travels as the IBinder of
 * its wrapper. Of the setters, only setPosition validates its argument.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;

@SafeParcelAnnotations.Class(creator="MarkerOptionsCreator")
@SafeParcelAnnotations.Version(value=1)
public final class MarkerOptions  extends SafeParcelable {
    /**
     * Creator used to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<MarkerOptions> CREATOR = new MarkerOptionsCreator();
    /**
     * The anchor defaults to (0.5, 1.0), and the parcel constructor overwrites both values.
     */
    @SafeParcelAnnotations.Field2(id=6, getter="getAnchorU")
    private float anchorU = 0.5f;
    @SafeParcelAnnotations.Field2(id=7, getter="getAnchorV")
    private float anchorV = 1.0f;
    @SafeParcelAnnotations.Field2(id=9, getter="isVisible")
    private boolean visible = true;
    @SafeParcelAnnotations.Field2(id=10, getter="isFlat")
    private boolean flat = false;
    @SafeParcelAnnotations.Field2(id=11, getter="getRotation")
    private float rotation = 0.0f;
    /**
     * The defaultValue text repeats the initializer, so the two must be changed together.
     */
    @SafeParcelAnnotations.Field2(id=12, getter="getInfoWindowAnchorU", defaultValue="0.5f")
    private float infoWindowAnchorU = 0.5f;
    /**
     * Unlike the main anchor's V, this one defaults to 0.0, giving an info window anchor of (0.5,
     * 0.0).
     */
    @SafeParcelAnnotations.Field2(id=13, getter="getInfoWindowAnchorV")
    private float infoWindowAnchorV = 0.0f;
    @SafeParcelAnnotations.Field2(id=14, getter="getAlpha", defaultValue="1.0f")
    private float alpha = 1.0f;
    /**
     * There is no default position, so it stays null until setPosition is called, and
     * writeToParcel then writes field 2 with a null value.
     */
    @SafeParcelAnnotations.Field2(id=2, getter="getPosition")
    private LatLng position;
    /**
     * Unlike the other fields, title is public, so it can be changed without going through
     * setTitle.
     */
    @SafeParcelAnnotations.Field2(id=3, getter="getTitle")
    public String title;
    @SafeParcelAnnotations.Field2(id=4, getter="getSnippet")
    private String snippet;
    /**
     * The type attribute declares an IBinder on the wire, and the constructor and writeToParcel
     * convert between that binder and this descriptor.
     */
    @SafeParcelAnnotations.Field2(id=5, getter="getWrappedIconDescriptorImplBinder", type="android.os.IBinder")
    private BitmapDescriptor icon;
    /**
     * draggable defaults to false and zIndex to 0.0 through Java defaults rather than explicit
     * initializers.
     */
    @SafeParcelAnnotations.Field2(id=8, getter="isDraggable")
    private boolean draggable;
    @SafeParcelAnnotations.Field2(id=15, getter="getZIndex")
    private float zIndex;

    /**
     * Keeps every field initializer default and leaves position null.
     */
    public MarkerOptions() {
    }

    /**
     * Every field is assigned from its parameter, so the initializer defaults above only matter
     * for the no-arg constructor.
     */
    @SafeParcelAnnotations.Constructor
    MarkerOptions(@SafeParcelAnnotations.ConstructorParam(id=2) LatLng position, @SafeParcelAnnotations.ConstructorParam(id=3) String title, @SafeParcelAnnotations.ConstructorParam(id=4) String snippet, @SafeParcelAnnotations.ConstructorParam(id=5) IBinder iBinder, @SafeParcelAnnotations.ConstructorParam(id=6) float anchorU, @SafeParcelAnnotations.ConstructorParam(id=7) float anchorV, @SafeParcelAnnotations.ConstructorParam(id=8) boolean draggable, @SafeParcelAnnotations.ConstructorParam(id=9) boolean visible, @SafeParcelAnnotations.ConstructorParam(id=10) boolean flat, @SafeParcelAnnotations.ConstructorParam(id=11) float rotation, @SafeParcelAnnotations.ConstructorParam(id=12) float infoWindowAnchorU, @SafeParcelAnnotations.ConstructorParam(id=13) float infoWindowAnchorV, @SafeParcelAnnotations.ConstructorParam(id=14) float alpha, @SafeParcelAnnotations.ConstructorParam(id=15) float zIndex) {
        this.position = position;
        this.title = title;
        this.snippet = snippet;
        // A null binder means no icon was written, which mirrors the null check in writeToParcel.
        if (iBinder == null) {
            this.icon = null;
        } else {
            this.icon = new BitmapDescriptor(ObjectWrapper.Stub.asInterface(iBinder));
        }
        this.anchorU = anchorU;
        this.anchorV = anchorV;
        this.draggable = draggable;
        this.visible = visible;
        this.flat = flat;
        this.rotation = rotation;
        this.infoWindowAnchorU = infoWindowAnchorU;
        this.infoWindowAnchorV = infoWindowAnchorV;
        this.alpha = alpha;
        this.zIndex = zIndex;
    }

	@Override
	public final void writeToParcel(Parcel parcel, int flags) {
		int headerStart = SafeParcelWriter.beginObjectHeader(parcel, 20293);
		// Each id must match the ConstructorParam id for the same field, or the value is read back
		// into the wrong slot.
		SafeParcelWriter.writeParcelable(parcel, 2, this.position, flags);
		SafeParcelWriter.writeString(parcel, 3, this.title, false);
		SafeParcelWriter.writeString(parcel, 4, this.snippet, false);
		// A null icon is written as a null binder, and a set icon is written as its wrapper's
		// binder.
		SafeParcelWriter.writeIBinder(parcel, 5, this.icon == null ? null : this.icon.wrapper.asBinder());
		SafeParcelWriter.writeFloat(parcel, 6, this.anchorU);
		SafeParcelWriter.writeFloat(parcel, 7, this.anchorV);
		SafeParcelWriter.writeBoolean(parcel, 8, this.draggable);
		SafeParcelWriter.writeBoolean(parcel, 9, this.visible);
		SafeParcelWriter.writeBoolean(parcel, 10, this.flat);
		SafeParcelWriter.writeFloat(parcel, 11, this.rotation);
		SafeParcelWriter.writeFloat(parcel, 12, this.infoWindowAnchorU);
		SafeParcelWriter.writeFloat(parcel, 13, this.infoWindowAnchorV);
		SafeParcelWriter.writeFloat(parcel, 14, this.alpha);
		SafeParcelWriter.writeFloat(parcel, 15, this.zIndex);
		// Closes the header opened above using its start position, so no field may be written
		// after this call.
		SafeParcelWriter.finishObjectHeader(parcel, headerStart);
	}

    public final MarkerOptions setPosition(@NonNull LatLng position) {
        // @NonNull is not enforced at runtime, and this is the only setter that rejects its input.
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = position;
        return this;
    }

    private MarkerOptions setZIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    private MarkerOptions setIcon(@Nullable BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /**
     * Both anchor values are stored as given, without a range check; for example, setAnchor(0.5f,
     * 0.5f) replaces the (0.5, 1.0) default.
     */
    private MarkerOptions setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
        return this;
    }

    private MarkerOptions setInfoWindowAnchor(float infoWindowAnchorU, float infoWindowAnchorV) {
        this.infoWindowAnchorU = infoWindowAnchorU;
        this.infoWindowAnchorV = infoWindowAnchorV;
        return this;
    }

    private MarkerOptions setTitle(@Nullable String title) {
        this.title = title;
        return this;
    }

    private MarkerOptions setSnippet(@Nullable String snippet) {
        this.snippet = snippet;
        return this;
    }

    private MarkerOptions setDraggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    private MarkerOptions setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    private MarkerOptions setFlat(boolean flat) {
        this.flat = flat;
        return this;
    }

    private MarkerOptions setRotation(float rotation) {
        this.rotation = rotation;
        return this;
    }

    private MarkerOptions setAlpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    /**
     * These getters carry the names given in the Field2 getter attributes.
     */
    private LatLng getPosition() {
        return this.position;
    }

    private String getTitle() {
        return this.title;
    }

    private String getSnippet() {
        return this.snippet;
    }

    private BitmapDescriptor getIcon() {
        return this.icon;
    }

    private float getAnchorU() {
        return this.anchorU;
    }

    private float getAnchorV() {
        return this.anchorV;
    }

    private boolean isDraggable() {
        return this.draggable;
    }

    private boolean isVisible() {
        return this.visible;
    }

    private boolean isFlat() {
        return this.flat;
    }

    private float getRotation() {
        return this.rotation;
    }

    private float getInfoWindowAnchorU() {
        return this.infoWindowAnchorU;
    }

    private float getInfoWindowAnchorV() {
        return this.infoWindowAnchorV;
    }

    private float getAlpha() {
        return this.alpha;
    }

    private float getZIndex() {
        return this.zIndex;
    }
}
