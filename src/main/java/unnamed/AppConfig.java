/*
 * Keeps the app's settings in one shared object that pairs an in-memory SettingsCache (a text map
 * for strings and integers, a flag map for booleans) with the default SharedPreferences. The typed
 * getters, except the getPref* ones, look in the cache first and fall back to preferences. The
 * setters for stored keys write the cache and commit the same key to preferences at once. Keys are
 * resource entry names, so R.bool.enable_sip is stored as "enable_sip". init must run first: it
 * captures the context handles and then either loads the cache through helpers or, when prefs_init
 * is unset, wipes preferences, loads resource defaults and writes the whole cache back.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Locale;

import net.vtr.softphone.R;

import org.jivesoftware.smack.ConnectionConfiguration;

public final class AppConfig {
    /**
     * Single shared instance, built on the first getInstance call and filled in by init.
     */
    private static AppConfig instance;
    /**
     * These four public handles are null until init runs. prefsEditor is one Editor reused by
     * every write here, and each write ends in its own commit.
     */
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    public Resources resources;
    public ContentResolver contentResolver;
    /**
     * Holds the application context taken in init, not the caller's, so this long-lived singleton
     * keeps no activity reference.
     */
    private Context context;
    /**
     * Built lazily by getLocale and kept from then on. Neither reload nor setLanguage2LetterCode
     * clears it, so a new language code only applies to a fresh instance.
     */
    private Locale locale;
    private int requestTimeout;

    /**
     * Creates the instance on first use but does not initialise it; init must be called before any
     * method that touches prefs or resources.
     */
    public static AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    /**
     * Private so that getInstance is the only way to obtain the object.
     */
    private AppConfig() {
    }

    /**
     * The order of steps matters. resources and prefs must be set before isPrefsInit, because that
     * check takes its key from resources and falls back to prefs. When neither the cache nor
     * preferences hold prefs_init, the check reads false and resetToDefault runs. Both load paths
     * set the flag true, so later starts take loadFromPrefs.
     */
    @SuppressLint("CommitPrefEdits")
    public final void init(Context c) {
        Logger.logInfo(this, "Loading AppConfig");
        this.context = c.getApplicationContext();
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        // The editor is created once here; every setter reuses it and commits after each put.
        this.prefsEditor = this.prefs.edit();
        this.resources = this.context.getResources();
        this.contentResolver = this.context.getContentResolver();
        if(isPrefsInit()) {
            loadFromPrefs();
        } else {
            resetToDefault();
        }
    }

    /**
     * Copies the context into AppSettings and gives AppSettings its own preferences, Editor and
     * ConnectivityManager. "connectivity" is the value of Context.CONNECTIVITY_SERVICE. It then
     * sets fixed identity strings and the codec_libs array. It must run after the cache has been
     * filled, because the started flag comes from isAccountCreated, which reads the cache first.
     */
    private void initSipConfig() {
        AppSettings sipConfig = AppSettings.getInstance();
        Context appContext = this.context;
        Logger.logInfo(sipConfig, "Loading SipConfig");
        sipConfig.context = appContext.getApplicationContext();
        sipConfig.preferences = PreferenceManager.getDefaultSharedPreferences(sipConfig.context);
        // This is a second Editor over the same preferences file, separate from this class's
        // prefsEditor.
        sipConfig.editor = sipConfig.preferences.edit();
        sipConfig.connectivityManager = (ConnectivityManager) sipConfig.context.getSystemService("connectivity");
        AppSettings.getInstance().packageName = "net.example.softphone";
        AppSettings.getInstance().appName = "Example Dialer";
        AppSettings.getInstance().appVersion = "1.30.4";
        AppSettings.getInstance().buildType = "release";
        AppSettings.getInstance().codecLibs = this.resources.getStringArray(R.array.codec_libs);
        // AppSettings' started state mirrors account_created here, and setAccountCreated keeps the
        // two in step afterwards.
        AppSettings.getInstance().setStarted(isAccountCreated());
    }

    /**
     * Reports ready only when the cache reports no missing entries and all four handles from init
     * are non-null. The same five checks are logged first, so the log shows which one failed.
     */
    private boolean isReady() {
        Logger.logInfo(this, "cache: %b, prefs: %b, edit: %b, resources: %b, resolver: %b", !SettingsCache.getInstance().isMissingEntries(), prefs != null, prefsEditor != null, resources != null, contentResolver != null);
        return !SettingsCache.getInstance().isMissingEntries() && prefs != null && prefsEditor != null && resources != null && contentResolver != null;
    }

    /**
     * Empties the cache and resets AppSettings, then refills both through loadFromPrefs.
     * Preferences are not cleared, so everything committed earlier is still there to fall back on.
     */
    public final void reload() {
        clearCache();
        loadFromPrefs();
    }

    /**
     * SettingsDefaults loads codec entries from resources into the text map. Then the whole cache,
     * not only the codec entries, is written back to preferences.
     */
    public final void reloadFromXml() {
        SettingsDefaults.loadAllCodecs(this.resources, SettingsCache.getInstance().values);
        saveToPrefs();
    }

    /**
     * After this, until a load refills the cache, every cached getter misses and reads preferences
     * instead.
     */
    private void clearCache() {
        Logger.logInfo(this, "Clearing AppConfig");
        SettingsCache.getInstance().clear();
        AppSettings.getInstance().reset();
    }

    /**
     * The cache is emptied first so no stale entry can be written back. Preferences are then wiped
     * with a blocking commit. loadFromXml fills the cache from resources and sets prefs_init, and
     * saveToPrefs persists every cached entry. Anything that was only in preferences, such as the
     * per-chat mute keys, is gone afterwards.
     */
    public final void resetToDefault() {
        Logger.logInfo(this, "Resetting AppConfig to default!");
        clearCache();
        this.prefsEditor.clear().commit();
        loadFromXml();
        saveToPrefs();
    }

    /**
     * Puts each cached text value with putString and each flag with putBoolean, then commits once
     * at the end. Preference keys absent from the cache are left as they are.
     */
    private void saveToPrefs() {
        for (String key : SettingsCache.getInstance().values.keySet()) {
            this.prefsEditor.putString(key, SettingsCache.getInstance().values.get(key));
        }
        for (String key : SettingsCache.getInstance().flags.keySet()) {
            this.prefsEditor.putBoolean(key, SettingsCache.getInstance().flags.get(key));
        }
        this.prefsEditor.commit();
    }

    /**
     * Writes every cached value and flag to the log at error level, one line per key.
     */
    private void logAllValues() {
        for (String key : SettingsCache.getInstance().values.keySet()) {
            Logger.logError(this, "%s: %s", key, SettingsCache.getInstance().values.get(key));
        }
        for (String key : SettingsCache.getInstance().flags.keySet()) {
            Logger.logError(this, "%s: %b", key, SettingsCache.getInstance().flags.get(key));
        }
    }

    private SharedPreferences.Editor getEditor() {
        return this.prefsEditor;
    }

    private SharedPreferences getPrefs() {
        return this.prefs;
    }

    /**
     * Passes this instance and the cache's flag and text maps to DefaultPreferences and
     * SettingsDefaults, then initialises AppSettings, which needs the filled cache. Setting
     * prefs_init last commits it, so the next init takes this path again.
     */
    private void loadFromPrefs() {
        Logger.logInfo(this, "Loading AppConfig from Prefs");
        DefaultPreferences.putDefaultValues(this, SettingsCache.getInstance().flags, SettingsCache.getInstance().values);
        SettingsDefaults.loadStoreDefaults(this, SettingsCache.getInstance().flags, SettingsCache.getInstance().values);
        initSipConfig();
        setBooleanById(R.bool.prefs_init, true);
    }

    /**
     * Same sequence as loadFromPrefs, but the helpers are given the Resources. Its only caller is
     * resetToDefault, which has just cleared preferences.
     */
    private void loadFromXml() {
        Logger.logInfo(this, "Loading AppConfig from XML");
        DefaultPreferences.putResourceValues(this, this.resources, SettingsCache.getInstance().flags, SettingsCache.getInstance().values);
        SettingsDefaults.loadResourceDefaults(this.resources, SettingsCache.getInstance().flags, SettingsCache.getInstance().values);
        initSipConfig();
        setBooleanById(R.bool.prefs_init, true);
    }

    /**
     * Same write-through as setStringById, but for a key built at run time, such as the per-chat
     * mute keys.
     */
    private void putStringCached(String key, String value) {
        SettingsCache.getInstance().values.put(key, value);
        this.prefsEditor.putString(key, value).commit();
    }

    /**
     * If value is null, the cache keeps the key with a null value, while SharedPreferences treats
     * putString(key, null) as a removal. getStringById still returns null through the cache. The
     * commit blocks until the write finishes, and its boolean result is ignored.
     */
    public final void setStringById(int resId, String value) {
        String key = getResourceName(resId);
        SettingsCache.getInstance().values.put(key, value);
        this.prefsEditor.putString(key, value).commit();
    }

    /**
     * Boolean write-through for a key built at run time; the flag goes to the flag map, not the
     * text map.
     */
    private void putBooleanCached(String key, boolean value) {
        SettingsCache.getInstance().flags.put(key, value);
        this.prefsEditor.putBoolean(key, value).commit();
    }

    /**
     * Example: setBooleanById(R.bool.enable_gcm, true) stores flag "enable_gcm" in the cache and
     * commits the same key as a boolean preference.
     */
    public final void setBooleanById(int resId, boolean value) {
        String key = getResourceName(resId);
        SettingsCache.getInstance().flags.put(key, value);
        this.prefsEditor.putBoolean(key, value).commit();
    }

    /**
     * Keeps integers as decimal text, the same as setIntById.
     */
    private void putIntCached(String key, int value) {
        SettingsCache.getInstance().values.put(key, String.valueOf(value));
        this.prefsEditor.putString(key, String.valueOf(value)).commit();
    }

    /**
     * An integer is kept as decimal text in both the text map and preferences, so 30 becomes "30".
     * This is why the int getters parse strings and why getString on the same key also works.
     */
    public final void setIntById(int resId, int value) {
        String key = getResourceName(resId);
        SettingsCache.getInstance().values.put(key, String.valueOf(value));
        this.prefsEditor.putString(key, String.valueOf(value)).commit();
    }

    /**
     * Drops the key from whichever map holds it and from preferences. The result is the commit
     * result, which is false when the write to storage failed.
     */
    private boolean removeKey(String key) {
        if (SettingsCache.getInstance().values.containsKey(key)) {
            SettingsCache.getInstance().values.remove(key);
        }

        if (SettingsCache.getInstance().flags.containsKey(key)) {
            SettingsCache.getInstance().flags.remove(key);
        }

        return this.prefsEditor.remove(key).commit();
    }

    /**
     * A cache hit wins even when the cached value is null or empty. On a miss, a missing
     * preference gives null. A key stored as another type, such as a boolean, throws
     * ClassCastException, which is printed and turned into null.
     */
    public final String getString(String key) {
        if (SettingsCache.getInstance().values.containsKey(key)) {
            return SettingsCache.getInstance().values.get(key);
        } else {
            try {
                return this.prefs.getString(key, null);
            } catch (ClassCastException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Same lookup as getString, with the key taken from the resource entry name.
     */
    public final String getStringById(int resId) {
        String key = getResourceName(resId);
        if (SettingsCache.getInstance().values.containsKey(key)) {
            return SettingsCache.getInstance().values.get(key);
        } else {
            try {
                return this.prefs.getString(key, null);
            } catch (ClassCastException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Unlike getStringById, a cached code counts only when it has text; an empty or null one falls
     * through to preferences. Preferences return defaultValue only when the key is absent, so an
     * empty stored string comes back as is.
     */
    private String getLanguageCode(String defaultValue) {
        String key = getResourceName(R.string.language_2_letter_code);
        if (SettingsCache.getInstance().values.containsKey(key) && ValueChecks.hasText(SettingsCache.getInstance().values.get(key))) {
            return SettingsCache.getInstance().values.get(key);
        } else {
            try {
                return this.prefs.getString(key, defaultValue);
            } catch (ClassCastException e) {
                e.printStackTrace();
                return defaultValue;
            }
        }
    }

    /**
     * Same rule as getLanguageCode, for any key and any default.
     */
    private String getStringOrDefault(String key, String defaultValue) {
        if (SettingsCache.getInstance().values.containsKey(key) && ValueChecks.hasText(SettingsCache.getInstance().values.get(key))) {
            return SettingsCache.getInstance().values.get(key);
        } else {
            try {
                return this.prefs.getString(key, defaultValue);
            } catch (ClassCastException e) {
                e.printStackTrace();
                return defaultValue;
            }
        }
    }

    /**
     * Reads the flag map, then preferences. A flag that was never written, or one stored under
     * another type, reads as false.
     */
    private Boolean getBoolean(String key) {
        if (SettingsCache.getInstance().flags.containsKey(key)) {
            return SettingsCache.getInstance().flags.get(key);
        } else {
            try {
                return this.prefs.getBoolean(key, false);
            } catch (ClassCastException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Any never-written or unresolvable flag reads as false, which is the starting value for every
     * is... method below.
     */
    public final Boolean getBooleanById(int resId) {
        String key = getResourceName(resId);
        if (SettingsCache.getInstance().flags.containsKey(key)) {
            return SettingsCache.getInstance().flags.get(key);
        } else {
            try {
                return this.prefs.getBoolean(key, false);
            } catch (ClassCastException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Parses the cached text, or the stored text with "0" as default, so a missing key gives 0. A
     * cached null or non-numeric text such as "30s" throws NumberFormatException, which is logged
     * and also gives 0. A key stored as a non-string type gives 0 after the ClassCastException is
     * printed.
     */
    private int getInt(String key) {
        try {
            if (SettingsCache.getInstance().values.containsKey(key)) {
                return Integer.parseInt(SettingsCache.getInstance().values.get(key));
            } else {
                return Integer.parseInt(this.prefs.getString(key, "0"));
            }
        } catch (NumberFormatException e) {
            Logger.logError(this, "Invalid %s format : expect an int", key);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Integer form of getStringById with getInt's fallbacks. A stored "45" returns 45; an absent
     * key returns 0.
     */
    public final int getIntById(int resId) {
        String key = getResourceName(resId);
        try {
            if (SettingsCache.getInstance().values.containsKey(key)) {
                return Integer.parseInt(SettingsCache.getInstance().values.get(key));
            } else {
                return Integer.parseInt(this.prefs.getString(key, "0"));
            }
        } catch (NumberFormatException e) {
            Logger.logError(this, "Invalid %s format : expect an int", key);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Skips the cache and reads only what has been committed to preferences, so entries that exist
     * only in the cache are not seen.
     */
    protected final Boolean getPrefBoolean(String key) {
        try {
            return this.prefs.getBoolean(key, false);
        } catch (ClassCastException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Preferences-only read, like getPrefBoolean, keyed by resource entry name.
     */
    protected final Boolean getPrefBooleanById(int resId) {
        String key = getResourceName(resId);
        try {
            return this.prefs.getBoolean(key, false);
        } catch (ClassCastException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Preferences-only string read. It gives null when the key is missing or stored as another
     * type.
     */
    protected final String getPrefString(String key) {
        try {
            return this.prefs.getString(key, null);
        } catch (ClassCastException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Preferences-only string read keyed by resource entry name.
     */
    protected final String getPrefStringById(int resId) {
        String key = getResourceName(resId);
        try {
            return this.prefs.getString(key, null);
        } catch (ClassCastException e) {
            e.printStackTrace();
            return null;
        }
    }

    // The resource entry name serves as the preference key
    protected final String getResourceName(int resId) {
        try {
            if (this.resources != null) {
                // Gives the bare entry name without package or type, so R.string.xmpp_port yields
                // "xmpp_port". An id that resources cannot resolve throws; the exception is
                // printed and the key is null. Before init, resources is null and the key is null
                // too.
                return this.resources.getResourceEntryName(resId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Setting false makes the next init run resetToDefault, which wipes all preferences.
     */
    public final void setPrefsInit(boolean value) {
        setBooleanById(R.bool.prefs_init, value);
    }

    public final boolean isPrefsInit() {
        return getBooleanById(R.bool.prefs_init);
    }

    /**
     * Reads filesharing_audio_max_mb through the cache-then-preferences path. An unset or
     * non-numeric value gives 0.
     */
    private int getAudioMaxMb() {
        return getIntById(R.string.filesharing_audio_max_mb);
    }

    private void setAudioMaxMb(int value) {
        setIntById(R.string.filesharing_audio_max_mb, value);
    }

    private int getAudioMaxSec() {
        return getIntById(R.string.filesharing_audio_max_sec);
    }

    /**
     * The stored value is in seconds and is scaled to milliseconds, so 60 gives 60000.
     */
    public final int getAudioMaxDurationMs() {
        return 1000 * getIntById(R.string.filesharing_audio_max_sec);
    }

    private void setAudioMaxSec(int value) {
        setIntById(R.string.filesharing_audio_max_sec, value);
    }

    private int getVideoMaxSec() {
        return getIntById(R.string.filesharing_video_max_sec);
    }

    /**
     * Same seconds-to-milliseconds scaling as the audio limit; 90 gives 90000.
     */
    public final int getVideoMaxDurationMs() {
        return 1000 * getIntById(R.string.filesharing_video_max_sec);
    }

    private void setVideoMaxSec(int value) {
        setIntById(R.string.filesharing_video_max_sec, value);
    }

    /**
     * Megabytes as stored. getVideoMaxBytes converts this value to bytes.
     */
    private int getVideoMaxMb() {
        return getIntById(R.string.filesharing_video_max_mb);
    }

    private void setVideoMaxMb(int value) {
        setIntById(R.string.filesharing_video_max_mb, value);
    }

    /**
     * Pixel limit for an image edge. It reads 0 when unset.
     */
    private int getImageMaxEdgePx() {
        return getIntById(R.string.filesharing_image_max_edge_px);
    }

    private void setImageMaxEdgePx(int value) {
        setIntById(R.string.filesharing_image_max_edge_px, value);
    }

    private int getImagePreviewMaxEdgePx() {
        return getIntById(R.string.filesharing_image_preview_max_edge_px);
    }

    private void setImagePreviewMaxEdgePx(int value) {
        setIntById(R.string.filesharing_image_preview_max_edge_px, value);
    }

    /**
     * Text stored under url_filesharing. It reads null when never written.
     */
    private String getFilesharingUrl() {
        return getStringById(R.string.url_filesharing);
    }

    private void setFilesharingUrl(String value) {
        setStringById(R.string.url_filesharing, value);
    }

    public final void setXmppServer(String value) {
        setStringById(R.string.xmpp_server, value);
    }

    /**
     * Stores the enum's toString text, which getXmppSecurityMode turns back into a constant with
     * valueOf.
     */
    private void setXmppSecurityMode(ConnectionConfiguration.SecurityMode value) {
        setStringById(R.string.xmpp_security_mode, value.toString());
    }

    public final void setXmppMucServer(String value) {
        setStringById(R.string.xmpp_muc_server, value);
    }

    public final void setXmppSearchServer(String value) {
        setStringById(R.string.xmpp_search_server, value);
    }

    public final void setXmppPassword(String value) {
        setStringById(R.string.xmpp_password, value);
    }

    public final void setXmppUsername(String value) {
        setStringById(R.string.xmpp_username, value);
    }

    /**
     * The port is stored as text; getXmppPort parses it, and text that is not a number reads as 0.
     */
    private void setXmppPort(String value) {
        setStringById(R.string.xmpp_port, value);
    }

    /**
     * With username "user", server "host" and resource "res" the result is "user@host/res".
     * Without a resource it is "user@host". getXmppResource is called twice. When no ID is stored
     * yet, the first call may fetch one from Firebase and store it.
     */
    public final String getXmppJid() {
        return ValueChecks.hasText(getXmppResource()) ?
                (getStringById(R.string.xmpp_username) + "@" + getStringById(R.string.xmpp_server)) + "/" + getXmppResource() :
                getStringById(R.string.xmpp_username) + "@" + getStringById(R.string.xmpp_server);
    }

    /**
     * The resource part is the Google Play instance ID, so the full JID changes when that stored
     * ID is cleared and fetched again.
     */
    public final String getXmppResource() {
        return getGooglePlayInstanceId();
    }

    /**
     * Stores username and server of a bare "username@server" JID; null or empty clears both.
     */
    public final void setXmppJid(String jid) {
        String username = null;
        String server = null;
        if (ValueChecks.hasText(jid) && jid.contains("@")) {
            // A full JID is accepted too: everything from the first "/" on is cut before the
            // split.
            String bareJid = jid.contains("/") ? jid.substring(0, jid.indexOf('/')) : jid;
            // The split is at the first "@": "user@host/res" gives username "user" and server
            // "host".
            username = bareJid.substring(0, bareJid.indexOf('@'));
            server = bareJid.substring(bareJid.indexOf('@') + 1);
        }
        // Both keys are written even when they are null. For a jid with no "@", this clears both.
        setXmppUsername(username);
        setXmppServer(server);
    }

    /**
     * The resource is the stored Google Play instance ID, so null makes the next getXmppResource
     * fetch it again.
     */
    public final void setXmppResource(String value) {
        setStringById(R.string.google_play_instance_id, value);
    }

    public final void setSipUsername(String value) {
        setStringById(R.string.sip_username, value);
    }

    public final void setSipPassword(String value) {
        setStringById(R.string.sip_password, value);
    }

    /** Seconds a permission request may take; kept for the session only. */
    public final void setRequestTimeout(int seconds) {
        this.requestTimeout = seconds;
    }

    /**
     * Concatenates with no checks, so a null part shows up as the text "null", as in "null@host".
     */
    public final String getXmppBareJid() {
        return getStringById(R.string.xmpp_username) + "@" + getStringById(R.string.xmpp_server);
    }

    public final String getXmppServer() {
        return getStringById(R.string.xmpp_server);
    }

    /**
     * Blank text gives the ifpossible default. Any other text must match a constant name, or
     * valueOf throws IllegalArgumentException.
     */
    public final ConnectionConfiguration.SecurityMode getXmppSecurityMode() {
        String s = getStringById(R.string.xmpp_security_mode);
        return ValueChecks.hasText(s) ? ConnectionConfiguration.SecurityMode.valueOf(s) : ConnectionConfiguration.SecurityMode.ifpossible;
    }

    /**
     * Falls back to the main XMPP server when no MUC server text is stored.
     */
    public final String getMucServer() {
        String s = getStringById(R.string.xmpp_muc_server);
        return ValueChecks.hasText(s) ? s : getStringById(R.string.xmpp_server);
    }

    /**
     * Same fallback as getMucServer, for the search service.
     */
    public final String getSearchServer() {
        String s = getStringById(R.string.xmpp_search_server);
        return ValueChecks.hasText(s) ? s : getStringById(R.string.xmpp_server);
    }

    private String getXmppPassword() {
        return getStringById(R.string.xmpp_password);
    }

    private String getXmppUsername() {
        return getStringById(R.string.xmpp_username);
    }

    private int getXmppPingInterval() {
        return getIntById(R.string.xmpp_ping_interval);
    }

    private void setXmppPingInterval(int value) {
        setIntById(R.string.xmpp_ping_interval, value);
    }

    /**
     * Parses the text written by setXmppPort. It gives 0 when unset.
     */
    public final int getXmppPort() {
        return getIntById(R.string.xmpp_port);
    }

    /**
     * Flag read through the cache, then preferences. It is false until written.
     */
    public final boolean isShowVcardProfile() {
        return getBooleanById(R.bool.show_vcard_profile);
    }

    private void setShowVcardProfile(boolean value) {
        setBooleanById(R.bool.show_vcard_profile, value);
    }

    public final boolean isShowXmppVcards() {
        return getBooleanById(R.bool.show_xmpp_vcards);
    }

    private void setShowXmppVcards(boolean value) {
        setBooleanById(R.bool.show_xmpp_vcards, value);
    }

    public final boolean isShowContactsAllFilter() {
        return getBooleanById(R.bool.show_contacts_all_filter);
    }

    private void setShowContactsAllFilter(boolean value) {
        setBooleanById(R.bool.show_contacts_all_filter, value);
    }

    public final boolean isShowContactsFavoritesFilter() {
        return getBooleanById(R.bool.show_contacts_favorites_filter);
    }

    private void setShowContactsFavoritesFilter(boolean value) {
        setBooleanById(R.bool.show_contacts_favorites_filter, value);
    }

    public final boolean isShowContactsFreeFilter() {
        return getBooleanById(R.bool.show_contacts_free_filter);
    }

    private void setShowContactsFreeFilter(boolean value) {
        setBooleanById(R.bool.show_contacts_free_filter, value);
    }

    private boolean isShowConfigWizard() {
        return getBooleanById(R.bool.show_config_wizard);
    }

    private void setShowConfigWizard(boolean value) {
        setBooleanById(R.bool.show_config_wizard, value);
    }

    public final boolean isShowMuteChatOptions() {
        return getBooleanById(R.bool.show_mute_chat_options);
    }

    private void setShowMuteChatOptions(boolean value) {
        setBooleanById(R.bool.show_mute_chat_options, value);
    }

    /**
     * No method here writes false to config_wizard_completed; only a preferences wipe in
     * resetToDefault removes it.
     */
    private boolean isConfigWizardCompleted() {
        return getBooleanById(R.bool.config_wizard_completed);
    }

    public final void markConfigWizardCompleted() {
        setBooleanById(R.bool.config_wizard_completed, true);
    }

    /**
     * Maps each filter to its show flag. CONTACTS_PHONE and any other constant give false.
     */
    private boolean matchesFilter(ContactFilter contactFilter) {
        switch (contactFilter) {
            case CONTACTS_ALL:
                return isShowContactsAllFilter();
            case CONTACTS_XMPP:
                return isShowContactsFreeFilter();
            case CONTACTS_FAVORITES:
                return isShowContactsFavoritesFilter();
            default:
                return false;
        }
    }

    /**
     * Order of precedence is all, then XMPP (the "free" flag), then favourites, with
     * CONTACTS_PHONE as the fallback. With all false and free true, the result is CONTACTS_XMPP.
     */
    public final ContactFilter getContactsFilter() {
        return isShowContactsAllFilter() ? ContactFilter.CONTACTS_ALL :
                isShowContactsFreeFilter() ? ContactFilter.CONTACTS_XMPP :
                        isShowContactsFavoritesFilter() ? ContactFilter.CONTACTS_FAVORITES :
                                ContactFilter.CONTACTS_PHONE;
    }

    public final boolean isEnableNotificationLights() {
        return getBooleanById(R.bool.enable_notification_lights);
    }

    private void setEnableNotificationLights(boolean value) {
        setBooleanById(R.bool.enable_notification_lights, value);
    }

    public final boolean isEnableNotificationVibration() {
        return getBooleanById(R.bool.enable_notification_vibration);
    }

    private void setEnableNotificationVibration(boolean value) {
        setBooleanById(R.bool.enable_notification_vibration, value);
    }

    public final boolean isEnableNotificationSound() {
        return getBooleanById(R.bool.enable_notification_sound);
    }

    private void setEnableNotificationSound(boolean value) {
        setBooleanById(R.bool.enable_notification_sound, value);
    }

    private String getDefaultNotificationSound() {
        return getStringById(R.string.default_notification_sound);
    }

    /**
     * Stores the text as given. Null removes the preference, as with any setStringById call.
     */
    public final void setDefaultNotificationSound(String value) {
        setStringById(R.string.default_notification_sound, value);
    }

    /**
     * Text stored under google_static_maps_key. It reads null when never written.
     */
    private String getGoogleStaticMapsKey() {
        return getStringById(R.string.google_static_maps_key);
    }

    private void setGoogleStaticMapsKey(String value) {
        setStringById(R.string.google_static_maps_key, value);
    }

    /**
     * Stored text under filesharing_video_compression_format, with no validation here.
     */
    private String getVideoCompressionFormat() {
        return getStringById(R.string.filesharing_video_compression_format);
    }

    private void setVideoCompressionFormat(String value) {
        setStringById(R.string.filesharing_video_compression_format, value);
    }

    public final boolean isContactListShowOnlineState() {
        return getBooleanById(R.bool.contact_list_show_online_state);
    }

    private void setContactListShowOnlineState(boolean value) {
        setBooleanById(R.bool.contact_list_show_online_state, value);
    }

    public final boolean isContactListShowOnlineStateText() {
        return getBooleanById(R.bool.contact_list_show_online_state_text);
    }

    private void setContactListShowOnlineStateText(boolean value) {
        setBooleanById(R.bool.contact_list_show_online_state_text, value);
    }

    public final boolean isEnableChatAttachments() {
        return getBooleanById(R.bool.enable_chat_attachments);
    }

    private void setEnableChatAttachments(boolean value) {
        setBooleanById(R.bool.enable_chat_attachments, value);
    }

    public final boolean isEnableImageAttachments() {
        return getBooleanById(R.bool.enable_image_attachments);
    }

    private void setEnableImageAttachments(boolean value) {
        setBooleanById(R.bool.enable_image_attachments, value);
    }

    public final boolean isEnableVideoAttachments() {
        return getBooleanById(R.bool.enable_video_attachments);
    }

    private void setEnableVideoAttachments(boolean value) {
        setBooleanById(R.bool.enable_video_attachments, value);
    }

    public final boolean isEnableAudioAttachments() {
        return getBooleanById(R.bool.enable_audio_attachments);
    }

    private void setEnableAudioAttachments(boolean value) {
        setBooleanById(R.bool.enable_audio_attachments, value);
    }

    public final boolean isEnableGeoAttachments() {
        return getBooleanById(R.bool.enable_geo_attachments);
    }

    private void setEnableGeoAttachments(boolean value) {
        setBooleanById(R.bool.enable_geo_attachments, value);
    }

    private boolean isFilesharingAutoDownloadAudio() {
        return getBooleanById(R.bool.filesharing_auto_download_audio);
    }

    private void setFilesharingAutoDownloadAudio(boolean value) {
        setBooleanById(R.bool.filesharing_auto_download_audio, value);
    }

    private boolean isFilesharingAutoDownloadVideos() {
        return getBooleanById(R.bool.filesharing_auto_download_videos);
    }

    private void setFilesharingAutoDownloadVideos(boolean value) {
        setBooleanById(R.bool.filesharing_auto_download_videos, value);
    }

    private boolean isFilesharingAutoDownloadImages() {
        return getBooleanById(R.bool.filesharing_auto_download_images);
    }

    private void setFilesharingAutoDownloadImages(boolean value) {
        setBooleanById(R.bool.filesharing_auto_download_images, value);
    }

    private boolean isShowCalllogTab() {
        return getBooleanById(R.bool.show_calllog_tab);
    }

    private void setShowCalllogTab(boolean value) {
        setBooleanById(R.bool.show_calllog_tab, value);
    }

    private boolean isShowContactsTab() {
        return getBooleanById(R.bool.show_contacts_tab);
    }

    private void setShowContactsTab(boolean value) {
        setBooleanById(R.bool.show_contacts_tab, value);
    }

    private boolean isShowMessageTab() {
        return getBooleanById(R.bool.show_message_tab);
    }

    private void setShowMessageTab(boolean value) {
        setBooleanById(R.bool.show_message_tab, value);
    }

    /**
     * Public read of show_settings_tab; the other tab flags nearby are private.
     */
    public final boolean isShowSettingsTab() {
        return getBooleanById(R.bool.show_settings_tab);
    }

    private void setShowSettingsTab(boolean value) {
        setBooleanById(R.bool.show_settings_tab, value);
    }

    private boolean isShowDebugTab() {
        return getBooleanById(R.bool.show_debug_tab);
    }

    /**
     * Public writer, so other classes can toggle the debug tab, and the change is committed at
     * once.
     */
    public final void setShowDebugTab(boolean value) {
        setBooleanById(R.bool.show_debug_tab, value);
    }

    /**
     * Blank text gives FIRST_NAME_FIRST. Other text must be a NameOrder constant name, or valueOf
     * throws IllegalArgumentException.
     */
    public final ContactRecord.NameOrder getContactNameFormat() {
        String s = getStringById(R.string.contact_name_format);
        return ValueChecks.hasText(s) ? ContactRecord.NameOrder.valueOf(s) : ContactRecord.NameOrder.FIRST_NAME_FIRST;
    }

    private void setContactNameFormat(ContactRecord.NameOrder value) {
        setStringById(R.string.contact_name_format, value.toString());
    }

    private boolean isShowRegistrationNotification() {
        return getBooleanById(R.bool.show_registration_notification);
    }

    private void setShowRegistrationNotification(boolean value) {
        setBooleanById(R.bool.show_registration_notification, value);
    }

    private boolean isShowRegistrationFailedNotification() {
        return getBooleanById(R.bool.show_registration_failed_notification);
    }

    private void setShowRegistrationFailedNotification(boolean value) {
        setBooleanById(R.bool.show_registration_failed_notification, value);
    }

    public final boolean isShowToolbarLoadingIndicator() {
        return getBooleanById(R.bool.show_toolbar_loading_indicator);
    }

    private void setShowToolbarLoadingIndicator(boolean value) {
        setBooleanById(R.bool.show_toolbar_loading_indicator, value);
    }

    public final boolean isAllowSharingExternally() {
        return getBooleanById(R.bool.filesharing_allow_sharing_externally);
    }

    private void setAllowSharingExternally(boolean value) {
        setBooleanById(R.bool.filesharing_allow_sharing_externally, value);
    }

    private void setDarkActionbarIcons(boolean value) {
        setBooleanById(R.bool.dark_actionbar_icons, value);
    }

    private boolean isDarkActionbarIcons() {
        return getBooleanById(R.bool.dark_actionbar_icons);
    }

    private boolean isDarkActionmodeIcons() {
        return getBooleanById(R.bool.dark_actionmode_icons);
    }

    private void setDarkActionmodeIcons(boolean value) {
        setBooleanById(R.bool.dark_actionmode_icons, value);
    }

    public final boolean isEnableGcm() {
        return getBooleanById(R.bool.enable_gcm);
    }

    public final void setEnableGcm(boolean value) {
        setBooleanById(R.bool.enable_gcm, value);
    }

    public final boolean isRedirectEmergencyCallsToDefaultDialer() {
        return getBooleanById(R.bool.redirect_emergency_calls_to_default_dialer);
    }

    /**
     * Only ever writes false to this flag.
     */
    private void clearRedirectEmergencyCalls() {
        setBooleanById(R.bool.redirect_emergency_calls_to_default_dialer, false);
    }

    public final boolean isNormaliseNumAppOutCall() {
        return getBooleanById(R.bool.normalise_num_app_out_call);
    }

    private void setNormaliseNumAppOutCall(boolean value) {
        setBooleanById(R.bool.normalise_num_app_out_call, value);
    }

    public final boolean isNormaliseNumAppToAppCall() {
        return getBooleanById(R.bool.normalise_num_app_to_app_call);
    }

    private void setNormaliseNumAppToAppCall(boolean value) {
        setBooleanById(R.bool.normalise_num_app_to_app_call, value);
    }

    private boolean isEnableXmppNumberNormalization() {
        return getBooleanById(R.bool.enable_xmpp_number_normalization);
    }

    private void setEnableXmppNumberNormalization(boolean value) {
        setBooleanById(R.bool.enable_xmpp_number_normalization, value);
    }

    public final boolean canNumbersContainAlpha() {
        return getBooleanById(R.bool.can_numbers_contain_alpha);
    }

    /**
     * Writes true to can_numbers_contain_alpha, whatever the name suggests.
     */
    private void clearCanNumbersContainAlpha() {
        setBooleanById(R.bool.can_numbers_contain_alpha, true);
    }

    public final boolean isShowUnknownCaller() {
        return getBooleanById(R.bool.show_unknown_caller);
    }

    /**
     * Only ever writes false to show_unknown_caller.
     */
    private void clearShowUnknownCaller() {
        setBooleanById(R.bool.show_unknown_caller, false);
    }

    public final boolean isNotificationPrivate() {
        return getBooleanById(R.bool.notification_private);
    }

    private void setNotificationPrivate(boolean value) {
        setBooleanById(R.bool.notification_private, value);
    }

    public final boolean isShowActionbarAppIcon() {
        return getBooleanById(R.bool.show_actionbar_app_icon);
    }

    private void setShowActionbarAppIcon(boolean value) {
        setBooleanById(R.bool.show_actionbar_app_icon, value);
    }

    private boolean isXmppShowJoinPublicRoom() {
        return getBooleanById(R.bool.xmpp_show_join_public_room);
    }

    private void setXmppShowJoinPublicRoom(boolean value) {
        setBooleanById(R.bool.xmpp_show_join_public_room, value);
    }

    private String getUrlInAppBilling() {
        return getStringById(R.string.url_in_app_billing);
    }

    private void setUrlInAppBilling(String value) {
        setStringById(R.string.url_in_app_billing, value);
    }

    /**
     * Prefix text stored under number_prefix. It reads null when unset.
     */
    private String getNumberPrefix() {
        return getStringById(R.string.number_prefix);
    }

    private void setNumberPrefix(String value) {
        setStringById(R.string.number_prefix, value);
    }

    public final boolean isUseGcmKeepalive() {
        return getBooleanById(R.bool.use_gcm_keepalive);
    }

    private void setUseGcmKeepalive(boolean value) {
        setBooleanById(R.bool.use_gcm_keepalive, value);
    }

    /**
     * Interval kept as decimal text. It reads 0 when unset or not a number.
     */
    private int getGcmKeepaliveInterval() {
        return getIntById(R.string.gcm_keepalive_interval);
    }

    private void setGcmKeepaliveInterval(int value) {
        setIntById(R.string.gcm_keepalive_interval, value);
    }

    public final boolean isCircularIconColorRandomEnabled() {
        return getBooleanById(R.bool.circular_icon_color_random_enabled);
    }

    private void setCircularIconColorRandomEnabled(boolean value) {
        setBooleanById(R.bool.circular_icon_color_random_enabled, value);
    }

    /**
     * True only when the stored country code passes ValueChecks.hasText.
     */
    private boolean isCountry2LetterCodeNonEmpty() {
        return ValueChecks.hasText(getStringById(R.string.country_2_letter_code));
    }

    private String getCountry2LetterCode() {
        return getStringById(R.string.country_2_letter_code);
    }

    private void setCountry2LetterCode(String value) {
        setStringById(R.string.country_2_letter_code, value);
    }

    private String getGcmRegistrationServer() {
        return getStringById(R.string.gcm_registration_server);
    }

    public final void setGcmRegistrationServer(String value) {
        setStringById(R.string.gcm_registration_server, value);
    }

    private String getGcmSenderId() {
        return getStringById(R.string.gcm_sender_id);
    }

    private void setGcmSenderId(String value) {
        setStringById(R.string.gcm_sender_id, value);
    }

    /**
     * Timeout kept as decimal text. It reads 0 when unset.
     */
    private int getBackgroundServiceTimeout() {
        return getIntById(R.string.background_service_timeout);
    }

    public final void setBackgroundServiceTimeout(int value) {
        setIntById(R.string.background_service_timeout, value);
    }

    public final boolean isEnableSip() {
        return getBooleanById(R.bool.enable_sip);
    }

    private void setEnableSip(boolean value) {
        setBooleanById(R.bool.enable_sip, value);
    }

    public final boolean isShowXmppPhoneNumber() {
        return getBooleanById(R.bool.show_xmpp_phone_number);
    }

    /**
     * Only ever writes false to show_xmpp_phone_number.
     */
    private void clearShowXmppPhoneNumber() {
        setBooleanById(R.bool.show_xmpp_phone_number, false);
    }

    public final boolean isShowNotificationBadgeCounter() {
        return getBooleanById(R.bool.show_notification_badge_counter);
    }

    private void setShowNotificationBadgeCounter(boolean value) {
        setBooleanById(R.bool.show_notification_badge_counter, value);
    }

    public final boolean isEnableXmpp() {
        return getBooleanById(R.bool.enable_xmpp);
    }

    private void setEnableXmpp(boolean value) {
        setBooleanById(R.bool.enable_xmpp, value);
    }

    private boolean isXmppEnableUserSearch() {
        return getBooleanById(R.bool.xmpp_enable_user_search);
    }

    private void setXmppEnableUserSearch(boolean value) {
        setBooleanById(R.bool.xmpp_enable_user_search, value);
    }

    /**
     * Text read as stored under more_tab_link_credentials, with no decoding here.
     */
    private String getMoreTabLinkCredentials() {
        return getStringById(R.string.more_tab_link_credentials);
    }

    private void setMoreTabLinkCredentials(String value) {
        setStringById(R.string.more_tab_link_credentials, value);
    }

    private String getUserTelephoneNumber() {
        return getStringById(R.string.user_telephone_number);
    }

    private void setUserTelephoneNumber(String value) {
        setStringById(R.string.user_telephone_number, value);
    }

    private String getUserNormalizedTelephoneNumber() {
        return getStringById(R.string.user_normalized_telephone_number);
    }

    private void setUserNormalizedTelephoneNumber(String value) {
        setStringById(R.string.user_normalized_telephone_number, value);
    }

    public final boolean isAccountCreated() {
        return getBooleanById(R.bool.account_created);
    }
    /**
     * Besides the stored flag, this updates AppSettings' started state in the same call, matching
     * what initSipConfig sets at load.
     */
    public final void setAccountCreated(boolean value) {
        setBooleanById(R.bool.account_created, value);
        AppSettings.getInstance().setStarted(value);
    }

    /**
     * Integer kept under app_version. It is separate from the fixed version text handed to
     * AppSettings.
     */
    private int getAppVersion() {
        return getIntById(R.string.app_version);
    }

    private void setAppVersion(int value) {
        setIntById(R.string.app_version, value);
    }

    private String getGcmPushToken() {
        return getStringById(R.string.gcm_push_token);
    }

    /**
     * Stored like any string; null removes the stored token.
     */
    public final void setGcmPushToken(String value) {
        setStringById(R.string.gcm_push_token, value);
    }

    public final boolean isShowXmppVoiceNumber() {
        return getBooleanById(R.bool.show_xmpp_voice_number);
    }

    private void setShowXmppVoiceNumber(boolean value) {
        setBooleanById(R.bool.show_xmpp_voice_number, value);
    }

    public final boolean isEnableDisplayNameFormatting() {
        return getBooleanById(R.bool.enable_display_name_formatting);
    }

    private void setEnableDisplayNameFormatting(boolean value) {
        setBooleanById(R.bool.enable_display_name_formatting, value);
    }

    public final boolean isEnableDisplayNumberFormatting() {
        return getBooleanById(R.bool.enable_display_number_formatting);
    }

    private void setEnableDisplayNumberFormatting(boolean value) {
        setBooleanById(R.bool.enable_display_number_formatting, value);
    }

    private boolean isEnableDisplayJidFormatting() {
        return getBooleanById(R.bool.enable_display_jid_formatting);
    }

    private void setEnableDisplayJidFormatting(boolean value) {
        setBooleanById(R.bool.enable_display_jid_formatting, value);
    }

    private boolean isUseGsmData() {
        return getBooleanById(R.bool.use_gsm_data);
    }

    private void setUseGsmData(boolean value) {
        setBooleanById(R.bool.use_gsm_data, value);
    }

    public final boolean isUseGsmDataCall() {
        return getBooleanById(R.bool.use_gsm_data_call);
    }

    private void setUseGsmDataCall(boolean value) {
        setBooleanById(R.bool.use_gsm_data_call, value);
    }

    public final boolean isUseGsmDataChat() {
        return getBooleanById(R.bool.use_gsm_data_chat);
    }

    private void setUseGsmDataChat(boolean value) {
        setBooleanById(R.bool.use_gsm_data_chat, value);
    }

    public final boolean isEnableNotificationActions() {
        return getBooleanById(R.bool.enable_notification_actions);
    }

    private void setEnableNotificationActions(boolean value) {
        setBooleanById(R.bool.enable_notification_actions, value);
    }

    public final boolean isShowXmppVideoNumber() {
        return getBooleanById(R.bool.show_xmpp_video_number);
    }

    private void setShowXmppVideoNumber(boolean value) {
        setBooleanById(R.bool.show_xmpp_video_number, value);
    }

    /**
     * Flag only; no credentials are copied or compared here.
     */
    private void setXmppAndSipCredentialsEqual(boolean xmppAndSipCredentialsEqual) {
        setBooleanById(R.bool.xmpp_and_sip_credentials_equal, xmppAndSipCredentialsEqual);
    }

    public final boolean isXmppAndSipCredentialsEqual() {
        return getBooleanById(R.bool.xmpp_and_sip_credentials_equal);
    }

    /**
     * The key comes from a string resource id, but only its entry name is used, so the value lives
     * in the flag map and in preferences as a boolean.
     */
    public final boolean isGcmPushTokenSubmitted() {
        return getBooleanById(R.string.gcm_push_token_submitted);
    }

    public final void setGcmPushTokenSubmitted(boolean isGcmPushTokenSubmitted) {
        setBooleanById(R.string.gcm_push_token_submitted, isGcmPushTokenSubmitted);
    }

    /**
     * Input that ValueChecks.isEmptyText treats as empty is stored as the text "none" instead.
     */
    public final void setXmppMucServerFeatures (String features) {
        setStringById(R.string.xmpp_muc_server_features, ValueChecks.isEmptyText(features) ? "none" : features);
    }

    public final void setXmppSearchServerFeatures (String features) {
        setStringById(R.string.xmpp_search_server_features, ValueChecks.isEmptyText(features) ? "none" : features);
    }

    public final void setXmppServerFeatures (String features) {
        setStringById(R.string.xmpp_server_features, ValueChecks.isEmptyText(features) ? "none" : features);
    }

    /**
     * Reads the system-wide setting, not this app's preferences. A missing setting counts as 1
     * (enabled), and any value other than 1 reads as false.
     */
    private boolean isDtmfToneEnabled() {
        return Settings.System.getInt(contentResolver, Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
    }

    /**
     * Same rule as the DTMF check: a missing setting counts as enabled, and only 1 means on.
     */
    private boolean isHapticFeedbackEnabled() {
        return Settings.System.getInt(contentResolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) == 1;
    }

    private boolean isEnableSecurityAuthentication() {
        return getBooleanById(R.bool.enable_security_authentication);
    }

    private void setEnableSecurityAuthentication(boolean value) {
        setBooleanById(R.bool.enable_security_authentication, value);
    }

    private boolean isEnableSecurityIncomingCall() {
        return getBooleanById(R.bool.enable_security_incoming_call);
    }

    private void setEnableSecurityIncomingCall(boolean value) {
        setBooleanById(R.bool.enable_security_incoming_call, value);
    }

    private boolean isForceFinishApp() {
        return getBooleanById(R.bool.force_finish_app);
    }

    /**
     * Writes force_finish_app and commits it at once.
     */
    public final void setForceFinishApp(boolean forceFinishApp) {
        setBooleanById(R.bool.force_finish_app, forceFinishApp);
    }

    // Per-chat mute settings are keyed by the resource entry name plus "_" and the chat user
    public final int getChatMuteUntil(String chatUser) {
        // Each chat user has its own key. For chat user "u1" it is "chat_mute_until_date_u1", read
        // as an int that is 0 when unset.
        return getInt(this.getResourceName(R.string.chat_mute_until_date) + "_" + chatUser);
    }

    public final String getChatMuteDailyUntil(String chatUser) {
        // Per-user key "chat_mute_daily_until_" plus the user, read cache-first. It is null when
        // unset.
        return getString(this.getResourceName(R.string.chat_mute_daily_until) + "_" + chatUser);
    }

    public final String getChatMuteDailyFrom(String chatUser) {
        return getString(this.getResourceName(R.string.chat_mute_daily_from) + "_" + chatUser);
    }

    /**
     * Inline form of putIntCached: the timestamp is kept as decimal text under the per-user key.
     */
    public final void setChatMuteUntil(String chatUser, int timestamp) {
        String key = this.getResourceName(R.string.chat_mute_until_date) + "_" + chatUser;
        SettingsCache.getInstance().values.put(key, String.valueOf(timestamp));
        this.prefsEditor.putString(key, String.valueOf(timestamp)).commit();
    }

    /**
     * The daily bounds are stored as the given text under per-user keys; no format is checked.
     */
    public final void setChatMuteDailyUntil(String chatUser, String date) {
        this.putStringCached(this.getResourceName(R.string.chat_mute_daily_until) + "_" + chatUser, date);
    }

    public final void setChatMuteDailyFrom(String chatUser, String date) {
        this.putStringCached(this.getResourceName(R.string.chat_mute_daily_from) + "_" + chatUser, date);
    }

    private String getPhoneDialpadType() {
        return getStringById(R.string.phone_dialpad_type);
    }

    private void setPhoneDialpadType(String value) {
        setStringById(R.string.phone_dialpad_type, value);
    }

    public final boolean isPhoneDialpadAllowChangeType() {
        return getBooleanById(R.bool.phone_dialpad_allow_change_type);
    }

    private void setPhoneDialpadAllowChangeType(boolean value) {
        setBooleanById(R.bool.phone_dialpad_allow_change_type, value);
    }

    /**
     * Reduces to: true when change is allowed, or when the stored type equals the
     * phone_dialpad_type_number resource string. With change not allowed and the stored type equal
     * to that string, the result is true.
     */
    private boolean isPhoneDialpadTypeNumber() {
        return (!getInstance().isPhoneDialpadAllowChangeType() && ValueChecks.textEquals(getInstance().getStringById(R.string.phone_dialpad_type), context.getString(R.string.phone_dialpad_type_number))) || getInstance().isPhoneDialpadAllowChangeType();
    }

    /**
     * Negation of isPhoneDialpadTypeNumber: true only when change is not allowed and the stored
     * type differs from phone_dialpad_type_number.
     */
    public final boolean isPhoneDialpadNumberType() {
        return !isPhoneDialpadTypeNumber();
    }

    /**
     * True on Wi-Fi, as CodecQuality.isWifiConnected reports it, regardless of the flags.
     * Otherwise both use_gsm_data and use_gsm_data_call must be true. With mobile data enabled but
     * data calls off and no Wi-Fi, the result is false.
     */
    public final boolean isUseGsmDataCallOption() {
        return (getInstance().isUseGsmData() && getInstance().isUseGsmDataCall()) || CodecQuality.isWifiConnected(context);
    }

    /**
     * Same rule as the call option, with use_gsm_data_chat in place of the call flag.
     */
    public final boolean isUseGsmDataChatOption() {
        return (getInstance().isUseGsmData() && getInstance().isUseGsmDataChat()) || CodecQuality.isWifiConnected(context);
    }

    public final String getGooglePlayInstanceId() {
        // A stored ID with text is returned without asking Firebase.
        String instanceId = getStringById(R.string.google_play_instance_id);
        if (ValueChecks.hasText(instanceId)) {
            return instanceId;
        }
        FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance();
        // A non-empty ID from Firebase is stored, so later calls, and the XMPP resource, use it
        // without asking again.
        instanceId = firebaseInstanceId.getId();
        if(ValueChecks.hasText(instanceId)) {
            Logger.logError(this, "Initialising Googe Play Service Instance Id: %s", instanceId);
            setStringById(R.string.google_play_instance_id, instanceId);
        } else {
            Logger.logError(this, "Found no Google Play Service Instance Id!!!");
            // Nothing is stored in this case, so the next call asks Firebase again.
            return null;
        }
        return instanceId;
    }

    public final Locale getLocale() {
        if (this.locale == null) {
            // getLanguageCode supplies a stored code with text, or "en" when the key is absent.
            // "de" gives a Locale with only the language set.
            this.locale = new Locale(getLanguageCode("en"));
        }
        return this.locale;
    }

    private String getLanguage2LetterCode() {
        return getStringById(R.string.language_2_letter_code);
    }

    private void setLanguage2LetterCode(String value) {
        setStringById(R.string.language_2_letter_code, value);
    }

    public final boolean isEnableDtmfSound() {
        return getBooleanById(R.bool.enable_dtmf_sound);
    }

    private void setEnableDtmfSound(boolean value) {
        setBooleanById(R.bool.enable_dtmf_sound, value);
    }

    public final boolean isEnableDialpadSound() {
        return getBooleanById(R.bool.enable_dialpad_sound);
    }

    private void setEnableDialpadSound(boolean value) {
        setBooleanById(R.bool.enable_dialpad_sound, value);
    }

    public final long getAudioMaxBytes() {
        // The cast to long comes before multiplying. 3000 MB gives 3145728000 bytes, which is more
        // than an int can hold. 25 gives 26214400.
        return (long) getIntById(R.string.filesharing_audio_max_mb) * 1024 * 1024;
    }

    public final long getVideoMaxBytes() {
        // Same megabyte-to-byte conversion as the audio limit, done in long arithmetic.
        return (long) getIntById(R.string.filesharing_video_max_mb) * 1024 * 1024;
    }
}
