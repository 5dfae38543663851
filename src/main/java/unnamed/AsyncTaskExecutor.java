/*
 * Runs AsyncTask instances either on a shared bounded thread pool or on AsyncTask's own default
 * executor. The pool is built once in the static initializer. Its sizes come from the processor
 * count, and its threads get numbered names from a counter in the thread factory. It queues up to
 * 5120 waiting tasks before it adds threads beyond the core size.
 */
package unnamed;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import androidx.annotation.NonNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AsyncTaskExecutor {

    private static final int KEEP_ALIVE_SECONDS = 30;
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Core size is the processor count minus one, clamped to the range 2 to 4: 8 processors give
     * min(7,4)=4, while 2 processors give min(1,4)=1, which is raised to 2.
     */
    private static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger threadCount = new AtomicInteger(1);
        @Override
        public final Thread newThread(final @NonNull Runnable runnable) {
            return new Thread(runnable, "AsyncTask #" + threadCount.getAndIncrement());
        }
    };
    /**
     * ThreadPoolExecutor starts threads beyond the core size only once this queue is full; when it
     * is full and MAXIMUM_POOL_SIZE threads are busy, new tasks are rejected.
     */
    private static final BlockingQueue<Runnable> POOL_WORK_QUEUE = new LinkedBlockingQueue<Runnable>(5120);
    public static final Executor THREAD_POOL_EXECUTOR;
    static {
        final ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, POOL_WORK_QUEUE, THREAD_FACTORY);
        // Lets even core threads end after KEEP_ALIVE_SECONDS of idleness, so an unused pool holds
        // no threads.
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        THREAD_POOL_EXECUTOR = threadPoolExecutor;
	}

	/**
	 * Executes the task on the shared THREAD_POOL_EXECUTOR.
	 * 
	 * @param asyncTask
	 * @param params
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static <T> void executeOnThreadPool(final AsyncTask<T, ?, ?> asyncTask, final T... params) {
		asyncTask.executeOnExecutor(THREAD_POOL_EXECUTOR, params);
	}

	/**
	 * Executes the task on AsyncTask's default executor.
	 * 
	 * @param asyncTask
	 * @param params
	 */
	public static <T> void executeTask(final AsyncTask<T, ?, ?> asyncTask, final T... params) {
		asyncTask.execute(params);
	}

	private static boolean removeTask(final AsyncTask runningTask) {
		if (POOL_WORK_QUEUE.contains(runningTask)) {
			Logger.logError(AsyncTaskExecutor.class, "AsyncTask %s already existing", runningTask.getClass().getSimpleName());
			POOL_WORK_QUEUE.remove(runningTask);
		}
		Logger.logError(AsyncTaskExecutor.class, "AsyncTask %s not existing", runningTask.getClass().getSimpleName());
		return false;
	}
}
