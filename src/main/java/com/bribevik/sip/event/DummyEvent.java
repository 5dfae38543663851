package com.bribevik.sip.event;

import com.bribevik.utils.events.base.EventBusEvent;

/**
 * An Event that has no data itself.
 */
public class DummyEvent extends EventBusEvent
{
}
