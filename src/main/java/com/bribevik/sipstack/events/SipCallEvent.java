/*
 * Event reporting a change on a call: its kind comes from CallEventType, with optional CallData
 * attached.
 */
package com.bribevik.sipstack.events;

import com.bribevik.utils.events.base.EventBusEvent;

import unnamed.CallData;

public class SipCallEvent extends EventBusEvent {
    public final CallEventType type;
    public final CallData data;

    public enum CallEventType{
        CALL_STATUS_CHANGED,
        CALL_USER_ACCEPTED_VIDEO,
        CALL_USER_REJECTED_VIDEO,
        CALL_MERGED,
        MEDIA_STATUS_CHANGED,
        ZRTP_SHOW_SAS,
        VIDEO_STREAM_ADDED
    }

    public SipCallEvent(CallEventType eventType){
        //should be used ONLY for events that don't have any data associated
        this.type = eventType;
        // Handlers of events built this way get a null data field and must not dereference it.
        this.data = null ;
    }

    public SipCallEvent(CallEventType eventType, CallData data) {
        this.type = eventType;
        this.data = data;
    }


}
