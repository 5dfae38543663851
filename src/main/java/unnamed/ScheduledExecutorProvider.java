/*
 * Hands out one shared ScheduledExecutorFactory per process, created lazily on the first call.
 */
package unnamed;

import java.util.concurrent.ScheduledExecutorService;

@Keep
public final class ScheduledExecutorProvider {

    public interface ScheduledExecutorFactory {
        @Keep
        ScheduledExecutorService createScheduledExecutor();
    }

    @Keep
    public static synchronized ScheduledExecutorFactory getFactory() {
        // The method is synchronized, so concurrent first calls still create only one factory. The
        // field is assigned only here, so it is always a DefaultScheduledExecutorFactory.
        if (factory == null) {
            factory = new DefaultScheduledExecutorFactory();
        }
        return factory;
    }

    private static ScheduledExecutorFactory factory;

    private ScheduledExecutorProvider() {
    }
}
