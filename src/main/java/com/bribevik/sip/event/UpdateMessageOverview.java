/*
 * Event with an optional filter string; the no-argument constructor leaves it null, and the other
 * constructor stores the given value.
 */
package com.bribevik.sip.event;

import com.bribevik.utils.events.base.EventBusEvent;

public class UpdateMessageOverview extends EventBusEvent
{
	public final String filter;

	public UpdateMessageOverview()
	{
		this.filter = null;
	}

	public UpdateMessageOverview(String filter)
	{
		this.filter = filter;
	}
}
