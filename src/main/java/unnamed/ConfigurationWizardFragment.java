/*
 * Shows a single configuration step: a heading, a description and an icon for one PermissionType,
 * each picked by whether that permission is currently granted. onCreate reads the type from the
 * EXTRA_TITLE argument and converts icon sizes to pixels; onCreateView only looks up the views;
 * onResume fills them, so the step is re-evaluated every time it becomes visible, for example
 * after the user returns from granting the permission.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bribevik.sip.gui.activities.ConfigurationWizardActivity;

import net.vtr.softphone.R;

/**
 * A fragment for showing one configuration step for a specific permission or settings for the app
 */
public final class ConfigurationWizardFragment extends ActionBarFragment {
    
    // Constants
    public static final String EXTRA_TITLE = "TITLE";

    // Fields
    private Activity activity;
    /**
     * Null when the fragment is created without arguments, in which case the switch in onResume
     * throws NullPointerException.
     */
    private PermissionType configurationType;
    /**
     * 128 dp in pixels, used as both width and height of the generated icon.
     */
    private int iconSize;
    /**
     * 36 dp in pixels, passed as the padding of the generated icon.
     */
    private int iconPadding;

    // Views
    private TextView headingText;
    private TextView descriptionText;
    private ImageView iconView;

    /**
     * Fragments are recreated through a public no-argument constructor, so the step type has to
     * travel in the arguments rather than here.
     */
    public ConfigurationWizardFragment() {
        
    }

    /**
     * Initialize variables
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.activity = requireActivity();
        this.iconSize = UiUtils.dpToPixels(128, activity.getApplicationContext());
        this.iconPadding = UiUtils.dpToPixels(36, activity.getApplicationContext());

        if (this.getArguments() != null) {
            // valueOf needs the exact enum constant name; any other string throws
            // IllegalArgumentException and a missing one throws NullPointerException.
            this.configurationType = PermissionType.valueOf(this.getArguments().getString(EXTRA_TITLE));
        }
    }

    /**
     * Create view of this fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.adapter_configuration_wizard, container, false);

        this.headingText = (TextView) rootView.findViewById(R.id.tabHeading);
        this.descriptionText = (TextView) rootView.findViewById(R.id.tabDescription);
        this.iconView = (ImageView) rootView.findViewById(R.id.tabIcon);

        return rootView;
    }

    /**
     * Set content on component resume
     */
    @Override
    public void onResume() {
        super.onResume();

        // Init variables
        final boolean isPermissionEnabled = isPermissionEnabled(this.configurationType);
        // Every branch of the switch assigns description, heading and icon, so none is read unset.
        String description = null;
        int permissionHeading;
        int permissionIcon;

        // Set up content
        switch (this.configurationType) {

            case CAMERA:
                permissionHeading = R.string.configuration_wizard_camera_heading;
                // The enabled or the not-yet-enabled wording is chosen, with the fixed string
                // passed as the format argument.
                description = this.getString(
                        isPermissionEnabled ? R.string.configuration_wizard_camera_description_enabled : R.string.configuration_wizard_camera_description,
                        "Sample Dialer"
                );
                permissionIcon = R.drawable.ic_config_wizard_camera;
                break;

            case MICROPHONE:
                permissionHeading = R.string.configuration_wizard_microphone_heading;
                description = this.getString(
                        isPermissionEnabled ? R.string.configuration_wizard_microphone_description_enabled : R.string.configuration_wizard_microphone_description,
                        "Sample Dialer"
                );
                permissionIcon = R.drawable.ic_config_wizard_mic;
                break;

            case LOCATION:
                permissionHeading = R.string.configuration_wizard_location_heading;
                description = this.getString(
                        isPermissionEnabled ? R.string.configuration_wizard_location_description_enabled : R.string.configuration_wizard_location_description,
                        "Sample Dialer"
                );
                permissionIcon = R.drawable.ic_config_wizard_map;
                break;

            case STORAGE:
                permissionHeading = R.string.configuration_wizard_storage_heading;
                description = this.getString(
                        isPermissionEnabled ? R.string.configuration_wizard_storage_description_enabled : R.string.configuration_wizard_storage_description,
                        "Sample Dialer"
                );
                permissionIcon = R.drawable.ic_config_wizard_storage;
                break;

            case CONTACTS:
                permissionHeading = R.string.configuration_wizard_contacts_heading;
                description = this.getString(
                        isPermissionEnabled ? R.string.configuration_wizard_contacts_description_enabled : R.string.configuration_wizard_contacts_description,
                        "Sample Dialer"
                );
                permissionIcon = R.drawable.ic_config_wizard_contacts;
                break;

            // Any type not listed above, including the background step, falls here.
            default:
                permissionHeading = R.string.configuration_wizard_background_heading;
                description = this.getString(
                        isPermissionEnabled ? R.string.configuration_wizard_background_description_enabled : R.string.configuration_wizard_background_description,
                        "Sample Dialer"
                );
                permissionIcon = R.drawable.ic_config_wizard_background;
                break;
        }

        // Initialize viewable components
        this.headingText.setText(isPermissionEnabled ?
                this.getString(permissionHeading) + " - " + this.getString(R.string.configuration_wizard_permission_enabled) :
                this.getString(permissionHeading)
        );
        // Granted permissions get the green colour, and the heading above gets the enabled suffix
        // after " - "; others keep the primary text colour.
        this.headingText.setTextColor(ContextCompat.getColor(
                this.activity,
                isPermissionEnabled ? R.color.md_green_500 : R.color.textColorPrimary
        ));
        this.descriptionText.setText(description);
        // The icon is drawn as a bitmap on the primary colour with the padding from onCreate; any
        // failure is only logged and the view keeps its previous image.
        try {
            this.iconView.setImageBitmap(AvatarBitmaps.createImageAvatar(
                    this.activity.getApplicationContext(),
                    iconSize,
                    iconSize,
                    ContextCompat.getColor(this.activity, R.color.primaryColor),
                    iconPadding,
                    permissionIcon
            ));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Internal methods

    /**
     * Check if a permission is enabled or not
     */
    private boolean isPermissionEnabled(PermissionType permission) {
        // Reads the live grant state through the activity on each call, so no result is cached.
        return ConfigurationWizardActivity.isPermissionGranted(activity, permission);
    }

}
