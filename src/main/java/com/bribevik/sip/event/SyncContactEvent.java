/*
 * Event-bus message of the contact sync, holding a type and a state. Both fields are final, so
 * each change of state is posted as a new event.
 */
package com.bribevik.sip.event;

import com.bribevik.utils.events.base.EventBusEvent;

/**
 * Posted by the contact sync. FULL with state FINISHED ends a whole sync run (SyncContactService
 * then releases its single-sync lock); SID_CONTACTS_ADAPTER_NOTIFY_DATA_SET_CHANGED asks the lists
 * to redraw.
 */
public class SyncContactEvent extends EventBusEvent
{
	public enum Type
	{
		FULL,
		SID_CONTACTS_ADAPTER_NOTIFY_DATA_SET_CHANGED
	}

	public enum State
	{
		STARTED,
		FINISHED
	}

	public final Type type;
	public final State state;

	/**
	 * Defaults to STARTED, so a FINISHED event can only be built with the two-argument
	 * constructor.
	 */
	public SyncContactEvent(Type type)
	{
		this(type, State.STARTED);
	}

	public SyncContactEvent(Type type, State state)
	{
		this.type = type;
		this.state = state;
	}
}
