/*
 * Event with an optional query string that stays null when the no-argument constructor is used.
 */
package com.bribevik.sip.event;

import com.bribevik.utils.events.base.EventBusEvent;

public class UpdateContacts extends EventBusEvent
{
	public final String query;

	public UpdateContacts()
	{
		this.query = null;
	}

	public UpdateContacts(String query)
	{
		this.query = query;
	}
}
