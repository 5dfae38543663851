/*
 * Reads a contact's photo from the address book in the background. It sends the photo to the
 * caller's Handler only when a bitmap was found; failures produce no message at all.
 */
package unnamed;

import android.graphics.Bitmap;
import android.os.Handler;

import com.bribevik.sip.MainApplication;

public final class LoadContactImageTask extends EventAsyncTask
{

	private final int contactId;
	private final Handler handler;
	private final boolean preferHighRes;
	
	@Override
	protected Object doInBackground(Object... arg0)
	{
		return loadImage();
	}

	@Override
	public void onPostExecute(Object result)
	{
		deliverImage((Bitmap) result);
	}
	
	public LoadContactImageTask(Handler handler, int contactId)
	{
		this.handler = handler;
		this.contactId = contactId;
		// Both constructors lead here, so the high-resolution photo is always requested.
		this.preferHighRes = true;
	}
	
	private Bitmap loadImage()
	{
		try
		{
			// Negative ids skip the lookup and return null. Any exception is swallowed and gives
			// the same null result.
			if(contactId >= 0)
			{
				ContactsReader reader = new ContactsReader(MainApplication.getInstance());

				return reader.loadContactPhoto(contactId, preferHighRes);
			}
		}
		catch(Exception ex)
		{
		}
		
		return null;
	}
	
	private void deliverImage(Bitmap bitmap)
	{
		super.onPostExecute(bitmap);
		
		if(bitmap != null)
		{
			handler.sendMessage(handler.obtainMessage(UiEvent.CONTACT_IMG_LOAD_OK.ordinal(), bitmap));
		}
	}
}
