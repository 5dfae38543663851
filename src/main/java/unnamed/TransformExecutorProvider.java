/*
 * Holds one shared executor for transform work, created when the class loads.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TransformExecutorProvider
{
	/**
	 * Core size zero, maximum four threads, 60-second keep-alive, an unbounded queue and threads
	 * from a factory named GAC_Transform.
	 */
	private static final ExecutorService executor = new ThreadPoolExecutor(
			0, 4, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue(),
			new NamedThreadFactory("GAC_Transform"));
	
	public static ExecutorService getExecutor()
	{
		return executor;
	}
}
