/*
 * Contract for a connection manager. It runs or queues API calls and connects either
 * asynchronously or by blocking, with or without a timeout. It also drops cached results, looks up
 * a cached outcome for each API, reports whether it is connected or connecting, and writes
 * diagnostics to a PrintWriter.
 */
package unnamed;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

public interface ConnectionManager
{
	<A extends ApiDescriptor.BaseClient, R extends ApiResult, T extends ApiMethods.ApiCall<R, A>> T execute(@NonNull T task);
	
	<A extends ApiDescriptor.BaseClient, T extends ApiMethods.ApiCall<? extends ApiResult, A>> T enqueue(@NonNull T task);
	
	void connect();
	
	ConnectionOutcome blockingConnect();
	
	ConnectionOutcome blockingConnectTimed(long timeout, TimeUnit unit);
	
	void disconnectFromSignIn();
	
	void clearResults();
	
	@KeyLookup
	ConnectionOutcome getCachedResult(@NonNull ApiDescriptor<?> api);
	
	boolean isConnected();
	
	boolean isConnecting();
	
	boolean registerClient(SignInCompletionListener client);
	
	void releaseResources();
	
	void dump(String prefix, FileDescriptor descriptor,
			PrintWriter writer, String[] args);
}
