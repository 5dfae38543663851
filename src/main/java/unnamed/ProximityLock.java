/*
 * The call screen drives everything through setState. While the state is ACTIVE and the listener
 * is registered, SensorManager calls onSensorChanged, which maps each reading to near or far and
 * passes it to setCovered. setCovered toggles the wake lock and posts the overlay change to the UI
 * thread. state and listening are the shared state. Any state other than ACTIVE unregisters the
 * listener and uncovers the screen.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.view.View;

/**
 * Blanks the call screen while the phone is held to the ear: in ACTIVE state a near reading of
 * the proximity sensor shows the overlay view over the controls (so the cheek presses nothing) and
 * holds a proximity screen-off wake lock; a far reading hides it again. WAITING and END_CALL stop
 * listening and uncover the screen; RELEASE also drops the wake lock for good.
 */
public final class ProximityLock implements SensorEventListener {

    public enum State {
        ACTIVE,
        WAITING,
        END_CALL,
        RELEASE
    }

    private final Activity activity;
    private final View overlay;
    private final SensorManager sensorManager;
    private final Sensor proximitySensor;
    private PowerManager.WakeLock proximityWakeLock;
    /**
     * Starts at RELEASE, so an initial setState(RELEASE) returns early and does nothing.
     */
    private State state = State.RELEASE;
    private boolean listening = false;

    public ProximityLock(Activity activity, View overlay) {
        this.activity = activity;
        this.overlay = overlay;
        this.sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        this.proximitySensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) : null;
        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null && powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "net.example.softphone:proximity");
            // Not reference counted, so one release frees the lock however many acquires came
            // before. setCovered also checks isHeld before each change.
            proximityWakeLock.setReferenceCounted(false);
        }
    }

    public synchronized void setState(State newState) {
        // Repeated calls with the same state are ignored, so ACTIVE cannot register twice.
        if (newState == state) return;
        state = newState;
        if (newState == State.ACTIVE) {
            if (!listening && proximitySensor != null) {
                // listening records whether registration succeeded. Without a proximity sensor,
                // ACTIVE changes the state but never covers the screen.
                listening = sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
            return;
        }
        if (listening) {
            sensorManager.unregisterListener(this);
            listening = false;
        }
        setCovered(false);
    }

    public synchronized State getState() {
        return state;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Readings that arrive after leaving ACTIVE, or that carry no values, are ignored.
        if (state != State.ACTIVE || event.values == null || event.values.length == 0) return;
        float distance = event.values[0];
        // Most sensors only report near (0) or far (their maximum range).
        boolean near = distance < Math.min(5f, proximitySensor.getMaximumRange());
        // The threshold is the smaller of 5 and the sensor's maximum range. With a range of 8, a
        // reading of 0 is near and 8 is far. With a range of 1, the threshold is 1, so only 0
        // counts as near.
        setCovered(near);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private void setCovered(final boolean covered) {
        if (proximityWakeLock != null) {
            if (covered && !proximityWakeLock.isHeld()) proximityWakeLock.acquire();
            else if (!covered && proximityWakeLock.isHeld()) proximityWakeLock.release();
        }
        if (overlay != null) {
            // Posted through runOnUiThread because setState may be called off the UI thread, and
            // view changes must run on it.
            activity.runOnUiThread(() -> overlay.setVisibility(covered ? View.VISIBLE : View.GONE));
        }
    }
}
