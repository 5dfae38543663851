/*
 * Event carrying purchase data as one string, kept final and set once at construction.
 */
package com.bribevik.sip.event;

import com.bribevik.utils.events.base.EventBusEvent;

public class BillingPuchaseValidationEvent extends EventBusEvent
{
	public final String purchaseData;

	public BillingPuchaseValidationEvent(String purchaseData)
	{
		this.purchaseData = purchaseData;
	}
}
