/*
 * Installs itself as the process-wide default uncaught exception handler and passes each crash to
 * a list of handlers, calling them from the last added to the first. The previous default handler
 * is stored as the list's first entry, so it runs after every handler added later.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Catches all crashes and passes them to the registered handlers, newest first.
 *
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler
{
    private final List<Thread.UncaughtExceptionHandler> handlers = new ArrayList<Thread.UncaughtExceptionHandler>();

    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(){
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        addHandler(defaultHandler);

        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public void addHandler(Thread.UncaughtExceptionHandler handler){
        handlers.add(handler);
    }

    private void restoreDefaultHandler() {
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        for(int i = handlers.size()-1; i >= 0; --i) {
            try {
                handlers.get(i).uncaughtException(thread, ex);
            } catch (Throwable t){
                Logger.logErrorDetailed(this, t, "Error in uncaught exception handling");
            }
        }
    }
}
