/*
 * Event-bus message that pairs a fragment with the lifecycle step it reached. The fragment is both
 * stored in a field and passed to the base event's from().
 */
package com.bribevik.sip.event;

import com.bribevik.utils.events.base.EventBusEvent;

/**
 * Carries a fragment and the lifecycle step it just reached.
 */
public class FragmentEvent extends EventBusEvent
{
	public final Object fragment;
	public final State state;

	public FragmentEvent(Object fragment, State state)
	{
		this.fragment = fragment;
		this.state = state;
		from(fragment);
	}

	public enum State
	{
		Attach,
		Create,
		ActivityCreated,
		Start,
		Resume,
		Pause,
		Stop,
		Destroy,
		Detach
	}
}
