/*
 * Forwards each activity lifecycle callback to the shared EventBus as an ActivityEvent tagged with
 * its stage and sent from this dispatcher, so listeners can follow every activity without
 * registering with the Application themselves. Pause events for CallScreenActivity are held back,
 * and saving instance state posts nothing.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.bribevik.sip.event.ActivityEvent;
import com.bribevik.sip.gui.activities.CallScreenActivity;

public final class ActivityLifecycleDispatcher implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        EventBus.getInstance().post(new ActivityEvent(activity, ActivityEvent.LifecycleStage.CREATE).from(this));
    }

    @Override
    public void onActivityStarted(Activity activity) {
        EventBus.getInstance().post(new ActivityEvent(activity, ActivityEvent.LifecycleStage.START).from(this));
    }

    @Override
    public void onActivityResumed(Activity activity) {
        EventBus.getInstance().post(new ActivityEvent(activity, ActivityEvent.LifecycleStage.RESUME).from(this));
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Matches by simple class name, not by type, so any activity class named
        // CallScreenActivity in any package skips the PAUSE event; subscribers still see that
        // screen's STOP.
        if (!ValueChecks.textEquals(activity.getClass().getSimpleName(), CallScreenActivity.class.getSimpleName())) {
            EventBus.getInstance().post(new ActivityEvent(activity, ActivityEvent.LifecycleStage.PAUSE).from(this));
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        EventBus.getInstance().post(new ActivityEvent(activity, ActivityEvent.LifecycleStage.STOP).from(this));
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        EventBus.getInstance().post(new ActivityEvent(activity, ActivityEvent.LifecycleStage.DESTROY).from(this));
    }
}
