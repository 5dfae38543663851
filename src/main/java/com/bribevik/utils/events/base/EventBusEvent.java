package com.bribevik.utils.events.base;

import unnamed.ReflectiveToString;

/**
 * Base class for bus events. Records which class posted the event.
 */
public class EventBusEvent extends ReflectiveToString {

    public Class sourceClass;

    /**
     * Call as new X().from(this). Throws NullPointerException if source is null.
     */
    public final EventBusEvent from(Object source) {
        sourceClass = source.getClass();

        return this;
    }

    /** Records the posting class itself, for callers without an instance. */
    public final EventBusEvent fromClass(Class sender) {
        sourceClass = sender;

        return this;
    }

    public Class getSourceClass() {
        return sourceClass;
    }
}
