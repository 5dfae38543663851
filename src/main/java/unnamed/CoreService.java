/*
 * Started-only service that logs its lifecycle, asks to be restarted after being killed, and stops
 * itself when destroyed or when its task is removed; subclasses hook in through
 * unregisterListeners and shutdown.
 */
package unnamed;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

public class CoreService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.logInfo(this, "onStartCommand() called");
        // START_STICKY has the system recreate the service after its process is killed and call
        // onStartCommand again, possibly with a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.logInfo(this, "onDestroy() called");
        super.onDestroy();
        unregisterListeners();
        shutdown();
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger.logInfo(this, "onTaskRemoved() called");
        super.onTaskRemoved(rootIntent);
        shutdown();
    }
    @Override
    public @Nullable IBinder onBind(Intent intent) {
        return null;
    }

    /** Subclasses drop their bus and observer registrations here; called from onDestroy. */
    public void unregisterListeners() {
    }

    public void shutdown() {
        Logger.logInfo(this, "stopSelf() called");
        stopSelf();
    }
}
