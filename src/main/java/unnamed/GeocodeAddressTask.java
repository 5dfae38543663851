/*
 * Resolves a free-text address to at most five Address matches with the platform Geocoder on a
 * worker thread, then reports to a Handler. Adapter requests always get one result message
 * carrying the list, which may be null. Other requests get either a success message with the list
 * or a failure message.
 */
package unnamed;

import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;

import com.bribevik.sip.MainApplication;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public final class GeocodeAddressTask extends EventAsyncTask
{

	private final String address;
	private final Handler handler;
	private final boolean fromAdapter;
	
	
	@Override
	protected Object doInBackground(Object... arg0)
	{
		return geocodeAddress();
	}

	@Override
	public void onPostExecute(Object result)
	{
		deliverAddresses((List<Address>) result);
	}
	
	public GeocodeAddressTask(Handler handler, String address, boolean fromAdapter)
	{
		this.address = address;
		this.handler = handler;
		this.fromAdapter = fromAdapter;
	}
	
	
	private List<Address> geocodeAddress()
	{
		MainApplication me = MainApplication.getInstance(); 
		
		// Stays null when the app instance is missing or the lookup throws an I/O error.
		List<Address> addresses = null;

		if(me != null)
		{
			Geocoder geocoder = new Geocoder(me, Locale.getDefault());

			try
			{
				addresses = geocoder.getFromLocationName(address, 5);
			}
			catch(IOException e)
			{
				// Catch network or other I/O problems.
				e.printStackTrace();
			}
		}
		
		return addresses;
	}
	
	private void deliverAddresses(List<Address> addresses)
	{
		super.onPostExecute(addresses);
		
		// With a null handler the result is dropped silently.
		if(handler != null)
		{
			if(!fromAdapter)
			{
				// Null and empty lists both take the failure branch.
				if(ValueChecks.hasListItems(addresses))
				{
					handler.sendMessage(handler.obtainMessage(UiEvent.GET_ADDRESS_FROM_LOCATION_NAME_OK.ordinal(), addresses));
				}
				else
				{
					// No addresses: there was a network problem or we couldn't find the location.
					handler.sendMessage(handler.obtainMessage(UiEvent.GET_ADDRESS_FROM_LOCATION_NAME_NOK.ordinal()));
				}
			}
			else
			{
				// Adapter callers must handle a null or empty list themselves.
				handler.sendMessage(handler.obtainMessage(UiEvent.GET_ADDRESS_FROM_LOCATION_ADAPTER_RESULT.ordinal(), addresses));
			}
		}
	}
}
