/*
 * Hosts ConfigurationStatusFragment and acts on permission results. A granted contacts permission
 * starts contact synchronization over the event bus, but only while the XMPP connection reports a
 * logged-in status. A granted storage permission resets the file storage singleton. The static
 * isPermissionGranted treats the BACKGROUND type as an exemption from battery optimizations on
 * Android M and later; every other type is a normal runtime permission check.
 */
package com.bribevik.sip.gui.activities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.bribevik.utils.events.ServiceEvent;

import unnamed.ActivityHelper;
import unnamed.BaseActivity2;
import unnamed.ConfigurationStatusFragment;
import unnamed.EventBus;
import unnamed.FileStorage;
import unnamed.Logger;
import unnamed.PermissionType;
import unnamed.RequestCode;
import unnamed.XmppConnectionState;

/**
 * Hosts the configuration status fragment and handles permission results.
 */
public class ConfigurationStatusActivity extends BaseActivity2
{
	/** {@inheritDoc} */
	@Override
	public final void setLoaderVisible(final boolean showLoader)
	{
	}
	
	/** {@inheritDoc} */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState == null)
		{
			final ConfigurationStatusFragment statusFragment = new ConfigurationStatusFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, statusFragment).commit();
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull
	final String[] permissions, @NonNull
	final int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		// The request code is read as a RequestCode ordinal, so requests must be sent with that
		// ordinal.
		final RequestCode requestCodeType = RequestCode.fromOrdinal(requestCode);
		// Only the first grant result is checked; an empty array, as after a canceled request,
		// counts as denied.
		final boolean permissionGranted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
		
		Logger.logInfo(this, "onRequestPermissionsResult: %s, permissionGranted: %b", requestCodeType, permissionGranted);
		
		switch (requestCodeType)
		{
			case ASK_CONTACTS_PERMISSION:
				if (permissionGranted && XmppConnectionState.getInstance().status.isLoggedIn())
				{
					// Start contact synchronization.
					EventBus.getInstance().post(new ServiceEvent(ServiceEvent.Action.SYNC_CONTACTS_START).from(this));
				}
				break;
			
			case ASK_STORAGE_PERMISSION:
				if (permissionGranted)
				{
					FileStorage.getInstance().reset();
				}
				break;
			
			default:
				break;
		}
	}
	
	public static boolean isPermissionGranted(final Context context, final PermissionType permissionType)
	{
		// Below Android M, BACKGROUND falls through to the normal permission check with its
		// permission string.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissionType == PermissionType.BACKGROUND)
		{
			final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			if (pm != null)
			{
				return pm.isIgnoringBatteryOptimizations(context.getPackageName());
			}
			
			// When no PowerManager is available, the BACKGROUND case is reported as granted.
			return true;
		}
		
		return ActivityHelper.hasPermission(context, permissionType.permission);
	}
}
