// Stand-in for the Google Maps SDK client (not served): told when a camera animation ends.
package unnamed;

public abstract class CameraCallback {
    public abstract void onFinish();

    public abstract void onCancel();
}
