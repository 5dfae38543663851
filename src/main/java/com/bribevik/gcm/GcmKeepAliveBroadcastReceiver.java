package com.bribevik.gcm;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.vtr.softphone.R;

import unnamed.AppConfig;
import unnamed.DelayedBroadcast;
import unnamed.HeartbeatSender;
import unnamed.Logger;

/**
 * Receives the keep-alive broadcast, sends one keep alive and schedules the next, so each delivery
 * keeps the loop going.
 */
public class GcmKeepAliveBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if(AppConfig.getInstance().isUseGcmKeepalive())
		{
			try
			{
				Logger.logInfo(this, "Sending GCM Keep Alive!");
				new HeartbeatSender(context).sendHeartbeat();
			}
			catch(Exception ex)
			{
				// failures of a single keep alive are logged and do not stop the loop
				Logger.logInfo(this, "GCM Keep Alive failed: " + ex);
			}
			finally
			{
				// The next keep alive is scheduled whether or not this send succeeded.
				scheduleKeepAlive(context);
			}

		}
		else
		{
			Logger.logInfo(this, "GCM Keep Alive Loop Inactive!");
		}
	}

	public static void scheduleKeepAlive(Context context)
	{
		if (AppConfig.getInstance().isUseGcmKeepalive()) {

			try
			{
				Intent i = new Intent("net.vtr.softphone.gcmKeepAlive");
				// Addressed to this receiver: a manifest receiver gets no implicit broadcast.
				i.setClass(context, GcmKeepAliveBroadcastReceiver.class);
				// FLAG_CANCEL_CURRENT with the fixed request code replaces any pending keep alive,
				// so repeated calls never stack timers. The interval setting is in seconds; for
				// example 60 gives a delay of 60000 ms.
				DelayedBroadcast.sendDelayed(
						context,
						PendingIntent.getBroadcast(
								context.getApplicationContext(),
								12648761,
								i,
								PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE),
						AppConfig.getInstance().getIntById(R.string.gcm_keepalive_interval) * 1000
				);
			}
			catch(Exception ex)
			{
				// scheduling failures are ignored
			}
		}
	}
}
