// Stand-in for the Google Maps SDK client (not served): OnCircleClickListener stub.
package unnamed;

/** Hands the map's OnCircleClickListener events to the app's listener. */
public final class OnCircleClickListenerStub implements OnCircleClickListenerDelegate {
    /**
     * The listener is only stored, so no circle click reaches it in this stub, unlike the Maps
     * SDK, whose wrapper calls it.
     */
    final MapController.OnCircleClickListener listener;

    public OnCircleClickListenerStub(MapController.OnCircleClickListener listener) {
        this.listener = listener;
    }
}
