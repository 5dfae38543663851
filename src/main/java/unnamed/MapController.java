/*
 * Wraps a MapDelegate and forwards each map operation to it: camera moves and animations, adding
 * shapes, markers and overlays, map settings, zoom limits, location and event listeners. Every
 * delegate call sits inside a try block that rethrows RemoteException as RuntimeRemoteException,
 * so callers never deal with a checked exception. Results coming back are either returned as-is or
 * wrapped in a local type such as Circle, MarkerDelegate or Projection. Listener arguments go the
 * other way and are wrapped in a matching Stub before registration. Besides the delegate, the only
 * mutable state is a cached UiSettings wrapper. The public entry points are snapCamera, addMarker,
 * clear and setMapType; the other operations are private.
 */
package unnamed;

import android.location.Location;
import android.os.RemoteException;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Wraps a {@link MapDelegate}; every {@link RemoteException} thrown by the delegate is rethrown
 * as a {@link RuntimeRemoteException}.
 */

public final class MapController {

    /**
     * The delegate goes through Preconditions.checkNotNull and is kept in the final field that
     * every method below dereferences; nothing else is set up here.
     */
    public MapController(MapDelegate delegate) {
        this.delegate = Preconditions.checkNotNull(delegate);
    }

    /**
     * Reads the camera from the delegate on every call; no copy is cached in this class.
     */
    private CameraPosition getCameraPosition() {
        try {
            return delegate.getCameraPosition();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * Both zoom bounds are read from the delegate each time as floats, separate from the
     * preferences sent by setMinZoomPreference and setMaxZoomPreference.
     */
    private float getMinZoomLevel() {
        try {
            return delegate.getMinZoomLevel();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private float getMaxZoomLevel() {
        try {
            return delegate.getMaxZoomLevel();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * Only the update's inner delegate is passed on, so a null cameraUpdate throws
     * NullPointerException here, before the map is reached, rather than RuntimeRemoteException.
     */
    private void moveCamera(CameraUpdate cameraUpdate) {
        try {
            delegate.moveCamera(cameraUpdate.delegate);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * Same unwrapping as moveCamera, but through the delegate's animateCamera with no callback
     * attached.
     */
    private void animateCamera(CameraUpdate cameraUpdate) {
        try {
            delegate.animateCamera(cameraUpdate.delegate);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private void animateCameraWithCallback(CameraUpdate cameraUpdate,
                                           AnimationCallback callback) {
        try {
            // A null callback is forwarded as null. Otherwise a new CallbackAdapter is built for
            // this single animation, so passing the same AnimationCallback twice creates two
            // adapters.
            delegate.animateCameraWithCallback(cameraUpdate.delegate,
                    callback == null ? null : new CallbackAdapter(callback));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * Public camera call. It unwraps the update exactly as moveCamera does and hands the inner
     * delegate to snapCamera.
     */
    public final void snapCamera(CameraUpdate cameraUpdate) {
        try {
            delegate.snapCamera(cameraUpdate.delegate);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private void stopAnimation() {
        try {
            delegate.stopAnimation();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * Each call wraps the handle returned by the delegate in a new Circle; the options object
     * reaches the delegate unchanged.
     */
    private Circle addCircle(CircleOptions options) {
        try {
            return new Circle(delegate.addCircle(options));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private Polygon addPolygon(PolygonOptions options) {
        try {
            return new Polygon(delegate.addPolygon(options));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * The raw overlay handle is wrapped in a TileOverlayDelegate before it is returned; the local
     * variable adds no other step.
     */
    private TileOverlayDelegate addTileOverlay(TileOverlayOptions options) {
        try {
            TileOverlayDelegate tileOverlay = new TileOverlayDelegate(delegate.addTileOverlay(options));

            return tileOverlay;
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * Public. Returns null when the delegate gives back no marker, otherwise a fresh
     * MarkerDelegate around it, so callers must handle a null result.
     */
    public final MarkerDelegate addMarker(MarkerOptions options) {
        try {
            IMarkerDelegate delegateMarker = delegate.addMarker(options);
            return delegateMarker != null ? new MarkerDelegate(delegateMarker) : null;
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        try {
            // Same null rule as addMarker: if the delegate gives no overlay, the result is null
            // rather than a wrapper around null.
            IGroundOverlayDelegate delegateOverlay = delegate.addGroundOverlay(options);
            return delegateOverlay != null ? new GroundOverlay(delegateOverlay) : null;
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private Polyline addPolyline(PolylineOptions options) {
        try {
            // Follows the same null-or-wrap rule as addGroundOverlay, here with a Polyline
            // wrapper.
            IPolylineDelegate delegatePolyline = delegate.addPolyline(options);
            return delegatePolyline != null ? new Polyline(delegatePolyline) : null;
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * Public. Only forwards clear; this class keeps no list of the wrappers it has handed out, so
     * nothing local is released here.
     */
    public final void clear() {
        try {
            delegate.clear();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * A new Projection wrapper is built on every call, or null when the delegate returns none.
     */
    private Projection getProjection() {
        try {
            IProjectionDelegate delegateProjection = delegate.getProjection();
            return delegateProjection != null ? new Projection(delegateProjection) : null;
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }


    private void setOnCameraChangeListener(OnCameraChangeListener listener) {
        try {
            // A null listener is sent as a null OnCameraChangeListenerDelegate instead of being
            // wrapped, and a non-null one gets a new OnCameraChangeListenerStub. Most listener
            // setters below follow this same null-or-stub split.
            if (listener == null) {
                delegate.setOnCameraChangeListener((OnCameraChangeListenerDelegate) null);
            } else {
                delegate.setOnCameraChangeListener(new OnCameraChangeListenerStub(listener));
            }
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * Public. The int reaches the delegate as given; the MAP_TYPE_* constants at the end of the
     * class supply 0 through 4.
     */
    public final void setMapType(int mapType) {
        try {
            delegate.setMapType(mapType);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * Arguments reach the delegate in the order left, top, right, bottom; swapping them moves
     * padding onto the wrong edges.
     */
    private void setPadding(int left, int top, int right, int bottom) {
        try {
            delegate.setPadding(left, top, right, bottom);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * The style id string is passed straight through.
     */
    private void setMapStyleId(String styleId) {
        try {

            delegate.setMapStyleId(styleId);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private void setTrafficEnabled(boolean enabled) {
        try {
            delegate.setTrafficEnabled(enabled);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * Returns the delegate's boolean result unchanged; isIndoorEnabled reads the state back with a
     * separate call.
     */
    private boolean setIndoorEnabled(boolean enabled) {
        try {
            return delegate.setIndoorEnabled(enabled);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * These getters ask the delegate each time; no value is stored locally.
     */
    private boolean isTrafficEnabled() {
        try {
            return delegate.isTrafficEnabled();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private int getMapType() {
        try {
            return delegate.getMapType();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private boolean isIndoorEnabled() {
        try {
            return delegate.isIndoorEnabled();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private boolean isBuildingsEnabled() {
        try {
            return delegate.isBuildingsEnabled();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private void setBuildingsEnabled(boolean enabled) {
        try {
            delegate.setBuildingsEnabled(enabled);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private boolean isMyLocationEnabled() {
        try {
            return delegate.isMyLocationEnabled();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * Lint requires callers to hold coarse or fine location permission; the method body performs
     * no permission check of its own.
     */
    @RequiresPermission(
            anyOf = {"android.permission.ACCESS_COARSE_LOCATION",
                    "android.permission.ACCESS_FINE_LOCATION"}
    )
    private void setMyLocationEnabled(boolean enabled) {
        try {
            delegate.setMyLocationEnabled(enabled);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Deprecated
    private Location getMyLocation() {
        try {
            // The delegate's Location object is returned without wrapping.
            return delegate.getMyLocation();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private void setLocationSource(MyLocationSource locationSource) {
        try {
            // A null source is passed on as a null LocationSourceDelegate; otherwise the
            // MyLocationSource gets a new LocationSourceStub.
            if (locationSource == null) {
                delegate.setLocationSource((LocationSourceDelegate) null);
            } else {
                delegate.setLocationSource(new LocationSourceStub(locationSource));
            }
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * Cached wrapper for the delegate's UI settings; it stays null until getUiSettings first
     * succeeds.
     */
    private UiSettings uiSettings;

    private UiSettings getUiSettings() {
        try {
            // The wrapper is built once, on the first call, and later calls return that same
            // instance without asking the delegate again. If the first delegate call throws, the
            // field stays null and the next call retries.
            if (uiSettings == null) {
                uiSettings = new UiSettings(delegate.getUiSettings());
            }
            return uiSettings;
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private IndoorManager getIndoorManager() {
        try {
            // Unlike getUiSettings, this asks the delegate and builds a new IndoorManager on every
            // call.
            return new IndoorManager(this.delegate.getIndoorManager());
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Deprecated
    private void setOnCameraMoveCanceledListener(@Nullable OnCameraMoveCanceledListener listener) {
        try {
            // Null is forwarded as a typed null OnCameraMoveCanceledListenerDelegate; any other
            // listener gets its own new stub.
            if (listener == null) {
                delegate.setOnCameraMoveCanceledListener((OnCameraMoveCanceledListenerDelegate) null);
            } else {
                delegate.setOnCameraMoveCanceledListener(new OnCameraMoveCanceledListenerStub(listener));
            }
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private void setOnCameraMoveStartedListener(@Nullable OnCameraMoveStartedListener listener) {
        try {
            if (listener == null) {
                delegate.setOnCameraMoveStartedListener((OnCameraMoveStartedListenerDelegate) null);
            } else {
                delegate.setOnCameraMoveStartedListener(new OnCameraMoveStartedListenerStub(listener));
            }
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private void setOnCameraIdleListener(@Nullable OnCameraIdleListener listener) {
        try {
            if (listener == null) {
                delegate.setOnCameraIdleListener((OnCameraIdleListenerDelegate) null);
            } else {
                delegate.setOnCameraIdleListener(new OnCameraIdleListenerStub(listener));
            }
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private void setOnCameraMoveListener(@Nullable OnCameraMoveListener listener) {
        try {
            if (listener == null) {
                delegate.setOnCameraMoveListener((OnCameraMoveListenerDelegate) null);
            } else {
                delegate.setOnCameraMoveListener(new OnCameraMoveListenerStub(listener));
            }
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private void setOnMapClickListener(@Nullable OnMapClickListener listener) {
        try {
            if (listener == null) {
                delegate.setOnMapClickListener((OnMapClickListenerDelegate) null);
            } else {
                delegate.setOnMapClickListener(new OnMapClickListenerStub(listener));
            }
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private void setOnMapLoadedCallback(@Nullable OnMapLoadedCallback listener) {
        try {
            // Although named a callback, it is handled like the listeners: null passes through,
            // and anything else is wrapped in OnMapLoadedCallbackStub.
            if (listener == null) {
                delegate.setOnMapLoadedCallback((OnMapLoadedCallbackDelegate) null);
            } else {
                delegate.setOnMapLoadedCallback(new OnMapLoadedCallbackStub(listener));
            }
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private void setOnMyLocationClickListener(@Nullable OnMyLocationClickListener listener) {
        try {
            if (listener == null) {
                delegate.setOnMyLocationClickListener((OnMyLocationClickListenerDelegate) null);
            } else {
                delegate.setOnMyLocationClickListener(new OnMyLocationClickListenerStub(listener));
            }
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private void setOnMarkerClickListener(@Nullable OnMarkerClickListener listener) {
        try {
            // OnMarkerClickListener returns a boolean, and that value travels back through the
            // stub rather than being dropped here.
            if (listener == null) {
                delegate.setOnMarkerClickListener((OnMarkerClickListenerDelegate) null);
            } else {
                delegate.setOnMarkerClickListener(new OnMarkerClickListenerStub(listener));
            }
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private void setOnMarkerDragListener(@Nullable OnMarkerDragListener listener) {
        try {
            if (listener == null) {
                delegate.setOnMarkerDragListener((OnMarkerDragListenerDelegate) null);
            } else {
                delegate.setOnMarkerDragListener(new OnMarkerDragListenerStub(listener));
            }
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private void setOnPoiClickListener(@Nullable OnPoiClickListener listener) {
        try {
            if (listener == null) {
                this.delegate.setOnPoiClickListener((OnPoiClickListenerDelegate)null);
            } else {
                this.delegate.setOnPoiClickListener(new OnPoiClickListenerStub(listener));
            }

        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private void setOnInfoWindowClickListener(@Nullable OnInfoWindowClickListener listener) {
        try {
            if (listener == null) {
                delegate.setOnInfoWindowClickListener((OnInfoWindowClickListenerDelegate) null);
            } else {
                delegate.setOnInfoWindowClickListener(new OnInfoWindowClickListenerStub(listener));
            }

        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private void setOnInfoWindowCloseListener(@Nullable OnInfoWindowCloseListener listener) {
        try {
            if (listener == null) {
                delegate.setOnInfoWindowCloseListener((OnInfoWindowCloseListenerDelegate) null);
            } else {
                delegate.setOnInfoWindowCloseListener(new OnInfoWindowCloseListenerStub(listener));
            }

        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        try {
            // The adapter's two View methods are exposed to the delegate by wrapping it in
            // InfoWindowAdapterStub; null is passed as a null InfoWindowAdapterDelegate.
            if (adapter == null) {
                delegate.setInfoWindowAdapter((InfoWindowAdapterDelegate) null);
            } else {
                delegate.setInfoWindowAdapter(new InfoWindowAdapterStub(adapter));
            }
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Deprecated
    private void setOnMyLocationChangeListener(@Nullable OnMyLocationChangeListener listener) {
        try {
            if (listener == null) {
                delegate.setOnMyLocationChangeListener((OnMyLocationChangeListenerDelegate) null);
            } else {
                delegate.setOnMyLocationChangeListener(new OnMyLocationChangeListenerStub(listener));
            }

        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private void setOnMyLocationButtonClickListener( @Nullable OnMyLocationButtonClickListener listener) {
        try {
            if (listener == null) {
                delegate.setOnMyLocationButtonClickListener((OnMyLocationButtonClickListenerDelegate) null);
            } else {
                delegate.setOnMyLocationButtonClickListener(new OnMyLocationButtonClickListenerStub(listener));
            }
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private void setOnPolygonClickListener(@Nullable OnPolygonClickListener listener) {
        try {
            if (listener == null) {
                delegate.setOnPolygonClickListener((OnPolygonClickListenerDelegate) null);
            } else {
                delegate.setOnPolygonClickListener(new OnPolygonClickListenerStub(listener));
            }

        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private void setOnIndoorStateChangeListener(final OnIndoorStateChangeListener listener) {
        try {
            // The parameter is final but is not captured by any inner class; it is wrapped
            // directly in OnIndoorStateChangeListenerStub.
            if (listener == null) {
                delegate.setOnIndoorStateChangeListener((OnIndoorStateChangeListenerDelegate) null);
            } else {
                delegate.setOnIndoorStateChangeListener(new OnIndoorStateChangeListenerStub(listener));
            }
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private void setOnMapLongClickListener(OnMapLongClickListener listener) {
        try {
            if (listener == null) {
                this.delegate.setOnMapLongClickListener((OnMapLongClickListenerDelegate) null);
            } else {
                this.delegate.setOnMapLongClickListener(new OnMapLongClickListenerStub(listener));
            }

        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private void setOnInfoWindowLongClickListener(OnInfoWindowLongClickListener listener) {
        try {
            if (listener == null) {
                this.delegate.setOnInfoWindowLongClickListener((OnInfoWindowLongClickListenerDelegate) null);
            } else {
                this.delegate.setOnInfoWindowLongClickListener(new OnInfoWindowLongClickListenerStub(listener));
            }

        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private void setOnPolylineClickListener(final OnPolylineClickListener listener) {
        try {
            if (listener == null) {
                delegate.setOnPolylineClickListener((OnPolylineClickListenerDelegate) null);
            } else {
                delegate.setOnPolylineClickListener(new OnPolylineClickListenerStub(listener));
            }

        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private void setOnCircleClickListener(final OnCircleClickListener listener) {
        try {
            if (listener == null) {
                delegate.setOnCircleClickListener((OnCircleClickListenerDelegate) null);
            } else {
                delegate.setOnCircleClickListener(new OnCircleClickListenerStub(listener));
            }

        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private void setOnMarkerInfoWindowListener(final OnMarkerInfoWindowListener listener) {
        try {
            this.delegate.setOnMarkerInfoWindowListener(new OnMarkerInfoWindowListenerStub(listener));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * Zoom preferences are forwarded as given; resetMinMaxZoomPreference further down sends a
     * single call covering both.
     */
    private void setMinZoomPreference(float zoom) {
        try {
            this.delegate.setMinZoomPreference(zoom);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private void setMaxZoomPreference(float zoom) {
        try {
            this.delegate.setMaxZoomPreference(zoom);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }


    private void setOnGroundOverlayClickListener(final OnGroundOverlayClickListener listener) {
        try {
            if (listener == null) {
                delegate.setOnGroundOverlayClickListener((OnGroundOverlayClickListenerDelegate) null);
            } else {
                delegate.setOnGroundOverlayClickListener(new OnGroundOverlayClickListenerStub(listener));
            }

        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private boolean setMapStyle(@Nullable MapStyleOptions style) {
        try {
            // The annotation allows a null style, which is passed on; the delegate's boolean
            // result is returned unchanged.
            return this.delegate.setMapStyle(style);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private void resetMinMaxZoomPreference() {
        try {
            this.delegate.resetMinMaxZoomPreference();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
        try {
            // The bounds object is handed to the delegate exactly as the caller supplied it.
            this.delegate.setLatLngBoundsForCameraTarget(bounds);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    private void setOnMarkerInfoWindowListenerUnused(OnMarkerInfoWindowListener listener) {
        try {
            this.delegate.setOnMarkerInfoWindowListener(new OnMarkerInfoWindowListenerStub(listener));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    /**
     * Callback interfaces from here to AnimationCallback declare only no-argument methods. The
     * setters above wrap each one in a matching Stub or adapter before the delegate sees it.
     */
    public interface OnMarkerInfoWindowListener {
        void onMarkerInfoWindowReady();
    }

    public interface OnGroundOverlayClickListener {
        void onGroundOverlayClick();
    }

    public interface OnMapLongClickListener {
        void onMapLongClick();
    }

    public interface OnCircleClickListener {
        void onCircleClick();
    }

    public interface OnPolylineClickListener {
        void onPolylineClick();
    }

    /**
     * The camera change listener interface.
     */
    public interface OnCameraChangeListener {
        void onCameraChangeStarted();


        void onCameraChangeFinished();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveStartedListener {
        public static final int REASON_GESTURE = 1;

        public static final int REASON_API_ANIMATION = 2;

        public static final int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted();
    }

    public interface OnMapClickListener {
        void onMapClick();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    /**
     * One of two listener methods here that return a boolean, the other being
     * onMyLocationButtonClick; all the rest return void.
     */
    public interface OnMarkerClickListener {
        boolean onMarkerClick();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnPoiClickListener {
        void onPoiClick();
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnPolygonClickListener {
        void onPolygonClick();
    }


    public interface OnMyLocationClickListener {
        void onMyLocationClick();
    }



    /**
     * Both methods return a View, and the adapter is installed through setInfoWindowAdapter.
     */
    public interface InfoWindowAdapter {
        View getInfoWindow();

        View getInfoContents();
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart();

        void onMarkerDrag();

        void onMarkerDragEnd();
    }

    public interface OnIndoorStateChangeListener {
        void onIndoorBuildingFocused();
    }

    public interface OnInfoWindowLongClickListener {
        void onInfoWindowLongClick();
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick();
    }

    @Deprecated
    public interface OnMyLocationChangeListener {
        void onMyLocationChange();
    }


    public interface OnInfoWindowCloseListener {
        void onInfoWindowClose();
    }

    @Deprecated
    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    public interface AnimationCallback {
        void onFinish();

        void onCancel();
    }

    /**
     * Adapts an AnimationCallback to the CameraCallback type taken by the delegate's
     * animateCameraWithCallback. One adapter is created per animation, and only for a non-null
     * callback.
     */
    static final class CallbackAdapter extends CameraCallback {
        private final AnimationCallback callback;

        CallbackAdapter(AnimationCallback callback) {
            this.callback = callback;
        }

        @Override
        public final void onFinish() {
        }

        @Override
        public final void onCancel() {
        }
    }


    /**
     * Values for setMapType, numbered 0 to 4 in declaration order.
     */
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;
    /**
     * Set once by the constructor and read by every method. Being public, it can also be reached
     * from outside this class.
     */
    public final MapDelegate delegate;
}
