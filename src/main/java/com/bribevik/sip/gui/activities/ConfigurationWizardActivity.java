/*
 * Walks the user through a pager of permission pages, one ConfigurationWizardFragment per
 * PermissionType name from WizardPages.getWizardPages. Selecting a page updates currentPage and
 * permissionType, and updateButtons uses them to set the Permission, Back and Skip/Done buttons.
 * The Permission button asks for the current page's permission, and the permission result moves
 * the pager on. Skip on the last page, or the back key, marks the wizard as completed and closes
 * it. pageTypes must be set before initViewPager, because the adapter counts and builds pages from
 * it.
 */
package com.bribevik.sip.gui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.bribevik.utils.events.ServiceEvent;

import java.util.List;

import net.vtr.softphone.R;

import unnamed.ActivityHelper;
import unnamed.AppConfig;
import unnamed.BaseActivity2;
import unnamed.ConfigurationWizardFragment;
import unnamed.EventBus;
import unnamed.FileStorage;
import unnamed.Logger;
import unnamed.PermissionType;
import unnamed.RequestCode;
import unnamed.UiUtils;
import unnamed.WizardPages;
import unnamed.XmppConnectionState;

/**
 * Activity to walk the user through the config wizard.
 */
public class ConfigurationWizardActivity extends BaseActivity2 implements View.OnClickListener, ViewPager.OnPageChangeListener
{
	/**
	 * Tracks the selected page. It is updated in the onPageSelected callback and used by the
	 * back and next buttons.
	 */
	private int currentPage = 0;
	private TabLayout tabLayout;
	private ViewPager viewPager;
	private Button skipButton, backButton, permissionButton;
	private ConfigurationWizardActivity.WizardPagerAdapter pagerAdapter;
	
	private FragmentManager fragmentManager;
	/**
	 * Names of PermissionType constants in page order; each must match a constant exactly, or
	 * valueOf throws IllegalArgumentException.
	 */
	private List<String> pageTypes;
	/**
	 * The permission of the selected page; it starts from page 0 and onPageSelected keeps it
	 * current.
	 */
	private PermissionType permissionType;
	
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
		setContentView(R.layout.activity_configuration_wizard);
		
		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		final ActionBar actionBar = getSupportActionBar();
		
		if (actionBar != null)
		{
			final AppConfig appConfig = AppConfig.getInstance();
			// The up arrow is offered only once an account exists.
			final boolean showHomeAsBack = appConfig.isAccountCreated();
			
			setToolbarTitle(R.string.configuration_wizard_title);
			actionBar.setDisplayHomeAsUpEnabled(showHomeAsBack);
			
			if (showHomeAsBack)
			{
				ActivityHelper.setupActionBarBack(this);
			}
			
			if (appConfig.isShowActionbarAppIcon())
			{
				actionBar.setDisplayShowHomeEnabled(true);
				actionBar.setDisplayUseLogoEnabled(true);
			}
		}
		
		backButton = findViewById(R.id.btnBack);
		skipButton = findViewById(R.id.btnSkip);
		permissionButton = findViewById(R.id.btnPermission);
		
		// Assign click listeners to buttons.
		UiUtils.setClickListeners(this, backButton, skipButton, permissionButton);
		
		pageTypes = WizardPages.getWizardPages(this);
		// At least one page is required here, since page 0 is read before the pager is built.
		permissionType = PermissionType.valueOf(pageTypes.get(0));
		
		initViewPager();
	}

	/** {@inheritDoc} */
	@Override
	public void onResume()
	{
		super.onResume();
		// Re-checking on resume makes the Permission button reflect grants made outside this
		// screen, for example on the battery optimization settings screen.
		updateButtons();
	}
	
	/** {@inheritDoc} */
	@Override
	public void onBackPressed()
	{
		// The back key marks the wizard completed from any page before the normal back handling
		// runs.
		finishWizard();
		super.onBackPressed();
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// Unlike the back key, the up arrow closes the wizard without marking it completed.
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onClick(final View v)
	{
		switch (v.getId())
		{
			case R.id.btnBack:
				viewPager.setCurrentItem(currentPage - 1);
				break;
			
			case R.id.btnSkip:
				goToNextPage();
				break;
			
			case R.id.btnPermission:
				// Asks for the permission of the page now shown, as tracked by onPageSelected.
				requestPermission(permissionType);
		}
	}
	
	@Override
	public final void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels)
	{
	}
	
	@Override
	public final void onPageSelected(final int position)
	{
		currentPage = position;
		// Keeps permissionType in step with the visible page, so the Permission button and
		// updateButtons use the right type.
		permissionType = PermissionType.valueOf(pageTypes.get(position));
		
		updateButtons();
	}
	
	@Override
	public final void onPageScrollStateChanged(final int state)
	{
	}
	
	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull
	final String[] permissions, @NonNull
	final int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		final RequestCode requestCodeType = RequestCode.fromOrdinal(requestCode);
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
		// The pager advances after every result, whether or not the permission was granted; on the
		// last page this completes the wizard.
		goToNextPage();
	}
	
	private void initViewPager()
	{
		fragmentManager = getSupportFragmentManager();
		pagerAdapter = new ConfigurationWizardActivity.WizardPagerAdapter(fragmentManager);
		
		viewPager = findViewById(R.id.viewpager);
		
		viewPager.setAdapter(pagerAdapter);
		// Keeps up to three pages on each side of the current one alive.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setPageMargin(0);
		viewPager.addOnPageChangeListener(this);
		
		tabLayout = findViewById(R.id.tabDots);
		// Binds the dot indicator to the pager; false means the tabs are not rebuilt automatically
		// when the adapter changes.
		tabLayout.setupWithViewPager(viewPager, false);
	}
	
	private void updateButtons()
	{
		// The Permission button is enabled only while the current page's permission is still
		// missing.
		permissionButton.setEnabled(!isPermissionGranted(this, permissionType));
		backButton.setVisibility(currentPage == 0 ? View.GONE : View.VISIBLE);
		// With four pages, page index 3 shows Done and pages 0 to 2 show Skip.
		skipButton.setText(currentPage == pageTypes.size() - 1 ? R.string.configuration_wizard_btn_done : R.string.configuration_wizard_btn_skip);
	}
	
	private void goToNextPage()
	{
		// The last page is tested through the pager's own index, so Skip there finishes instead of
		// moving past the end.
		if (viewPager.getCurrentItem() == pageTypes.size() - 1)
		{
			finishWizard();
		}
		else
		{
			viewPager.setCurrentItem(currentPage + 1);
		}
	}
	
	private void finishWizard()
	{
		// Records completion in the app config before closing, so both Done and the back key leave
		// the same state.
		AppConfig.getInstance().markConfigWizardCompleted();
		
		finish();
	}

	public static boolean isPermissionGranted(final Context context, final PermissionType permissionType)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissionType == PermissionType.BACKGROUND)
		{
			final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			if (pm != null)
			{
				return pm.isIgnoringBatteryOptimizations(context.getPackageName());
			}
			
			return true;
		}
		
		return ActivityHelper.hasPermission(context, permissionType.permission);
	}
	
	private void requestPermission(final PermissionType permissionType)
	{
		// For BACKGROUND on Android M and later, the system battery-optimization request screen is
		// opened instead; no onRequestPermissionsResult follows, so the page does not advance on
		// its own, and onResume refreshes the button.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissionType == PermissionType.BACKGROUND)
		{
			final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (pm != null)
			{
				if (!pm.isIgnoringBatteryOptimizations(getPackageName()))
				{
					final Intent intent = new Intent();
					intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
					intent.setData(Uri.parse("package:" + getPackageName()));
					startActivity(intent);
				}
			}
			
			return;
		}
		
		// Other types go through the helper with the permission string and the type's askAction.
		ActivityHelper.checkAndRequestPermission(this, permissionType.permission, permissionType.askAction);
	}
	
	final class WizardPagerAdapter extends FragmentPagerAdapter
	{
		WizardPagerAdapter(final FragmentManager fm)
		{
			super(fm);
		}
		
		@Override
		public final int getCount()
		{
			return pageTypes.size();
		}
		
		@Override
		public final Fragment getItem(final int position)
		{
			// Each page gets the constant's toString as its TITLE argument and no other data.
			final PermissionType pageType = PermissionType.valueOf(pageTypes.get(position));
			final Bundle args = new Bundle();
			args.putString("TITLE", pageType.toString());
			
			final Fragment pageFragment = new ConfigurationWizardFragment();
			
			pageFragment.setArguments(args);
			// Retained instances keep the page fragments across configuration changes.
			pageFragment.setRetainInstance(true);
			
			return pageFragment;
		}
	}
}
