/*
 * Event with an optional filter string that stays null when the no-argument constructor is used.
 */
package com.bribevik.sip.event;

import com.bribevik.utils.events.base.EventBusEvent;

public class UpdateLog extends EventBusEvent
{
	public final String filter;

	public UpdateLog()
	{
		this.filter = null;
	}

	public UpdateLog(String filter)
	{
		this.filter = filter;
	}
}
