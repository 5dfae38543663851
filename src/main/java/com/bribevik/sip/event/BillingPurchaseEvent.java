/*
 * Event wrapping one BillingProduct in a final field that is assigned only by the constructor.
 */
package com.bribevik.sip.event;

import com.bribevik.utils.events.base.EventBusEvent;

import unnamed.BillingProduct;

public class BillingPurchaseEvent extends EventBusEvent
{
	public final BillingProduct purchase;

	public BillingPurchaseEvent(BillingProduct purchase)
	{
		this.purchase = purchase;
	}
}
