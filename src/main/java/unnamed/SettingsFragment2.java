/*
 * Shows one preference XML screen, chosen by the extra_setting argument, and turns edits into
 * service actions. onSharedPreferenceChanged reloads configuration, refreshes summaries and only
 * sets flags; onPause then acts on those flags. It registers or unregisters the push token, stops
 * SIP or XMPP when the matching data options are off, and restarts SIP through the bound
 * VoipService or XMPP through the event bus. The service is bound in onStart and unbound in
 * onStop, and the change listener lives from onResume to onPause, so every edit made on screen is
 * seen before onPause runs.
 */
package unnamed;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.Settings;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.bribevik.sip.gui.widget.SeekBarPreference;
import com.bribevik.sipstack.service.VoipService;
import com.bribevik.utils.events.RegistrationEvent;
import com.bribevik.utils.events.ServiceEvent;

import java.util.UUID;

import net.vtr.softphone.R;

public final class SettingsFragment2 extends TitledFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private VoipService voipService;
    private Activity activity;
    /**
     * These change flags are set by onSharedPreferenceChanged, consumed in onPause and cleared at
     * its end.
     */
    private boolean gcmChanged = false;
    private boolean gsmDataChanged = false;
    private boolean serviceBound = false;
    /**
     * Both restart flags are derived from which XML screen is shown in onCreatePreferences. When
     * SIP and XMPP share credentials, onCreate raises both.
     */
    private boolean sipRestartNeeded = false;
    private boolean prefsChanged = false;
    private EditTextPreference sipUsernamePref;
    private EditTextPreference sipPasswordPref;
    /**
     * Sets voipService and serviceBound when the binding started in onStart completes. The restart
     * in onPause needs both.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            voipService = ((VoipService.LocalBinder) service).getService();
            serviceBound = true;
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private boolean xmppRestartNeeded = false;
    private EditTextPreference xmppUsernamePref;
    private EditTextPreference xmppPasswordPref;
    private EditTextPreference xmppAndSipUsernamePref;
    private EditTextPreference xmppAndSipPasswordPref;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String str) {
        try {
            Bundle arguments = getArguments();
            // The extra names an XML resource. The audio, SIP account, video and codec screens
            // require a SIP restart after edits, and the XMPP account screen requires an XMPP
            // restart.
            String path = arguments.getString("extra_setting");
            this.sipRestartNeeded = ValueChecks.textEquals(path, "prefs_audio_settings") || ValueChecks.textEquals(path, "prefs_sip_account") || ValueChecks.textEquals(path, "prefs_video_settings") || ValueChecks.textEquals(path, "prefs_codec_settings");
            this.xmppRestartNeeded = ValueChecks.textEquals(path, "prefs_xmpp_account");
            int prefId = this.activity.getResources().getIdentifier(path, "xml", this.activity.getPackageName());
            // getIdentifier returns 0 for an unknown name. Then, and on any exception including
            // missing arguments, control falls through to finish the hosting activity.
            if (prefId != -1 && prefId != 0) {
                super.resetActionBar();
                PreferenceScreen prefs = getPreferenceManager().inflateFromResource(getContext(), prefId, null);
                Preference root = prefs;
                // A non-null key selects a nested PreferenceScreen as the root. Any other kind of
                // preference throws, which also ends in finish().
                if (str != null) {
                    Preference preference = prefs.findPreference(str);
                    if (!(preference instanceof PreferenceScreen)) {
                        throw new IllegalArgumentException("Preference object with key " + str + " is not a PreferenceScreen");
                    }
                    root = preference;
                }
                setPreferenceScreen((PreferenceScreen) root);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.activity.finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate because onCreatePreferences reads this.activity, and it
        // must be set before anything in super.onCreate can reach it.
        this.activity = getActivity();
        super.onCreate(savedInstanceState);
        if (AppConfig.getInstance().isXmppAndSipCredentialsEqual()) {
            this.xmppUsernamePref = (EditTextPreference) findPreference(getResources().getResourceEntryName(R.string.xmpp_username));
            this.xmppPasswordPref = (EditTextPreference) findPreference(getResources().getResourceEntryName(R.string.xmpp_password));
            this.sipUsernamePref = (EditTextPreference) findPreference(getResources().getResourceEntryName(R.string.sip_username));
            this.sipPasswordPref = (EditTextPreference) findPreference(getResources().getResourceEntryName(R.string.sip_password));
            this.xmppAndSipUsernamePref = (EditTextPreference) findPreference(getResources().getResourceEntryName(R.string.xmpp_and_sip_username));
            this.xmppAndSipPasswordPref = (EditTextPreference) findPreference(getResources().getResourceEntryName(R.string.xmpp_and_sip_password));
            // If this screen has any of the six credential preferences, editing it affects both
            // protocols, so both restarts are requested.
            if (this.xmppUsernamePref != null || this.xmppPasswordPref != null || this.sipUsernamePref != null || this.sipPasswordPref != null || this.xmppAndSipUsernamePref != null || this.xmppAndSipPasswordPref != null) {
                this.sipRestartNeeded = true;
                this.xmppRestartNeeded = true;
            }
            EditTextPreference editTextPreference = this.xmppAndSipUsernamePref;
            if (editTextPreference != null) {
                editTextPreference.setSummary(AppConfig.getInstance().getStringById(R.string.xmpp_username));
            }
            EditTextPreference editTextPreference2 = this.xmppAndSipPasswordPref;
            if (editTextPreference2 != null) {
                editTextPreference2.setSummary(AppConfig.getInstance().getStringById(R.string.xmpp_password));
            }
        }
        Context context = getActivity();
        // Fills every summary once from the default shared preferences file, before the change
        // listener is registered in onResume.
        applyPreferenceValues(context.getSharedPreferences(android.preference.PreferenceManager.getDefaultSharedPreferencesName(context), 0), getPreferenceScreen());
    }

    @Override
    public final void onStart() {
        super.onStart();
        try {
            // BIND_AUTO_CREATE starts VoipService if needed. A SecurityException is only logged,
            // so serviceBound stays false and onPause skips the SIP restart.
            this.activity.bindService(new Intent(this.activity.getApplicationContext(), VoipService.class), this.serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            Logger.logErrorDetailed(this, e, "Can't bind Service");
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        // The push token is registered or unregistered by the value enable_gcm has now, not by
        // each toggle. Several toggles before leaving therefore cause one call.
        if (this.gcmChanged) {
            if (AppConfig.getInstance().isEnableGcm()) {
                AsyncTaskExecutor.executeOnThreadPool(new RegisterPushTokenTask((Handler) null), new Void[0]);
            } else {
                AsyncTaskExecutor.executeOnThreadPool(new UnregisterPushTokenTask(), new Void[0]);
            }
        }
        if (this.gsmDataChanged) {
            // A changed GSM data option stops only the services whose call or chat option is now
            // off. Nothing is started here when an option is turned on.
            if (!AppConfig.getInstance().isUseGsmDataCallOption()) {
                EventBus.getDefault().post(new ServiceEvent(ServiceEvent.Action.SIP_STOP).from(this));
            }
            if (!AppConfig.getInstance().isUseGsmDataChatOption()) {
                EventBus.getDefault().post(new ServiceEvent(ServiceEvent.Action.XMPP_STOP).from(this));
            }
        }
        // Restarts happen only if some preference actually changed while the screen was visible.
        // An unregistration event is posted first, then the bound service restarts SIP.
        if (this.sipRestartNeeded && this.prefsChanged) {
            EventBus.getDefault().post(new RegistrationEvent(RegistrationEvent.Action.UN_REGISTRATION.getValue()).from(this));
            try {
                if (serviceBound && this.voipService != null) {
                    this.voipService.restartSip();
                }
            } catch (RemoteException e) {
                Logger.logErrorDetailed(this, e, "Can't restart SIP");
            }
        }
        if (this.xmppRestartNeeded && this.prefsChanged) {
            EventBus.getDefault().post(new RegistrationEvent(RegistrationEvent.Action.UN_REGISTRATION.getValue()).from(this));
            EventBus.getDefault().post(new ServiceEvent(ServiceEvent.Action.XMPP_RESTART).from(this));
        }
        // Cleared so that a later resume and pause without edits triggers nothing.
        this.prefsChanged = false;
        this.gcmChanged = false;
        this.gsmDataChanged = false;
    }

    @Override
    public final void onStop() {
        super.onStop();
        try {
            if (this.serviceBound) {
                this.activity.unbindService(this.serviceConnection);
                this.serviceBound = false;
            }
        } catch (Exception ex) {
            Logger.logVerboseDetailed(this, ex, "Unable to unbind Service");
        }
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        this.prefsChanged = true;
        // Each credential preference present on the screen is copied into the SIP username or
        // password in order. A later non-null preference overwrites an earlier one, so the
        // combined XMPP-and-SIP fields win when they exist.
        if (AppConfig.getInstance().isXmppAndSipCredentialsEqual() && this.xmppRestartNeeded && this.sipRestartNeeded) {
            saveSipUsername(this.xmppUsernamePref);
            saveSipPassword(this.xmppPasswordPref);
            saveSipUsername(this.sipUsernamePref);
            saveSipPassword(this.sipPasswordPref);
            saveSipUsername(this.xmppAndSipUsernamePref);
            saveSipPassword(this.xmppAndSipPasswordPref);
        }
        // AppConfig is reloaded before the instance id is built, so the values written above are
        // already visible to it.
        AppConfig.getInstance().reload();
        if (this.sipRestartNeeded) {
            AppSettings appSettings = AppSettings.getInstance();
            // nameUUIDFromBytes gives a name-based (MD5) UUID. The same SIP username and instance
            // id always produce the same id, which changes only when one of them changes. getBytes
            // uses the platform default charset.
            appSettings.setString("rfc5626_instance_id", "<urn:uuid:" + UUID.nameUUIDFromBytes((appSettings.getString("sip_username") + AppConfig.getInstance().getGooglePlayInstanceId()).getBytes()).toString() + ">");
            SipAccountConfig.getInstance().loadFromSettings();
        }
        applyPreferenceValues(prefs, getPreferenceScreen());
        // Keys are compared by resource entry name, so one key sets at most one flag. All three
        // GSM data keys set the same flag.
        if (ValueChecks.textEquals(getResources().getResourceEntryName(R.bool.enable_gcm), key)) {
            this.gcmChanged = true;
        }
        if (ValueChecks.textEquals(getResources().getResourceEntryName(R.bool.use_gsm_data), key)) {
            this.gsmDataChanged = true;
        }
        if (ValueChecks.textEquals(getResources().getResourceEntryName(R.bool.use_gsm_data_call), key)) {
            this.gsmDataChanged = true;
        }
        if (ValueChecks.textEquals(getResources().getResourceEntryName(R.bool.use_gsm_data_chat), key)) {
            this.gsmDataChanged = true;
        }
    }

    @Override
    public final void onDisplayPreferenceDialog(Preference preference) {
        if (SeekBarPreference.handleDisplayDialog(this, preference)) {
            return;
        }
        super.onDisplayPreferenceDialog(preference);
    }

    @Override
    public final boolean onPreferenceTreeClick(Preference preference) {
        // getKey() is not null-checked. A preference without a key reaching this point would throw
        // before the super call.
        if (preference.getKey().equals(getResources().getResourceEntryName(R.string.default_notification_sound))) {
            Intent intent = new Intent("android.intent.action.RINGTONE_PICKER");
            intent.putExtra("android.intent.extra.ringtone.TYPE", 2);
            intent.putExtra("android.intent.extra.ringtone.SHOW_DEFAULT", true);
            intent.putExtra("android.intent.extra.ringtone.SHOW_SILENT", false);
            intent.putExtra("android.intent.extra.ringtone.TITLE", getString(R.string.prefs_notification_ringtone_sound_title));
            intent.putExtra("android.intent.extra.ringtone.DEFAULT_URI", Settings.System.DEFAULT_NOTIFICATION_URI);
            String value = AppConfig.getInstance().getStringById(R.string.default_notification_sound);
            // Three cases: no stored value preselects the system default sound, an empty string
            // preselects none, and anything else is parsed as the preselected URI.
            if (value != null) {
                if (value.length() == 0) {
                    intent.putExtra("android.intent.extra.ringtone.EXISTING_URI", (Parcelable) null);
                } else {
                    intent.putExtra("android.intent.extra.ringtone.EXISTING_URI", Uri.parse(value));
                }
            } else {
                intent.putExtra("android.intent.extra.ringtone.EXISTING_URI", Settings.System.DEFAULT_NOTIFICATION_URI);
            }
            startActivityForResult(intent, RequestCode.PICK_NOTIFICATION_SOUND.ordinal());
            return true;
        }
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or with no data (for example a cancelled picker), go
        // to the superclass untouched.
        if (requestCode != RequestCode.PICK_NOTIFICATION_SOUND.ordinal() || data == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        Uri ringtoneUri = (Uri) data.getParcelableExtra("android.intent.extra.ringtone.PICKED_URI");
        if (ringtoneUri != null) {
            AppConfig.getInstance().setDefaultNotificationSound(ringtoneUri.toString());
        } else {
            AppConfig.getInstance().setDefaultNotificationSound("");
        }
    }

    /**
     * Walks the tree depth-first. Groups and screens get no summary of their own; only leaf
     * preferences are updated.
     */
    private void applyPreferenceValues(SharedPreferences prefs, Preference root) {
        if (root instanceof PreferenceGroup) {
            PreferenceGroup group = (PreferenceGroup) root;
            int count = group.getPreferenceCount();
            for (int i = 0; i < count; i++) {
                applyPreferenceValues(prefs, group.getPreference(i));
            }
            return;
        }
        updatePreferenceSummary(prefs, root);
    }

    private static void updatePreferenceSummary(SharedPreferences prefs, Preference preference) {
        // List preferences show their entry label. Text and seek-bar preferences show the stored
        // string, or none when it is unset or is a password.
        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            preference.setSummary(listPreference.getEntry());
        }
        if (preference instanceof EditTextPreference) {
            EditTextPreference p = (EditTextPreference) preference;
            String key = p.getKey();
            // For example, a key ending in "password" always gets an empty summary, while
            // "sip_username" shows its stored text.
            preference.setSummary(key != null && key.endsWith("password") ? null : prefs.getString(key, null));
        }
        if (preference instanceof SeekBarPreference) {
            SeekBarPreference p2 = (SeekBarPreference) preference;
            preference.setSummary(prefs.getString(p2.getKey(), null));
        }
    }

    /**
     * A null preference means the screen lacks it, and nothing is written. Otherwise AppConfig and
     * the AppSettings key sip_username get the same text.
     */
    private static void saveSipUsername(EditTextPreference preference) {
        if (preference != null) {
            AppConfig.getInstance().setSipUsername(preference.getText());
            AppSettings.getInstance().setString("sip_username", preference.getText());
        }
    }

    /**
     * Same pattern as saveSipUsername, writing the password to AppConfig and the AppSettings key
     * sip_password.
     */
    private static void saveSipPassword(EditTextPreference preference) {
        if (preference != null) {
            AppConfig.getInstance().setSipPassword(preference.getText());
            AppSettings.getInstance().setString("sip_password", preference.getText());
        }
    }

    /**
     * Does nothing unless the service connection has delivered a VoipService. RemoteException is
     * only logged.
     */
    private void restartSip() {
        try {
            VoipService voipService2 = this.voipService;
            if (this.serviceBound && voipService2 != null) {
                voipService2.restartSip();
            }
        } catch (RemoteException e) {
            Logger.logErrorDetailed(this, e, "Can't restart SIP");
        }
    }

    private void restartXmpp() {
        EventBus.getDefault().post(new ServiceEvent(ServiceEvent.Action.XMPP_RESTART).from(this));
    }

    /**
     * Uses the same array for labels and values. A current value that is empty or not in the array
     * falls back to the first item; for values {"a","b"} and current "c" the preference is set to
     * "a". Null or empty arrays leave the preference unchanged.
     */
    private static void setListEntries(ListPreference preference, String[] values, String currentValue) {
        if (values != null && values.length > 0) {
            boolean match = false;
            if (ValueChecks.hasText(currentValue)) {
                int length = values.length;
                for (int i = 0; i < length; i++) {
                    String valuesEntry = values[i];
                    if (ValueChecks.textEquals(valuesEntry, currentValue)) {
                        match = true;
                        break;
                    }
                }
            }
            if (!match) {
                currentValue = values[0];
            }
            preference.setEntries(values);
            preference.setValue(currentValue);
            preference.setEntryValues(values);
        }
    }
}
