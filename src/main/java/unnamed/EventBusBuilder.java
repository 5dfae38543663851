/*
 * Collects settings for constructing an EventBus: the fields start at their defaults, the chained
 * setters change them, and the bus is created from this builder, either as a fresh instance or
 * once as the shared default. Every builder's executor starts as one cached thread pool shared
 * across all builders.
 */
package unnamed;

import de.greenrobot.event.EventBusException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Builder for {@link EventBus} instances. */
@SuppressWarnings("UnusedReturnValue")
public final class EventBusBuilder {
    private final static ExecutorService DEFAULT_EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Package-private unlike the flags beside it, so only same-package code reads it directly.
     */
    boolean throwSubscriberException = true;
    public boolean logSubscriberExceptions = true;
    public boolean logNoSubscriberMessages = true;
    public boolean sendSubscriberExceptionEvent = true;
    public boolean sendNoSubscriberEvent = true;
    public boolean eventInheritance;
    ExecutorService executorService = DEFAULT_EXECUTOR;
    List<Class<?>> subscriberIndexClasses;

    EventBusBuilder() {
    }

    /**
     * Default: true
     */
    private EventBusBuilder disableLogSubscriberExceptions() {
        logSubscriberExceptions = false;
        return this;
    }

    /**
     * Default: true
     */
    private EventBusBuilder disableLogNoSubscriberMessages() {
        logNoSubscriberMessages = false;
        return this;
    }

    /**
     * Default: true
     */
    private EventBusBuilder disableSendSubscriberExceptionEvent() {
        sendSubscriberExceptionEvent = false;
        return this;
    }

    /**
     * Default: true
     */
    private EventBusBuilder disableSendNoSubscriberEvent() {
        sendNoSubscriberEvent = false;
        return this;
    }

    /**
     * Default: false
     */
    private EventBusBuilder setEventInheritance(boolean beEventInherited) {
        eventInheritance = beEventInherited;
        return this;
    }

    /**
     * Default: true
     */
    private EventBusBuilder setThrowSubscriberException(boolean throwsException) {
        throwSubscriberException = throwsException;
        return this;
    }

    /**
     * Sets the thread pool used for async events; the default is a cached thread pool.
     */
    private EventBusBuilder setExecutorService(ExecutorService useExecutorService) {
        executorService = useExecutorService;
        return this;
    }

    /**
     * The list is created on the first call, so null means no index class was added; duplicates
     * are kept.
     */
    private EventBusBuilder addSubscriberIndex(Class<?> clazz) {
        if (subscriberIndexClasses == null) {
            subscriberIndexClasses = new ArrayList<>();
        }
        subscriberIndexClasses.add(clazz);
        return this;
    }

    /**
     * Installs the default EventBus; it may only be set once.
     */
    public EventBus installDefaultEventBus() {
        // Locking on EventBus.class makes the existence check and the assignment one step, so two
        // threads cannot both install a default; the second call throws instead.
        synchronized (EventBus.class) {
            if (EventBus.defaultInstance != null) {
                throw new EventBusException("Default instance already exists." +
                        " It may be only set once before it's used the first time to ensure consistent behavior.");
            }
            return EventBus.defaultInstance = new EventBus(this);
        }
    }

    /**
     * Builds an EventBus based on the current configuration.
     */
    private EventBus build() {
        // Unlike installDefaultEventBus, each call returns a new bus and leaves the default
        // untouched, so several buses can share one builder's settings.
        return new EventBus(this);
    }
}
