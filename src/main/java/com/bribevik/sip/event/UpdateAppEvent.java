/*
 * Event carrying one final success flag; StartActivity logs it and then calls resumeAfterUpdate.
 */
package com.bribevik.sip.event;

import com.bribevik.utils.events.base.EventBusEvent;

public class UpdateAppEvent extends EventBusEvent
{
	public final boolean success;

	public UpdateAppEvent(boolean success)
	{
		this.success = success;
	}
}
