/*
 * Continuation that fails with status 13 and a message when the unregister task's Boolean result
 * is false, and otherwise returns null.
 */
package unnamed;

import com.google.android.gms.common.api.Status;

public final class UnregisterResultCallback implements TaskContinuation
{
	@Override
	public final Object then(@NonNull PendingTask task)
		throws ApiFailureException
	{
		if (!(Boolean)task.getResult())
			throw new ApiFailureException(new Status(13, "listener already unregistered"));
		return null;
	}
}
