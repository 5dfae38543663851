// Stand-in for the Google Maps SDK client (not served): a marker of the in-memory map.
package unnamed;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.maps.model.LatLng;

public final class InMemoryMarker implements IMarkerDelegate {
    private final InMemoryMapDelegate map;
    private final String id;
    private LatLng position;
    private String title;
    private String snippet;
    private float rotation;
    private float alpha = 1f;
    private float zIndex;
    private boolean draggable;
    private boolean visible = true;
    private boolean flat;
    private boolean infoWindowShown;
    private ObjectWrapper tag;

    /** The options reach the map as a parcel, as they cross the SDK's binder. */
    InMemoryMarker(InMemoryMapDelegate map, String id, MarkerOptions options) {
        this.map = map;
        this.id = id;
        Parcel parcel = Parcel.obtain();
        try {
            options.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            // Only position, title and snippet are read from the options; every other option is
            // skipped, so draggable, visibility, alpha, rotation and z-index start at the field
            // defaults above instead of the values the options carry.
            int end = SafeParcelReader.validateObjectHeader(parcel);
            while (parcel.dataPosition() < end) {
                int header = SafeParcelReader.readHeader(parcel);
                int field = SafeParcelReader.getFieldId(header);
                if (field == 2) {
                    position = SafeParcelReader.createParcelable(parcel, header, LatLng.CREATOR);
                } else if (field == 3) {
                    title = SafeParcelReader.createString(parcel, header);
                } else if (field == 4) {
                    snippet = SafeParcelReader.createString(parcel, header);
                } else {
                    SafeParcelReader.skipUnknownField(parcel, header);
                }
            }
        } finally {
            parcel.recycle();
        }
    }

    @Override public void remove() { map.markers.remove(this); }
    @Override public String getId() { return id; }
    @Override public void setPosition(LatLng position) { this.position = position; }
    @Override public LatLng getPosition() { return position; }
    @Override public void setRotation(float rotation) { this.rotation = rotation; }
    @Override public float getRotation() { return rotation; }
    /**
     * Icon and anchors are ignored, where a real marker changes its look.
     */
    @Override public void setIcon(ObjectWrapper icon) { }
    @Override public void setAnchor(float anchorU, float anchorV) { }
    @Override public void setInfoWindowAnchor(float anchorU, float anchorV) { }
    @Override public void setTitle(String title) { this.title = title; }
    @Override public String getTitle() { return title; }
    @Override public void setSnippet(String snippet) { this.snippet = snippet; }
    @Override public String getSnippet() { return snippet; }
    @Override public void setDraggable(boolean draggable) { this.draggable = draggable; }
    @Override public boolean isDraggable() { return draggable; }
    @Override public void showInfoWindow() { infoWindowShown = true; }
    @Override public void hideInfoWindow() { infoWindowShown = false; }
    @Override public boolean isInfoWindowShown() { return infoWindowShown; }
    @Override public void setVisible(boolean visible) { this.visible = visible; }
    @Override public boolean isVisible() { return visible; }
    @Override public void setFlat(boolean flat) { this.flat = flat; }
    @Override public boolean isFlat() { return flat; }
    @Override public boolean equalsRemote(IMarkerDelegate other) { return other == this; }
    @Override public int hashCodeRemote() { return id.hashCode(); }
    @Override public void setAlpha(float alpha) { this.alpha = alpha; }
    @Override public float getAlpha() { return alpha; }
    @Override public void setZIndex(float zIndex) { this.zIndex = zIndex; }
    @Override public float getZIndex() { return zIndex; }
    @Override public void setTag(ObjectWrapper tag) { this.tag = tag; }
    @Override public ObjectWrapper getTag() { return tag; }
}
