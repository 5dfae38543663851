/*
 * Base for API call entries built from an integer id that report, for each client connection,
 * whether they are supported and which features they need.
 */
package unnamed;

public abstract class AbstractApiHandler
		extends ApiCallEntry
{
	public AbstractApiHandler(int id)
	{
		super(id);
	}
	
	public abstract boolean isSupported(ApiManager.ClientConnection<?> client);
	
	@KeyLookup
	public abstract ApiFeature[] getRequiredFeatures(ApiManager.ClientConnection<?> client);
}
