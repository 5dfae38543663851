// Stand-in for the Google Maps SDK client (not served): an in-memory map: it keeps the map type, the markers and the camera
// target that the app sets, and draws nothing. Overlays, styles and listeners are accepted and ignored.
package unnamed;

import android.location.Location;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public final class InMemoryMapDelegate implements MapDelegate {
    final List<InMemoryMarker> markers = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 15f;
    private int mapType = MapController.MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;

    /** The markers on the map, in the order they were added. */
    public List<InMemoryMarker> getMarkers() {
        return new ArrayList<>(markers);
    }

    @Override
    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom, 0f, 0f);
    }

    @Override
    public float getMaxZoomLevel() {
        // Fixed at 21 and 2 here, whereas a real map reports zoom limits that vary with the map
        // type and the place shown.
        return 21f;
    }

    @Override
    public float getMinZoomLevel() {
        return 2f;
    }

    @Override
    public void moveCamera(ObjectWrapper update) {
        target = (LatLng) ObjectWrapperUtils.unwrap(update);
    }

    @Override
    public void animateCamera(ObjectWrapper update) {
        target = (LatLng) ObjectWrapperUtils.unwrap(update);
    }

    @Override
    public void animateCameraWithCallback(ObjectWrapper update, CameraCallback callback) {
        // The callback's onFinish runs at once, on the calling thread, before this method returns;
        // a real map calls it later, when the animation ends.
        target = (LatLng) ObjectWrapperUtils.unwrap(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    @Override
    public void snapCamera(ObjectWrapper update) {
        target = (LatLng) ObjectWrapperUtils.unwrap(update);
    }

    @Override
    public void stopAnimation() {
    }

    @Override
    public ICircleDelegate addCircle(CircleOptions options) {
        // Returns null where a real map returns the new circle; polygons, tile overlays, ground
        // overlays, polylines, the projection, the UI settings and the indoor manager are null
        // here too.
        return null;
    }

    @Override
    public IPolygonDelegate addPolygon(PolygonOptions options) {
        return null;
    }

    @Override
    public ITileOverlay addTileOverlay(TileOverlayOptions options) {
        return null;
    }

    @Override
    public IMarkerDelegate addMarker(MarkerOptions options) {
        InMemoryMarker marker = new InMemoryMarker(this, "m" + markers.size(), options);
        markers.add(marker);
        return marker;
    }

    @Override
    public IGroundOverlayDelegate addGroundOverlay(GroundOverlayOptions options) {
        return null;
    }

    @Override
    public IPolylineDelegate addPolyline(PolylineOptions options) {
        return null;
    }

    @Override
    public void clear() {
        markers.clear();
    }

    @Override
    public IProjectionDelegate getProjection() {
        return null;
    }

    @Override
    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    @Override
    public int getMapType() {
        return mapType;
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
    }

    @Override
    public void setMapStyleId(String styleId) {
    }

    @Override
    public void setTrafficEnabled(boolean enabled) {
    }

    @Override
    public boolean isTrafficEnabled() {
        return false;
    }

    @Override
    public boolean setIndoorEnabled(boolean enabled) {
        return false;
    }

    @Override
    public boolean isIndoorEnabled() {
        return false;
    }

    @Override
    public void setBuildingsEnabled(boolean enabled) {
    }

    @Override
    public boolean isBuildingsEnabled() {
        return false;
    }

    @Override
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    @Override
    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    @Override
    public Location getMyLocation() {
        return null;
    }

    @Override
    public void setLocationSource(LocationSourceDelegate source) {
    }

    @Override
    public IUiSettingsDelegate getUiSettings() {
        return null;
    }

    @Override
    public IIndoorManagerDelegate getIndoorManager() {
        return null;
    }

    @Override
    public boolean setMapStyle(MapStyleOptions style) {
        // Reports success without reading the style, where a real map returns false for a style it
        // cannot parse.
        return true;
    }

    @Override
    public void setMinZoomPreference(float zoom) {
    }

    @Override
    public void setMaxZoomPreference(float zoom) {
    }

    @Override
    public void resetMinMaxZoomPreference() {
    }

    @Override
    public void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
    }

    @Override
    public void setInfoWindowAdapter(InfoWindowAdapterDelegate adapter) {
    }

    @Override
    public void setOnMarkerInfoWindowListener(OnMarkerInfoWindowListenerDelegate listener) {
    }

    @Override
    public void setOnCameraChangeListener(OnCameraChangeListenerDelegate listener) {
    }

    @Override
    public void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListenerDelegate listener) {
    }

    @Override
    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListenerDelegate listener) {
    }

    @Override
    public void setOnCameraIdleListener(OnCameraIdleListenerDelegate listener) {
    }

    @Override
    public void setOnCameraMoveListener(OnCameraMoveListenerDelegate listener) {
    }

    @Override
    public void setOnMapClickListener(OnMapClickListenerDelegate listener) {
    }

    @Override
    public void setOnMapLoadedCallback(OnMapLoadedCallbackDelegate listener) {
    }

    @Override
    public void setOnMyLocationClickListener(OnMyLocationClickListenerDelegate listener) {
    }

    @Override
    public void setOnMarkerClickListener(OnMarkerClickListenerDelegate listener) {
    }

    @Override
    public void setOnMarkerDragListener(OnMarkerDragListenerDelegate listener) {
    }

    @Override
    public void setOnPoiClickListener(OnPoiClickListenerDelegate listener) {
    }

    @Override
    public void setOnInfoWindowClickListener(OnInfoWindowClickListenerDelegate listener) {
    }

    @Override
    public void setOnInfoWindowCloseListener(OnInfoWindowCloseListenerDelegate listener) {
    }

    @Override
    public void setOnMyLocationChangeListener(OnMyLocationChangeListenerDelegate listener) {
    }

    @Override
    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListenerDelegate listener) {
    }

    @Override
    public void setOnPolygonClickListener(OnPolygonClickListenerDelegate listener) {
    }

    @Override
    public void setOnIndoorStateChangeListener(OnIndoorStateChangeListenerDelegate listener) {
    }

    @Override
    public void setOnMapLongClickListener(OnMapLongClickListenerDelegate listener) {
    }

    @Override
    public void setOnInfoWindowLongClickListener(OnInfoWindowLongClickListenerDelegate listener) {
    }

    @Override
    public void setOnPolylineClickListener(OnPolylineClickListenerDelegate listener) {
    }

    @Override
    public void setOnCircleClickListener(OnCircleClickListenerDelegate listener) {
    }

    @Override
    public void setOnGroundOverlayClickListener(OnGroundOverlayClickListenerDelegate listener) {
    }
}
