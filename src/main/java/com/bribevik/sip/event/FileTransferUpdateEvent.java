/*
 * Event pairing a file name with an integer progress value, both final and fixed at construction.
 */
package com.bribevik.sip.event;

import com.bribevik.utils.events.base.EventBusEvent;

public class FileTransferUpdateEvent extends EventBusEvent
{
	public final String fileName;
	public final int progress;
	
	public FileTransferUpdateEvent(String fileName, int progress)
	{
		this.fileName = fileName;
		this.progress = progress;
	}
}
