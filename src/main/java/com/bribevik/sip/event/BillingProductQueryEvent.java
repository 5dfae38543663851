/*
 * Carries no fields, so subscribers react only to this type being posted.
 */
package com.bribevik.sip.event;

import com.bribevik.utils.events.base.EventBusEvent;

public class BillingProductQueryEvent extends EventBusEvent
{
}
