/*
 * Event carrying one ChatMessage3 in a final field that is set once at construction.
 */
package com.bribevik.sip.event;

import com.bribevik.utils.events.base.EventBusEvent;

import unnamed.ChatMessage3;

public class MessageDeleted extends EventBusEvent
{

	public final ChatMessage3 message;

	public MessageDeleted(ChatMessage3 message)
	{
		this.message = message;
	}
}
