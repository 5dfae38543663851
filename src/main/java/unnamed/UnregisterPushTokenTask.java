/*
 * Withdraws the stored push token from the server in the background. On success it clears the
 * stored token and its submitted flag. A Handler, when given, receives the same sent or error
 * message ids that registration uses; without one the outcome is dropped.
 */
package unnamed;

import android.os.Handler;

import com.bribevik.sip.MainApplication;

import net.vtr.softphone.R;

public final class UnregisterPushTokenTask extends EventAsyncTask
{
	private final Handler handler;
	
	@Override
	protected Object doInBackground(Object... arg0)
	{
		return unregisterPushToken();
	}

	@Override
	public void onPostExecute(Object result)
	{
		deliverUnregistration((Boolean) result);
	}
	
	public UnregisterPushTokenTask()
	{
		this(null);
	}
	
	public UnregisterPushTokenTask(Handler handler)
	{
		this.handler = handler;
	}
	
	private Boolean unregisterPushToken()
	{
		boolean success = false;
		
		try
		{
			MainApplication me = MainApplication.getInstance();

			if(me != null)
			{
				String token = AppConfig.getInstance().getStringById(R.string.gcm_push_token);
				
				// Without a stored token nothing is sent and the result is FALSE.
				if(ValueChecks.hasText(token))
				{
					Logger.logInfo(this, "Unregistering Push Token: %s", token);

					// Every occurrence of "register" in the saved registration URL becomes
					// "unregister", so both calls go to the same host and port.
					String serverUrl = AppConfig.getInstance().getStringById(R.string.gcm_registration_server).replace("register", "unregister");
					
					// This is the same send call that registration uses, aimed at the unregister
					// address.
					success = PushApi.sendRegistrationId(serverUrl, token);
					
					Logger.logInfo(this, "Unregistering Push Token Result: %b", success);
					
					if(success)
					{
						AppConfig.getInstance().setGcmPushToken(null);
						AppConfig.getInstance().setGcmPushTokenSubmitted(false);
						
						return true;
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return Boolean.FALSE;
	}
	
	private void deliverUnregistration(Boolean success)
	{
		super.onPostExecute(success);

		if(handler != null)
		{
			if(success)
			{
				handler.sendMessage(handler.obtainMessage(UiEvent.PUSH_TOKEN_SENT.ordinal()));					
			}
			else
			{
				handler.sendMessage(handler.obtainMessage(UiEvent.PUSH_TOKEN_SENT_ERROR.ordinal()));				
			}
		}
	}
	
}
