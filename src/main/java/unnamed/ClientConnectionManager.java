/*
 * Coordinates connecting a set of API clients behind one state object, which is replaced as the
 * connection moves between disconnected, connecting and connected. Calls and client events go to
 * the current state. The transition methods swap the state under the shared lock, call begin on
 * the new state, and signal the condition so threads blocked in the blocking connect methods check
 * again. Deferred work goes through the handler as message 1 and is skipped if the state has
 * changed by the time it runs. Methods marked as guarded expect the caller to already hold the
 * lock.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import javax.annotation.concurrent.GuardedBy;

public final class ClientConnectionManager implements ConnectionManager, ClientConnectionListener
{
	final Context context;
	final Lock lock;
	final AvailabilityChecker clientSettings;
	final ClientConfig clientSettingsHolder;
	final Map<ApiDescriptor<?>, Boolean> clientRequiresSignIn;
	final ApiDescriptor.ClientBuilder<? extends SignInSession, SignInConfig> clientBuilder;
	
	/**
	 * Volatile so isConnected and isConnecting can read it without the lock; after construction it
	 * is written only while the lock is held.
	 */
	volatile ConnectionState state;
	
	int pendingCount;
	final ConnectionHandler handler;
	final ConnectionCallbacks listener;
	/**
	 * Signalled on every state transition; both blocking connect methods wait on it.
	 */
	final Condition condition;
	/**
	 * The last failure passed to setFailure, returned by the blocking connects when they end
	 * without a connection.
	 */
	private ConnectionOutcome failureResult;
	
	/**
	 * Outcome per client key, read by getCachedResult and emptied by clearResults.
	 */
	final Map<ApiDescriptor.ClientKey<?>, ConnectionOutcome> completedResults = new HashMap<>();
	final ManagedApiClient owner;
	final Map<ApiDescriptor.ClientKey<?>, ApiDescriptor.Client> clients;
	
	public ClientConnectionManager(Context context, ManagedApiClient owner, Lock lock, Looper looper,
			AvailabilityChecker availability, Map<ApiDescriptor.ClientKey<?>, ApiDescriptor.Client> availableClients,
			ClientConfig clientSettings, Map<ApiDescriptor<?>, Boolean> requiresSignIn,
			ApiDescriptor.ClientBuilder<? extends SignInSession, SignInConfig> clientBuilder, ArrayList<ClientCallbackRelay> clientList,
			ConnectionCallbacks listener)
	{
		failureResult = null;
		
		this.context = context;
		this.lock = lock;
		this.clientSettings = availability;
		clients = availableClients;
		clientSettingsHolder = clientSettings;
		clientRequiresSignIn = requiresSignIn;
		this.clientBuilder = clientBuilder;
		this.owner = owner;
		this.listener = listener;
		
		int size = clientList.size();
		// Routes each relay's connection events back to this manager.
		for (int i = 0; i < size; ++i)
			clientList.get(i).connectionListener = this;
		
		handler = new ConnectionHandler(this, looper);
		condition = lock.newCondition();
		state = new DisconnectedState(this);
	}
	
	@Override
	@GuardedBy("mLock")
	public final <A extends ApiDescriptor.BaseClient, R extends ApiResult, T extends ApiMethods.ApiCall<R, A>> T execute(@NonNull T task)
	{
		// prepare always runs before the current state sees the call, whatever that state then
		// does with it.
		task.prepare();
		return state.execute(task);
	}
	
	@Override
	@GuardedBy("mLock")
	public final <A extends ApiDescriptor.BaseClient, T extends ApiMethods.ApiCall<? extends ApiResult, A>> T enqueue(@NonNull T task)
	{
		task.prepare();
		return state.enqueue(task);
	}
	
	@Override
	@GuardedBy("mLock")
	public final void connect()
	{
		state.connect();
	}
	
	@Override
	@GuardedBy("mLock")
	public final ConnectionOutcome blockingConnect()
	{
		connect();
		// Loops because await can wake spuriously and the state can change more than once;
		// Condition.await needs the caller to hold the lock.
		while (isConnecting())
		{
			try
			{
				condition.await();
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag and returns outcome 15 without waiting any longer.
				Thread.currentThread().interrupt();
				return new ConnectionOutcome(15, null);
			}
		}
		
		if (isConnected())
		{
			return ConnectionOutcome.SUCCESS;
		}
		else
		{
			// Outcome 13 is returned when the connection ended without a recorded failure.
			return failureResult != null ? failureResult : new ConnectionOutcome(13, null);
		}
	}
	
	@Override
	@GuardedBy("mLock")
	public final ConnectionOutcome blockingConnectTimed(long timeout, TimeUnit unit)
	{
		connect();
		// Remaining wait in nanoseconds; awaitNanos returns what is left. For example, 2 seconds
		// gives 2,000,000,000. A wake after 1.5 s leaves about 500,000,000 and the loop waits
		// again. Once the value reaches zero or below, results are cleared and outcome 14 is
		// returned.
		long endTimestamp = unit.toNanos(timeout);
		
		while (isConnecting())
		{
			try
			{
				if (endTimestamp <= 0)
				{
					clearResults();
					return new ConnectionOutcome(14, null);
				}
				
				endTimestamp = condition.awaitNanos(endTimestamp);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return new ConnectionOutcome(15, null);
			}
		}
		
		if (isConnected())
		{
			return ConnectionOutcome.SUCCESS;
		}
		else
		{
			return failureResult != null ? failureResult : new ConnectionOutcome(13, null);
		}
	}
	
	@Override
	@GuardedBy("mLock")
	public final void disconnectFromSignIn()
	{
		if (isConnected())
		{
			ConnectedState connected = (ConnectedState)state;
			// The flag is cleared first, so a second call does not release pendingCalls again.
			if (connected.releasePending)
			{
				connected.releasePending = false;
				connected.manager.owner.pendingCalls.release();
				connected.disconnect();
			}
		}
	}
	
	@Override
	@GuardedBy("mLock")
	public final void clearResults()
	{
		// Cached outcomes are kept when the state reports that it did not disconnect.
		if (state.disconnect())
			completedResults.clear();
	}
	
	@Override
	@KeyLookup
	@GuardedBy("mLock")
	public final ConnectionOutcome getCachedResult(@NonNull ApiDescriptor<?> api)
	{
		ApiDescriptor.ClientKey<?> clientKey = api.getClientKey();
		
		// Returns SUCCESS for a connected client, otherwise its cached outcome. Returns null for
		// an unknown key or when no outcome is cached.
		if (clients.containsKey(clientKey))
		{
			if (clients.get(clientKey).isConnected())
				return ConnectionOutcome.SUCCESS;
			else if (completedResults.containsKey(clientKey))
				return completedResults.get(clientKey);
		}
		
		return null;
	}
	
	private void startConnecting()
	{
		lock.lock();
		
		try
		{
			// begin runs while the lock is still held, before waiters are woken.
			state = new ConnectingState(this, clientSettingsHolder,
					clientRequiresSignIn, clientSettings,
					clientBuilder, lock, context);
			state.begin();
			condition.signalAll();
		}
		finally
		{
			lock.unlock();
		}
	}
	
	final void setConnected()
	{
		lock.lock();
		
		try
		{
			// The owner is notified before the connected state is installed.
			owner.onManagerConnected();
			state = new ConnectedState(this);
			state.begin();
			condition.signalAll();
		}
		finally
		{
			lock.unlock();
		}
	}
	
	final void setFailure(ConnectionOutcome failure)
	{
		lock.lock();
		
		try
		{
			// Stored before the state changes, so woken blocking connects see it.
			failureResult = failure;
			state = new DisconnectedState(this);
			state.begin();
			condition.signalAll();
		}
		finally
		{
			lock.unlock();
		}
	}
	
	@Override
	public final void handleFailure(@NonNull ConnectionOutcome result, @NonNull ApiDescriptor<?> api, boolean flag)
	{
		lock.lock();
		
		try
		{
			state.handleFailure(result, api, flag);
		}
		finally
		{
			lock.unlock();
		}
	}
	
	@Override
	public final void onConnected(@KeyLookup Bundle bundle)
	{
		lock.lock();
		
		try
		{
			state.onConnected(bundle);
		}
		finally
		{
			lock.unlock();
		}
	}
	
	@Override
	public final void onConnectionSuspended(int cause)
	{
		lock.lock();
		
		try
		{
			state.onConnectionSuspended(cause);
		}
		finally
		{
			lock.unlock();
		}
	}
	
	@Override
	public final boolean isConnected()
	{
		// Reads the volatile state without locking, so the answer may already be stale when it is
		// used.
		return state instanceof ConnectedState;
	}
	
	@Override
	public final boolean isConnecting()
	{
		return state instanceof ConnectingState;
	}
	
	final void postTask(ConnectionTask task)
	{
		// ConnectionHandler runs the task on the looper, and only if the state is unchanged by
		// then.
		Message message = handler.obtainMessage(1, task);
		handler.sendMessage(message);
	}
	
	private void rethrowOnUiThread(RuntimeException exception)
	{
		// Message 2 makes the handler throw the exception on the looper's thread instead of here.
		Message message = handler.obtainMessage(2, exception);
		handler.sendMessage(message);
	}
	
	@Override
	public final void dump(String prefix, FileDescriptor descriptor, PrintWriter writer, String[] args)
	{
		// Each client's dump is indented two spaces more than the manager's own lines.
		String newPrefix = String.valueOf(prefix).concat("  ");
		writer.append(prefix).append("mState=").println(state);
		
		// Only APIs that appear in the sign-in map are dumped.
		for (ApiDescriptor<?> api : clientRequiresSignIn.keySet())
		{
			writer.append(prefix).append(api.name).println(":");
			(clients.get(api.getClientKey())).dump(newPrefix, writer);
		}
	}
	
	@Override
	public final boolean registerClient(SignInCompletionListener client)
	{
		return false;
	}
	
	@Override
	public final void releaseResources()
	{
	}
}
