/*
 * Event carrying one emoticon string in a final field set by its constructor.
 */
package com.bribevik.sip.event;

import com.bribevik.utils.events.base.EventBusEvent;

public class InsertEmoticon extends EventBusEvent {
    public final String emoticon;
    public InsertEmoticon(String emoticon) {
        this.emoticon = emoticon;
    }
}
