/*
 * Hosts a DialpadFragment in a mode named by the extra_phone_type extra and turns its callbacks
 * into activity results. transferCall, addCall and startCall each return the number under their
 * own extra key with RESULT_OK and close the screen. The back key returns RESULT_CANCELED. A
 * missing or unknown mode closes the activity at once. The fade transition is used only for the
 * CALL_START_INTERNAL mode.
 */
package com.bribevik.sip.gui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import net.vtr.softphone.R;

import unnamed.BaseActivity2;
import unnamed.DialpadFragment;
import unnamed.Logger;

public class DialpadActivity extends BaseActivity2 implements DialpadFragment.DialpadCallbacks
{
	/**
	 * Stays null if the extras are missing or hold no valid mode; onCreate then finishes the
	 * activity.
	 */
	private DialpadFragment.CallMode callType = null;
	
	/** {@inheritDoc} */
	@Override
	public final void setLoaderVisible(final boolean showLoader)
	{
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		final Bundle extras = getIntent().getExtras();
		// After a recreate callType is read again from the extras; the existing fragment is kept.
		if (extras != null)
		{
			try
			{
				// valueOf throws for an unknown name, and for a missing extra; the catch closes
				// the activity, and callType stays null, so the check below also logs.
				callType = DialpadFragment.CallMode.valueOf(extras.getString("extra_phone_type"));
				
				if (savedInstanceState == null)
				{
					final DialpadFragment dialpadFragment = new DialpadFragment();
				
					final Bundle bundle = new Bundle();
					// The fragment reads the mode under the simple class name of CallMode.
					bundle.putString(DialpadFragment.CallMode.class.getSimpleName(), callType.toString());
					dialpadFragment.setArguments(bundle);
				
					getSupportFragmentManager().beginTransaction().add(android.R.id.content, dialpadFragment).commit();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				
				finish();
			}
		}
		
		// Also covers launches with no extras at all.
		if (callType == null)
		{
			Logger.logError(this, "Can't start DialpadActivity without a type");
			
			finish();
		}
	}
	
	@Override
	public void onBackPressed()
	{
		setResult(Activity.RESULT_CANCELED);
		super.onBackPressed();
		
		// Called after the back handling so the fade replaces the closing transition when callType
		// is CALL_START_INTERNAL.
		applyTransitionAnimation();
		
	}
	
	@Override
	public final void transferCall(final String phoneNumber)
	{
		// Each callback sets its result before finish so the caller receives it with the closing
		// activity.
		setResult(Activity.RESULT_OK, new Intent().putExtra("CALL_TRANSFER_RESULT", phoneNumber));
		finish();
		
		applyTransitionAnimation();
	}
	
	@Override
	public final void addCall(final String phoneNumber)
	{
		setResult(Activity.RESULT_OK, new Intent().putExtra("CALL_ADD_RESULT", phoneNumber));
		finish();
		
		applyTransitionAnimation();
	}
	
	@Override
	public final void startCall(final String phoneNumber)
	{
		setResult(Activity.RESULT_OK, new Intent().putExtra("CALL_START_RESULT", phoneNumber));
		finish();
		
		applyTransitionAnimation();
	}
	
	private void applyTransitionAnimation()
	{
		if (callType == DialpadFragment.CallMode.CALL_START_INTERNAL)
		{
			overridePendingTransition(R.anim.fade_in_activity, R.anim.fade_out_activity);
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			
			applyTransitionAnimation();
			
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
}
