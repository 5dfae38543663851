/*
 * Receives sign-in results: account access with the granted scopes, or a failure outcome.
 */
package unnamed;

import com.google.android.gms.common.api.Scope;

import java.util.Set;

@Internal
public interface SignInCallbacks
{
	void onSignInSuccess(AccountAccess accountInfo, Set<Scope> scopes);
	
	void onSignInFailure(ConnectionOutcome result);
}
