/*
 * Immutable record tying an API call entry and an integer client id to an API handle.
 */
package unnamed;

public final class ClientRecord
{
	public final ApiCallEntry owner;
	public final int clientId;
	public final ApiHandle<?> client;
	
	public ClientRecord(ApiCallEntry owner, int clientId, ApiHandle<?> client)
	{
		this.owner = owner;
		this.clientId = clientId;
		this.client = client;
	}
}
