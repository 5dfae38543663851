/*
 * Event carrying an activity and the lifecycle stage it reached; both fields are final and are set
 * once in the constructor.
 */
package com.bribevik.sip.event;

import android.app.Activity;

import com.bribevik.utils.events.base.EventBusEvent;

public class ActivityEvent extends EventBusEvent
{
	public final LifecycleStage stage;
	public final Activity activity;

	public ActivityEvent(Activity activity, LifecycleStage stage)
	{
		this.stage = stage;
		this.activity = activity;
	}

	public enum LifecycleStage
	{
		INIT_SERVICE,
		CREATE,
		START,
		RESUME,
		PAUSE,
		STOP,
		USER_LEAVE_HINT,
		ON_WINDOW_HAS_FOCUS,
		ON_WINDOW_NO_FOCUS,
		DESTROY,
		ON_BACK_PRESSED
	}
}
