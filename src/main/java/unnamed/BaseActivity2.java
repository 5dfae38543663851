/*
 * Shared base for the app's activities. It ties each activity to the event bus from onCreate to
 * onDestroy, restarts the lifecycle service and calls onUpdateResult(true) on every resume, and
 * posts an ActivityEvent for the leave-hint, window-focus and back-press steps. The loader, title
 * and callback hooks are empty or forward to one another, so a subclass overrides only the one it
 * needs. For example, setProgressVisible and onLoadingChanged both end in setLoaderVisible.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bribevik.sip.event.ActivityEvent;
import com.bribevik.sip.event.DummyEvent;
import com.bribevik.sip.service.ActivityLifecycleService;

/**
 * Base of every activity of the app: registers it on the event bus while it exists, starts the
 * lifecycle service as it resumes, reports the lifecycle steps the application callbacks do not see, and calls
 * {@link #onUpdateResult(boolean)} each time it resumes.
 */
public abstract class BaseActivity2 extends AppCompatActivity {

    /** Set when the activity was opened for an incoming call. */
    protected boolean incomingCall = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with the unregister in onDestroy, so the activity gets events for its whole
        // lifetime, including while paused or stopped.
        EventBroadcaster.registerIfNeeded(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Started again each time the app comes to the foreground: it stops itself in the background.
        startService(new Intent(this, ActivityLifecycleService.class));
        // Runs after super.onResume and the service start, so a subclass that routes from here
        // sees a resumed activity.
        onUpdateResult(true);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        postStage(ActivityEvent.LifecycleStage.USER_LEAVE_HINT);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        postStage(hasFocus ? ActivityEvent.LifecycleStage.ON_WINDOW_HAS_FOCUS
                : ActivityEvent.LifecycleStage.ON_WINDOW_NO_FOCUS);
    }

    @Override
    public void onBackPressed() {
        // Posted before super, because the default back handling can finish the activity.
        postStage(ActivityEvent.LifecycleStage.ON_BACK_PRESSED);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, so no event is delivered while the activity tears
        // down.
        EventBroadcaster.unregisterIfNeeded(this);
        super.onDestroy();
    }

    private void postStage(ActivityEvent.LifecycleStage stage) {
        EventBus.getInstance().post(new ActivityEvent(this, stage).from(this));
    }

    /** Lets the bus accept activities that subscribe to nothing else. */
    public void onEvent(DummyEvent event) {
    }

    /** Called from onResume with true; the start activity routes from here. */
    public void onUpdateResult(boolean result) {
    }

    /**
     * Does nothing here; setProgressVisible and onLoadingChanged both arrive in this one override.
     */
    public void setLoaderVisible(boolean showLoader) {
    }

    public void setProgressVisible(boolean isVisible) {
        setLoaderVisible(isVisible);
    }

    public void onLoadingChanged(boolean loading) {
        setLoaderVisible(loading);
    }

    public void onNetworkStateChanged(boolean hasNetworkConnection) {
    }

    public void onSecurityCheckResult(boolean passed) {
    }

    /**
     * An activity without a support action bar ignores the title.
     */
    public void setToolbarTitle(int titleRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
    }

    public void setTitleById(int titleRes) {
        setToolbarTitle(titleRes);
    }
}
