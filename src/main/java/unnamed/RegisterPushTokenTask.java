/*
 * Sends the Firebase push token to a registration server in the background and records in
 * AppConfig that it was submitted. An unchanged token ends early as success. A changed one clears
 * the submitted flag and is sent, with the server URL built from a DNS SRV lookup when none is
 * configured. The stored token only changes after a successful send, so a failed attempt is
 * retried on a later run.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.bribevik.sip.MainApplication;

import net.vtr.softphone.R;

import org.minidns.DnsClient;
import org.minidns.cache.LruCache;
import org.minidns.dnsserverlookup.android21.AndroidUsingLinkProperties;
import org.minidns.record.Record;
import org.minidns.record.SRV;

public final class RegisterPushTokenTask extends EventAsyncTask
{

	private final String pushToken;
	private final Handler handler;
	
	@Override
	protected Object doInBackground(Object... arg0)
	{
		return registerPushToken();
	}

	@Override
	public void onPostExecute(Object result)
	{
		deliverRegistration((Boolean) result);
	}
	
	public RegisterPushTokenTask(Handler handler)
	{
		this.handler = handler;
		
		// Read when the task is built, on the constructing thread. It may be null, which the
		// background step logs and reports as failure.
		pushToken = FirebaseInstanceId.getInstance().getToken();
	}
	
	public RegisterPushTokenTask(String token)
	{
		this.handler = null;
		this.pushToken = token;
	}
	
	private Boolean registerPushToken()
	{
		try
		{
			MainApplication me = MainApplication.getInstance();

			if(me != null)
			{
				String existingToken = AppConfig.getInstance().getStringById(R.string.gcm_push_token);
				
				if(ValueChecks.hasText(pushToken))
				{
					// A token matching the stored one returns true without checking the submitted
					// flag.
					if(ValueChecks.textEquals(pushToken, existingToken))
					{
						Logger.logInfo(this, "GCM token unchanged!");
						
						return true;
					}
					else
					{
						Logger.logInfo(this, "GCM token has changed \nfrom: %s\nto: %s", existingToken, pushToken);
						
						// Reset the token submitted state
						AppConfig.getInstance().setGcmPushTokenSubmitted(false);
					}
	
					// Right after the reset above this check normally passes, so a changed token
					// is sent.
					if(!AppConfig.getInstance().isGcmPushTokenSubmitted())
					{
						String serverUrl = AppConfig.getInstance().getStringById(R.string.gcm_registration_server);
						
						// An empty setting, or the configured URL whose host part is empty, is
						// rebuilt from the SIP settings.
						if(ValueChecks.isEmptyText(serverUrl) || ValueChecks.textEquals(serverUrl, "https://:45060/android/register"))
						{
							String domain = null;
							
							try
							{
								AndroidUsingLinkProperties.setup(me);
								
								String nsrv = '_' + AppSettings.getInstance().getString("sip_uri_scheme").toLowerCase() + '.';
								String proto = "_" + AppSettings.getInstance().getString("network_transport_type").toLowerCase() + ".";
								String serv = AppSettings.getInstance().getString("sip_server");
								
								// For example, scheme sip, transport TCP and server S give the
								// name _sip._tcp.S.
								String srvName = nsrv + proto + serv;
								
								DnsClient client = new DnsClient(new LruCache(1024));

								// Only the first answer is used. An empty answer throws here and,
								// like any lookup error, falls back to the plain sip_server value.
								SRV record = (SRV) client.query(srvName, Record.TYPE.SRV).answerSection.get(0).getPayload();
								
								domain = record.target.ace;
								
								Logger.logInfo(this, "Found SRV record for GCM push registration, will use domain: %s", domain);
							}
							catch(Exception ex)
							{
								domain = AppSettings.getInstance().getString("sip_server");

								Logger.logError(this, "Failed to acquire SRV records for GCM push registration, will use default: %s", domain);
							}
							
							serverUrl = "https://" + domain + ":45060/android/register";
							
							// The built URL is saved, so later runs skip the DNS lookup.
							AppConfig.getInstance().setGcmRegistrationServer(serverUrl);
						}
						
						boolean success = PushApi.sendRegistrationId(serverUrl, pushToken);
						
						Logger.logInfo(this, "GCM token register success: %b", success);
						
						if(success)
						{
							// Saving the token and the flag only on success keeps a later run from
							// treating an unsent token as unchanged.
							AppConfig.getInstance().setGcmPushToken(pushToken);
							AppConfig.getInstance().setGcmPushTokenSubmitted(true);
							
							return true;
						}
					}
				}
				else
				{
					Logger.logError(this, "Error: GCM token is null!");
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return Boolean.FALSE;
	}
	
	private void deliverRegistration(Boolean success)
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
		else
		{
			// Without a handler, only debug builds show a failure, as a toast; success is silent.
			if(AppReset.isDebugBuild())
			{
				if(!success)
				{
					Context context = MainApplication.getInstance();

					if(context != null)
					{
						Toast.makeText(context.getApplicationContext(), R.string.more_register_push_token_error, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
}
