/*
 * Mutable flags that install() copies into an EventBusBuilder to create the default bus, only if
 * none exists yet.
 */
package unnamed;

/**
 * Settings of the default {@link EventBus}, set by MainApplication before {@link #install()}.
 * The flags are those of {@link EventBusBuilder}.
 */
public final class EventBusConfig {

    public boolean logSubscriberExceptions = true;
    public boolean logNoSubscriberEvents = true;
    public boolean sendSubscriberExceptionEvent = true;
    public boolean sendNoSubscriberEvent = true;
    public boolean throwSubscriberException = true;

    EventBusConfig() {
    }

    /**
     * Installs the default bus built from these settings. The bus is installed once per process:
     * when an earlier Application.onCreate of this process installed it already, that bus stays.
     */
    public void install() {
        // Holds the EventBus.class lock across the check and the install, so a concurrent
        // getInstance cannot slip in between.
        synchronized (EventBus.class) {
            // If getInstance ran before install, a bus with default flags already exists, and
            // these settings are silently ignored.
            if (EventBus.defaultInstance != null) {
                return;
            }
            EventBusBuilder builder = new EventBusBuilder();
            builder.logSubscriberExceptions = logSubscriberExceptions;
            // The field names differ here: logNoSubscriberEvents feeds the builder's
            // logNoSubscriberMessages.
            builder.logNoSubscriberMessages = logNoSubscriberEvents;
            builder.sendSubscriberExceptionEvent = sendSubscriberExceptionEvent;
            builder.sendNoSubscriberEvent = sendNoSubscriberEvent;
            builder.throwSubscriberException = throwSubscriberException;
            builder.installDefaultEventBus();
        }
    }
}
