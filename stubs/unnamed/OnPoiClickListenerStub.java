// Stand-in for the Google Maps SDK client (not served): OnPoiClickListener stub.
package unnamed;

/** Hands the map's OnPoiClickListener events to the app's listener. */
public final class OnPoiClickListenerStub implements OnPoiClickListenerDelegate {
    /**
     * The listener is only stored, so no POI click reaches it in this stub, unlike the Maps SDK,
     * whose wrapper calls it.
     */
    final MapController.OnPoiClickListener listener;

    public OnPoiClickListenerStub(MapController.OnPoiClickListener listener) {
        this.listener = listener;
    }
}
