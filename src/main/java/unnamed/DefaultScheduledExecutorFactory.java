/*
 * Default factory handed out by ScheduledExecutorProvider; each call returns a new executor backed
 * by its own single thread.
 */
package unnamed;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

final class DefaultScheduledExecutorFactory implements ScheduledExecutorProvider.ScheduledExecutorFactory {
    @Override
    public final ScheduledExecutorService createScheduledExecutor() {
        return Executors.newSingleThreadScheduledExecutor();
    }
}
