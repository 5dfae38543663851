/*
 * Wraps one greenrobot bus behind a small facade. The process-wide default is either installed
 * from EventBusConfig settings or created lazily with default flags by getInstance, whichever runs
 * first. After that every post, register and unregister goes to the same wrapped bus.
 */
package unnamed;

/**
 * The app's one event bus (greenrobot EventBus 2.4.0 underneath). Subscribers use the
 * onEvent / onEventMainThread / onEventBackgroundThread / onEventAsync methods of EventBus 2.x.
 * {@link #getInstance()} and {@link #getDefault()} return the same bus.
 */
public final class EventBus {

    /** Set by {@link EventBusBuilder#installDefaultEventBus()}. */
    static volatile EventBus defaultInstance;

    private static final EventBusConfig config = new EventBusConfig();

    /**
     * Built once per wrapper. It holds all subscriber registrations, so two wrappers never see
     * each other's subscribers.
     */
    private final de.greenrobot.event.EventBus bus;

    /**
     * Copies every builder flag and the executor into greenrobot's own builder. A flag added to
     * EventBusBuilder has no effect until it is passed on here.
     */
    EventBus(EventBusBuilder builder) {
        bus = de.greenrobot.event.EventBus.builder()
                .logSubscriberExceptions(builder.logSubscriberExceptions)
                .logNoSubscriberMessages(builder.logNoSubscriberMessages)
                .sendSubscriberExceptionEvent(builder.sendSubscriberExceptionEvent)
                .sendNoSubscriberEvent(builder.sendNoSubscriberEvent)
                .throwSubscriberException(builder.throwSubscriberException)
                .eventInheritance(builder.eventInheritance)
                .executorService(builder.executorService)
                .build();
    }

    /** The settings {@link EventBusConfig#install()} builds the default bus from. */
    public static EventBusConfig getConfig() {
        return config;
    }

    /** The default bus; built with default settings if nothing was installed yet. */
    public static EventBus getInstance() {
        // Double-checked lazy creation. The volatile field is read once into a local, so the fast
        // path needs no lock once a bus exists.
        EventBus instance = defaultInstance;
        if (instance == null) {
            // Uses the same lock as EventBusConfig.install, so lazy creation and install cannot
            // both create a default bus.
            synchronized (EventBus.class) {
                instance = defaultInstance;
                if (instance == null) {
                    instance = defaultInstance = new EventBus(new EventBusBuilder());
                }
            }
        }
        return instance;
    }

    public static EventBus getDefault() {
        return getInstance();
    }

    public void post(Object event) {
        bus.post(event);
    }

    /** Throws EventBusException when the subscriber is already registered or has no onEvent methods. */
    public void register(Object subscriber) {
        bus.register(subscriber);
    }

    /**
     * In EventBus 2.x a sticky registration also delivers the last sticky event of each subscribed
     * type at once. Subscribers with a higher priority receive an event before lower ones on the
     * same thread mode.
     */
    public void register(Object subscriber, boolean sticky, int priority) {
        if (sticky) {
            bus.registerSticky(subscriber, priority);
        } else {
            bus.register(subscriber, priority);
        }
    }

    public boolean isRegistered(Object subscriber) {
        return bus.isRegistered(subscriber);
    }

    public void unregister(Object subscriber) {
        bus.unregister(subscriber);
    }
}
