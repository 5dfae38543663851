/*
 * Lists permission statuses in a toolbar screen. The layout is inflated in onCreateView and kept
 * in rootView so that onActivityCreated can set up the toolbar and adapter afterwards; onResume
 * redraws the rows each time. Tapping a row whose permission is missing opens a permission dialog,
 * while a granted one shows a toast instead.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bribevik.sip.gui.activities.ConfigurationStatusActivity;

import net.vtr.softphone.R;

public final class ConfigurationStatusFragment extends ToolbarFragment {

	private View rootView;
	private Activity activity;
	private ConfigurationStatusAdapter statusAdapter;
	
	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		this.rootView = inflater.inflate(R.layout.activity_configuration_status, container, false);
		return this.rootView;
	}
	
	@Override
	public final void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.activity = requireActivity();
		this.setupToolbar(this.rootView);
		final ActionBar actionBar = this.getActionBar();
		if (actionBar != null) {
			this.setSubtitleRes(R.string.configuration_status_title);
			actionBar.setDisplayHomeAsUpEnabled(true);
			ActivityHelper.setupActionBarBack((AppCompatActivity)this.getActivity());
		}
		// The adapter is created here, which precedes onResume in the lifecycle, so the refresh
		// there finds it set.
		this.setListAdapter(this.statusAdapter = new ConfigurationStatusAdapter(this.activity));
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		this.statusAdapter.notifyDataSetChanged();
	}
	
	@Override
	public final void onListItemClick(@NonNull final ListView listView, @NonNull final View v, final int position, final long id) {
		// Rows for which the adapter returns no permission type are ignored.
		if (position >= 0) {
			final PermissionType perm = this.statusAdapter.getPermission(position);
			if (perm != null) {
				if (!ConfigurationStatusActivity.isPermissionGranted(this.activity, perm)) {
					final PermissionDialog permissionDialog = new PermissionDialog(this.activity, perm);
					final Dialog2 dialog;
					// No dialog is shown when the activity is gone.
					if (permissionDialog.isActivityGone()) {
						dialog = null;
					}
					else {
						dialog = permissionDialog.dialog;
					}
					if (dialog != null) {
						dialog.show();
					}
					return;
				}
				// The duration 1 is Toast.LENGTH_LONG.
				Toast.makeText(this.activity, R.string.configuration_status_permission_granted_toast, 1).show();
			}
		}
	}

}
