/*
 * Event-bus message that carries only a Type value, telling listeners which camera capability or
 * device change happened; it holds no other data.
 */
package com.bribevik.sipstack.events;

import com.bribevik.utils.events.base.EventBusEvent;

/**
 * Camera capability events: the query of the device cameras finished or failed, the video
 * resolution was changed, or the camera device list changed.
 */
public class CameraEvent extends EventBusEvent {

    public enum Type {
        CAPABILITIES_READY,
        CAPABILITIES_FAILED,
        RESOLUTION_CHANGED,
        CAMERA_HAL_DELETED
    }

    public final Type type;

    public CameraEvent(Type type) {
        this.type = type;
    }
}
