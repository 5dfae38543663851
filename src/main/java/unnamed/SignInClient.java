/*
 * Drives one sign-in session. setCallbacks builds a fresh session from the client settings through
 * the factory, with this object as both connection and failure listener. It then connects the
 * session or, when no scopes are required, posts a failure instead. Once the session connects,
 * sign-in is requested. The reply arrives in onSignInComplete and is posted to the handler, where
 * handleSignInResponse reports to the callbacks and disconnects the session. Callbacks must be set
 * before any session event arrives.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.api.Scope;

import java.util.Set;

public final class SignInClient extends SignInCallbacksStub
		implements ConnectionEvents.Callbacks, ConnectionEvents.FailureListener
{
	/**
	 * Factory used by the three-argument constructor.
	 */
	private static ApiDescriptor.ClientBuilder<? extends SignInSession, SignInConfig> defaultFactory = SignInDefaults.CLIENT_BUILDER;

	private final Context context;
	private final Handler handler;
	private final ApiDescriptor.ClientBuilder<? extends SignInSession, SignInConfig> clientFactory;

	private ClientConfig clientSettings;
	SignInSession session;
	SignInCallbacks callbacks;
	/**
	 * Taken from the settings' required scopes at construction; a null or empty set makes
	 * setCallbacks fail the sign-in instead of connecting.
	 */
	Set<Scope> scopes;

	@Internal
	public SignInClient(Context context, Handler handler, @NonNull ClientConfig clientSettings)
	{
		this(context, handler, clientSettings, defaultFactory);
	}

	@Internal
	public SignInClient(Context context, Handler handler,
	                    @NonNull ClientConfig clientSettings,
	                    ApiDescriptor.ClientBuilder<? extends SignInSession, SignInConfig> clientFactory)
	{
		this.context = context;
		this.handler = handler;
		// Rejects null settings at once, since setCallbacks later writes into them.
		this.clientSettings = Preconditions.checkNotNull(clientSettings, "ClientSettings must not be null");
		this.scopes = clientSettings.requiredScopes;
		this.clientFactory = clientFactory;
	}

	@Internal
	public final void setCallbacks(SignInCallbacks callbacks)
	{
		// Any previous session is disconnected before being replaced.
		if (session != null)
			session.disconnect();
		// Tags the settings with this object's identity hash before the session is built from
		// them.
		clientSettings.sessionId = System.identityHashCode(this);
		session = clientFactory.buildClient(context, handler.getLooper(), clientSettings,
				clientSettings.signInOptions, this, this);
		this.callbacks = callbacks;
		// With no scopes, failure code 4 arrives later through the handler, not during this call.
		if (scopes == null || scopes.isEmpty())
			handler.post(new DisconnectRunnable(this));
		else
			session.connect();
	}
	
	private SignInSession getSession()
	{
		return session;
	}

	public final void disconnect()
	{
		if (session != null)
			session.disconnect();
	}

	@Override
	@Internal
	public final void onConnected(@KeyLookup Bundle bundle)
	{
		// Once the session is connected, sign-in is requested with this object receiving the
		// reply.
		session.signIn(this);
	}

	@Override
	@Internal
	public final void onConnectionSuspended(int cause)
	{
		session.disconnect();
	}

	@Override
	@Internal
	public final void onConnectionFailed(@NonNull ConnectionOutcome result)
	{
		callbacks.onSignInFailure(result);
	}

	@Override
	@Hide
	public final void onSignInComplete(SignInReply response)
	{
		// Moves reply handling onto the handler's thread.
		handler.post(new SignInResponseRunnable(this, response));
	}

	@Internal
	final void handleSignInResponse(SignInReply response)
	{
		// Two outcomes are checked in turn: the reply's own result, then the account resolution's
		// result. For example, a successful reply whose resolution failed reports the resolution
		// outcome. Each path ends by disconnecting the session.
		ConnectionOutcome result = response.connectionResult;
		
		if (result.isSuccess())
		{
			AccountResolution signInResponse = response.accountResponse;
			ConnectionOutcome resolution = signInResponse.result;
			
			if (!resolution.isSuccess())
			{
				String resolutionText = String.valueOf(resolution);
				
				int length = String.valueOf(resolutionText).length() + 48;
				
				new StringBuilder(length).append("Sign-in succeeded with resolve account failure: ").append(resolutionText);
				new Exception();
				// The early return skips the success callback and the shared disconnect below, so
				// the session is disconnected here.
				callbacks.onSignInFailure(resolution);
				session.disconnect();
				
				return;
			}
			
			// Account access is rebuilt from the resolution's binder and paired with the scopes
			// read from the settings.
			callbacks.onSignInSuccess(AccountAccess.Binding.fromBinder(signInResponse.accountBinder), scopes);
		}
		else
		{
			callbacks.onSignInFailure(result);
		}
		
		session.disconnect();
	}
}
