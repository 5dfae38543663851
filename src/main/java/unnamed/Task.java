/*
 * Abstract unit of work that exposes a single run method for subclasses to implement.
 */
package unnamed;

public abstract class Task
{
	public abstract void run();
}
