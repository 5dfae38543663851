/*
 * Lists the permission pages that WizardPages returns for the activity, and shows each one's name
 * and whether it is currently granted. The constructor builds two round status icons once, one for
 * granted and one for missing, and loads the pages as strings. getPermission turns a string into a
 * PermissionType with valueOf. getView asks ConfigurationStatusActivity.isPermissionGranted on
 * every bind, so a later notifyDataSetChanged shows grants that changed. Rows are recycled through
 * a PermissionViewHolder stored in the view tag.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bribevik.sip.gui.activities.ConfigurationStatusActivity;

import java.util.List;

import net.vtr.softphone.R;

public final class ConfigurationStatusAdapter extends BaseAdapter {
    private final Activity activity;
    private final List<String> permissions;
    private final LayoutInflater inflater;
    private Bitmap grantedIcon, missingIcon;

    /**
     * Both icons are 40dp square with 12dp padding. If building either avatar throws, the
     * exception is printed and the fields not yet set stay null, so getView later passes null to
     * setImageBitmap.
     */
    public ConfigurationStatusAdapter(final Activity activity) {
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        try {
            final int sizePx = UiUtils.dpToPixels(40, activity.getApplicationContext());
            final int paddingPx = UiUtils.dpToPixels(12, activity.getApplicationContext());
            grantedIcon = AvatarBitmaps.createImageAvatar(activity.getBaseContext(), sizePx, sizePx,
                    ContextCompat.getColor(activity, R.color.circular_icon_permission_granted), paddingPx,
                    R.drawable.ab_accept);
            missingIcon = AvatarBitmaps.createImageAvatar(activity.getBaseContext(), sizePx, sizePx,
                    ContextCompat.getColor(activity, R.color.circular_icon_permission_missing), paddingPx,
                    R.drawable.ab_error);
        } catch(final Exception ex) { ex.printStackTrace(); }
        // Each entry must be the exact name of a PermissionType constant, because getPermission
        // parses it with valueOf.
        permissions = WizardPages.getWizardPages(activity);
    }

    private void clearPermissions() {
        permissions.clear();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public int getCount() {
        return permissions.size();
    }

    @Override
    public Object getItem(int position) {
        return getPermission(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Positions outside 0..size-1 give null instead of throwing. A string that matches no
     * PermissionType name makes valueOf throw IllegalArgumentException.
     */
    public PermissionType getPermission(int position) {
        if(permissions.size() > position && position >= 0) {
            final PermissionType permissionType = PermissionType.valueOf(permissions.get(position));
            return permissionType;
        } else return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null permission (out-of-range position) skips all binding, so a recycled row keeps the
        // texts and icon it last showed.
        final PermissionType permission = getPermission(position);
        PermissionViewHolder viewHolder;
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_configuration_status_entry, parent, false);
            viewHolder = new PermissionViewHolder(convertView);

            convertView.setTag(viewHolder);
        } else viewHolder = (PermissionViewHolder) convertView.getTag();
        if(viewHolder != null) {
            if(permission != null) {
                // Grant state is read fresh on each bind rather than cached, so rows stay current
                // with the system after a refresh.
                final boolean isGranted = ConfigurationStatusActivity.isPermissionGranted(activity, permission);
                viewHolder.statusIcon.setImageBitmap(isGranted ? grantedIcon : missingIcon);
                viewHolder.statusView.setText(isGranted ? R.string.configuration_status_permission_granted : R.string.configuration_status_permission_missing);
                // Maps each known type to its wizard heading string. Any other constant falls to
                // default and gets the background heading.
                switch(permission) {
                    case CONTACTS:
                        viewHolder.nameView.setText(R.string.configuration_wizard_contacts_heading);
                        break;
                    case MICROPHONE:
                        viewHolder.nameView.setText(R.string.configuration_wizard_microphone_heading);
                        break;
                    case CAMERA:
                        viewHolder.nameView.setText(R.string.configuration_wizard_camera_heading);
                        break;
                    case STORAGE:
                        viewHolder.nameView.setText(R.string.configuration_wizard_storage_heading);
                        break;
                    case LOCATION:
                        viewHolder.nameView.setText(R.string.configuration_wizard_location_heading);
                        break;
                    case BACKGROUND:
                        viewHolder.nameView.setText(R.string.configuration_wizard_background_heading);
                        break;
                    default:
                        viewHolder.nameView.setText(R.string.configuration_wizard_background_heading);
                        break;
                }
            }
        }

        return convertView;
    }

    /**
     * Looks up the three child views once per inflated row, so recycled rows skip repeated
     * findViewById calls.
     */
    final class PermissionViewHolder {
        final ImageView statusIcon;
        final TextView nameView;
        final TextView statusView;

        PermissionViewHolder(final View itemView) {
            statusIcon = itemView.findViewById(R.id.ivPermissionStatus);
            nameView = itemView.findViewById(R.id.tvPermissionName);
            statusView = itemView.findViewById(R.id.tvPermissionStatus);
        }
    }
}
