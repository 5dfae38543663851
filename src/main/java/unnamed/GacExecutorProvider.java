/*
 * Holds one shared executor, created when the class loads, using a thread factory named
 * GAC_Executor.
 */
package unnamed;

import java.util.concurrent.ExecutorService;

public final class GacExecutorProvider
{
	private static final ExecutorService executor = ExecutorFactory.getInstance().newExecutor(new NamedThreadFactory("GAC_Executor"));
	
	public static ExecutorService getExecutor()
	{
		return executor;
	}
}
