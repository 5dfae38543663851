/*
 * Wraps the native pjsua SIP stack in one shared instance. It loads the native libraries, builds
 * the endpoint, media and logging settings from AppSettings, creates one transport, starts the
 * stack, and then adds and registers the single account held in SipAccountConfig. The expected
 * order is loadNativeLibs, then start, then addAccount and registerAccount (or setAccountOnline).
 * stop tears everything down and clears the instance, so the next getInstance builds a fresh
 * object. Call control, DTMF, audio routing, video stream operations and conference wiring are
 * thin guards around pjsua calls, and most return -1 while the stack is not started. Modules
 * registered as Listener are notified on attach, on init and on every account add or modify.
 */
package unnamed;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.os.Build;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Surface;

import com.bribevik.sipstack.events.SipEvent;
import com.bribevik.sipstack.service.VoipAudioManager;
import com.bribevik.sipstack.service.VoipService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.pjsip.NativeLibraries;
import org.pjsip.pjsua.SWIGTYPE_p_pj_stun_auth_cred;
import org.pjsip.pjsua.dynamic_factory;
import org.pjsip.pjsua.pj_pool_t;
import org.pjsip.pjsua.pj_qos_params;
import org.pjsip.pjsua.pj_qos_type;
import org.pjsip.pjsua.pj_str_t;
import org.pjsip.pjsua.pjmedia_dir;
import org.pjsip.pjsua.pjmedia_orient;
import org.pjsip.pjsua.pjmedia_srtp_use;
import org.pjsip.pjsua.pjsip_cred_info;
import org.pjsip.pjsua.pjsip_ssl_method;
import org.pjsip.pjsua.pjsip_timer_setting;
import org.pjsip.pjsua.pjsip_tls_setting;
import org.pjsip.pjsua.pjsip_transport_type_e;
import org.pjsip.pjsua.pjsua;
import org.pjsip.pjsua.pjsuaConstants;
import org.pjsip.pjsua.pjsuaJNI;
import org.pjsip.pjsua.pjsua_acc_config;
import org.pjsip.pjsua.pjsua_acc_info;
import org.pjsip.pjsua.pjsua_buddy_status;
import org.pjsip.pjsua.pjsua_call_flag;
import org.pjsip.pjsua.pjsua_call_setting;
import org.pjsip.pjsua.pjsua_call_vid_strm_op;
import org.pjsip.pjsua.pjsua_call_vid_strm_op_param;
import org.pjsip.pjsua.pjsua_config;
import org.pjsip.pjsua.pjsua_ipv6_use;
import org.pjsip.pjsua.pjsua_logging_config;
import org.pjsip.pjsua.pjsua_media_config;
import org.pjsip.pjsua.pjsua_msg_data;
import org.pjsip.pjsua.pjsua_nat64_opt;
import org.pjsip.pjsua.pjsua_transport_config;
import org.pjsip.pjsua.pjsua_vid_req_keyframe_method;
import org.pjsip.pjsua.sipphone_acc_config;
import org.pjsip.pjsua.sipphone_config;

public class PjStrUtils {
    /**
     * Created lazily by start and reused while non-null. cleanPjsua stops it and sets it to null,
     * so the next start builds a new receiver with its own worker thread and wake locks. Several
     * setters use its non-null state as a second check that the stack is live.
     */
    public static PjSipCallback callbackReceiver;
    /**
     * Sentinel for "not started or failed" return values. It also marks "unset" in
     * SipAccountConfig fields and is the default when looking up playerIds.
     */
    private final static int NO_VALUE = -1;
    /**
     * Cleared by stop, so a later getInstance creates a new object. Code that kept a reference to
     * the old instance keeps using that old object.
     */
    public static PjStrUtils instance = null;
    /**
     * Maps a call id to digits still waiting to be dialed. makeCall fills it with the part after
     * the first comma returned by resolveCallTarget, which may be null. sendDtmf fills it when a
     * pause splits the string. Entries are set to null rather than removed.
     */
    public final SparseArray<String> pendingDtmf = new SparseArray<>(5);
    /**
     * Timer task per call that will send the pending digits. It is kept so clearDtmf can cancel
     * it.
     */
    final SparseArray<TimerTask> pendingDtmfTasks = new SparseArray<>(5);
    /**
     * In-band DTMF senders, created per call the first time the RTP path fails or is skipped. They
     * are reused for that call until clearDtmf stops them.
     */
    final SparseArray<AnalogDtmfSender> analogDtmfSenders = new SparseArray<>(5);
    /**
     * Maps a call id to a pjsua player id. destroyPlayer reads it with NO_VALUE as the default, so
     * a call with no player is a no-op.
     */
    final SparseIntArray playerIds = new SparseIntArray();
    /**
     * All four codec lists are static, so they outlive the instance that stop discards. Access is
     * serialized by synchronizing on audioCodecs. initCodecs fills the full lists once.
     * setCodecPriorities rebuilds the enabled subsets that isCodecEnabled reads.
     */
    private final static ArrayList<String> audioCodecs = new ArrayList<>();
    private final static ArrayList<String> videoCodecs = new ArrayList<>();
    private final static ArrayList<String> enabledAudioCodecs = new ArrayList<>();
    private final static ArrayList<String> enabledVideoCodecs = new ArrayList<>();
    /**
     * True between initCodecs and stop. It keeps the codec enumeration from running twice and
     * appending duplicates to the static lists.
     */
    private final AtomicBoolean codecsInitialized = new AtomicBoolean(false);
    /**
     * The started, starting and stopping flags gate start and stop. start refuses while any of
     * them is set. Most call-control methods check only started, which is set at the very end of a
     * successful start.
     */
    public final AtomicBoolean started = new AtomicBoolean(false);
    private final AtomicBoolean starting = new AtomicBoolean(false);
    private final AtomicBoolean stopping = new AtomicBoolean(false);
    /**
     * stackLoaded is set only after both native libraries load. loadFailed makes every later load
     * attempt fail fast, until stop clears both flags.
     */
    private final AtomicBoolean stackLoaded = new AtomicBoolean(false);
    private final AtomicBoolean loadFailed = new AtomicBoolean(false);
    public VoipService service;
    public VoipAudioManager audioManager;
    public ZrtpReceiver zrtpReceiver;
    /**
     * Call put on hold when a cellular call goes off-hook. onTelephonyStateChanged unholds it and
     * clears it when the phone returns to idle.
     */
    public Integer heldCallId = null;
    /**
     * Ringer mode saved before silencing during a cellular ring. It is restored and cleared on
     * idle.
     */
    public Integer savedRingerMode = null;
    /**
     * Id of the one transport created in start. It is null until createTransport succeeds, and
     * addStaticAccount unboxes it for every new account.
     */
    private Integer transportId;
    /**
     * Created on the first delayed DTMF send. stop cancels and purges it, which drops every
     * scheduled pending-DTMF task.
     */
    private Timer taskTimer;
    /**
     * Pause added for each ',' in a DTMF string. The semicolon pause below is 2000 ms.
     */
    private final static int DTMF_COMMA_DELAY_MS = 300;
    private final static int DTMF_SEMICOLON_DELAY_MS = 2000;
    /**
     * Keyed by canonical class name, so attaching the same module class again replaces the earlier
     * entry instead of adding a second one.
     */
    private final Map<String, Listener> modules = new HashMap<>();

    /**
     * Converts a pjsua string using its slen as the length. It returns "" for null input, a
     * non-positive length, or a null pointer. The length is clamped to the Java string so it never
     * reads past the end. For example, slen 10 with "abc" gives "abc", and slen 3 with "abcdef"
     * gives "abc".
     */
    public static String toJavaString(pj_str_t str) {
        String ret = "";
        if (str != null) {
            try {
                int count = str.getSlen();
                if (count > 0 && str.getPtr() != null) {
                    if (str.getPtr().length() < count) {
                        count = str.getPtr().length();
                    }
                    if (count > 0) {
                        ret = str.getPtr().substring(0, count);
                    }
                }
            } catch (StringIndexOutOfBoundsException e) {
                Logger.logErrorDetailed(PjStrUtils.class, e, "Impossible to retrieve string from pjsip ");
            }
        }
        return ret;
    }

    /**
     * Private so that getInstance is the only way to obtain an object.
     */
    private PjStrUtils() {
        Logger.logInfo(this, "Instance is null, creating new PjSipService");
    }

    public static PjStrUtils getInstance() {

        // The outer check avoids taking the class lock once the instance exists. The inner check
        // stops two threads that both saw null from each creating an object.
        if (instance == null) {
            synchronized (PjStrUtils.class) {
                if (instance == null) {
                    instance = new PjStrUtils();
                }
            }
        }
        return instance;
    }

    private boolean isStarted() {
        return started.get();
    }

    private boolean isStopping() {
        return stopping.get();
    }

    private boolean isStarting() {
        return starting.get();
    }

    public static PjSipCallback getCallbackReceiver() {
        return callbackReceiver;
    }

    /**
     * Safe to call repeatedly: the libraries load at most once per session. stop clears
     * stackLoaded, so the next session loads again.
     */
    public final boolean loadNativeLibs() {
        if (stackLoaded.get()) {
            Logger.logInfo(this, "Sip Stack already loaded, not trying to reload");
            return true;
        }
        if (loadFailed.get()) {
            Logger.logError(this, "Sip Stack is corrupted, cannot load!");
            return false;
        }
        try {
            // stlport_shared is always loaded before pjsipjni, and the order is kept.
            NativeLibraries.load("stlport_shared");
            NativeLibraries.load("pjsipjni");

            stackLoaded.set(true);
            return true;
        } catch (UnsatisfiedLinkError e) {//cpu arch not right
            // A link error is treated as permanent: loadFailed blocks further attempts until stop
            // resets it.
            stackLoaded.set(false);
            loadFailed.set(true);
            Logger.logErrorDetailed(this, e, "Can't load native library. CPU arch invalid for this build");
            return false;
        } catch (Exception e) {
            Logger.logErrorDetailed(this, e, "We have a problem with the current stack....");
            return false;
        }
    }

    /**
     * Builds and starts the whole stack. It returns false without side effects if the libraries
     * are missing, or if the stack is already started, stopping or starting. Every failure after
     * the starting flag is set goes through cleanPjsua, which clears starting and service so the
     * next attempt passes these checks.
     */
    public final boolean start(final VoipService aService) {
        if (!stackLoaded.get()) {
            Logger.logError(this, "We have no sip stack, we can't start");
            return false;
        }
        if (started.get()) {
            Logger.logWarn(this, "Sip stack is already created, cannot start it again!");
            return false;
        }
        if (stopping.get()) {
            Logger.logError(this, "Sip stack is currently stopping, cannot start it right now!");
            return false;
        }
        if (starting.get()) {
            Logger.logWarn(this, "Sip Stack already starting.");
            return false;
        }
        // A service left from an earlier run is cleaned up first and this call returns false.
        // cleanPjsua sets service to null, so a second call to start proceeds.
        if (service != null) {
            cleanPjsua();
            return false;
        }
        service = aService;
        // starting is set before any native work, so concurrent callers are turned away while the
        // configuration is built.
        starting.set(true);
        // TimerWrapper must be ready before pjsua.create. On failure it is torn down again through
        // cleanPjsua.
        if (!TimerWrapper.init(service)) {
            Logger.logError(this, "Failed creating TimerWrapper");
            cleanPjsua();
            return false;
        }

        // The result of create is only logged; initialization errors are caught later by
        // sipphone_init.
        int status = pjsua.create();
        Logger.logInfo(this, "Created %d", status);
        pjsua_config ua_cfg = new pjsua_config();
        pjsua_logging_config log_cfg = new pjsua_logging_config();
        pjsua_media_config media_cfg = new pjsua_media_config();
        sipphone_config config = new sipphone_config();

        // The receiver and its worker thread, handler and wake locks are built only when no
        // receiver exists. After a full stop they are all recreated.
        if (callbackReceiver == null) {
            Logger.logDebug(this, "creating callback receiver");
            PjSipCallback receiver = new PjSipCallback();
            callbackReceiver = receiver;
            receiver.pjsipHelper = this;
            if (receiver.workerThread == null) {
                receiver.workerThread = new HandlerThread(PjSipCallback.class.getSimpleName() + "Worker");
                receiver.workerThread.start();
            }
            if (receiver.workerHandler == null) {
                receiver.workerHandler = receiver.new WorkerHandler(receiver.workerThread.getLooper());
            }
            if (receiver.eventWakeLock == null && receiver.getService() != null) {
                PowerManager powerManager = (PowerManager) receiver.getService().getSystemService(Context.POWER_SERVICE);
                if (powerManager != null) {
                    // A reference-counted lock: every acquire must be matched by a release before
                    // the lock is freed.
                    receiver.eventWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, AppSettings.getInstance().packageName + ".inEventLock");
                    receiver.eventWakeLock.setReferenceCounted(true);
                }
            }
            if (receiver.ongoingCallWakeLock == null && receiver.getService() != null) {
                PowerManager powerManager = (PowerManager) receiver.getService().getSystemService(Context.POWER_SERVICE);
                if (powerManager != null) {
                    // A lock that is not reference-counted: a single release frees it no matter
                    // how many acquires came before.
                    receiver.ongoingCallWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, AppSettings.getInstance().packageName + ".ongoingCallLock");
                    receiver.ongoingCallWakeLock.setReferenceCounted(false);
                }
            }
        }
        // Both objects are reused across restarts if they are still set. cleanPjsua clears
        // audioManager but not zrtpReceiver.
        if (audioManager == null) {
            Logger.logDebug(this, "creating audio manager");
            audioManager = new VoipAudioManager(service);
        }
        if (zrtpReceiver == null) {
            Logger.logDebug(this, "creating zrtp receiver");
            zrtpReceiver = new ZrtpReceiver(this);
        }
        audioManager.start();

        // Modules get onAttach with the current service before any configuration is built. onInit
        // follows only after the transport exists.
        initModules();

        // Callback objects are attached before the endpoint is configured or initialized.
        pjsua.setCallbackObject(callbackReceiver);
        pjsua.setZrtpCallbackObject(zrtpReceiver);

        Logger.logDebug(this, "Attach is done to callback");

        boolean enable_turn = AppSettings.getInstance().getBoolean("enable_turn");

        // Configure endpoint

        pjsua.sipphone_config_default(config);
        // The same compact-form setting drives both SIP headers and SDP.
        config.setUse_compact_form_headers(AppSettings.getInstance().isUseCompactForm() ? pjsuaConstants.PJ_TRUE : pjsuaConstants.PJ_FALSE);
        config.setUse_compact_form_sdp(AppSettings.getInstance().isUseCompactForm() ? pjsuaConstants.PJ_TRUE : pjsuaConstants.PJ_FALSE);
        config.setUse_no_update(AppSettings.getInstance().getBoolean("force_no_update") ? pjsuaConstants.PJ_TRUE : pjsuaConstants.PJ_FALSE);
        // Keepalive feature
        config.setTcp_keep_alive_interval(AppSettings.getInstance().getIntForNetwork("tcp_keep_alive_interval_wifi", "tcp_keep_alive_interval_mobile"));
        // Set TLS keep alive
        config.setTls_keep_alive_interval(AppSettings.getInstance().getIntForNetwork("tls_keep_alive_interval_wifi", "tls_keep_alive_interval_mobile"));
        // The transaction timers T1, T2 and T4 are overridden only by positive settings. Zero or
        // negative values keep the defaults from sipphone_config_default.
        int tsxT1Timeout = AppSettings.getInstance().getInt("tsx_t1_timeout");
        if (tsxT1Timeout > 0) {
            config.setTsx_t1_timeout(tsxT1Timeout);
        }
        int tsxT2Timeout = AppSettings.getInstance().getInt("tsx_t2_timeout");
        if (tsxT2Timeout > 0) {
            config.setTsx_t2_timeout(tsxT2Timeout);
        }
        int tsxT4Timeout = AppSettings.getInstance().getInt("tsx_t4_timeout");
        if (tsxT4Timeout > 0) {
            config.setTsx_t4_timeout(tsxT4Timeout);
        }
        pjsua.media_config_default(media_cfg);
        if (enable_turn) {
            // The TURN credential struct is read from media_cfg, filled by set_turn_credentials
            // with the username, the password and realm "*", and written back.
            SWIGTYPE_p_pj_stun_auth_cred turnCred = media_cfg.getTurn_auth_cred();
            media_cfg.setEnable_turn(pjsua.PJ_TRUE);
            media_cfg.setTurn_server(pjsua.pj_str_copy(AppSettings.getInstance().getString("turn_server")));
            pjsua.set_turn_credentials(pjsua.pj_str_copy(AppSettings.getInstance().getString("turn_username")), pjsua.pj_str_copy(AppSettings.getInstance().getString("turn_password")), pjsua.pj_str_copy("*"), turnCred);
            media_cfg.setTurn_auth_cred(turnCred);

        } else {
            media_cfg.setEnable_turn(pjsua.PJ_FALSE);
        }


        // ZRTP is turned off at endpoint level and given an empty storage folder.
        config.setUse_zrtp(pjsua.PJ_FALSE);
        config.setStorage_folder(pjsua.pj_str_copy(""));

        config.setAdd_bandwidth_tias_in_sdp(AppSettings.getInstance().getBoolean("bandwidth_tias_in_sdp") ? pjsuaConstants.PJ_TRUE : pjsuaConstants.PJ_FALSE);

        // Each plugin with a shared library path fills the next slot of the fixed array from
        // getExtra_aud_codecs. Plugins without a path use no slot. For example, with three plugins
        // where the middle one has no path, slots 0 and 1 are filled and the count becomes 2.
        int nbrCodecPlugged = 0;
        List<CodecPlugin> plugins = PluginLoader.getPlugins(aService);
        dynamic_factory[] codecs = config.getExtra_aud_codecs();
        if (ValueChecks.hasListItems(plugins)) {
            for (CodecPlugin codecPlugin : plugins) {
                if (ValueChecks.hasText(codecPlugin.sharedLibPath)) {
                    codecs[nbrCodecPlugged].setShared_lib_path(pjsua.pj_str_copy(codecPlugin.sharedLibPath));
                    codecs[nbrCodecPlugged].setInit_factory_name(pjsua.pj_str_copy(codecPlugin.initFactoryName));
                    nbrCodecPlugged++;
                }
            }
        }
        config.setExtra_aud_codecs_cnt(nbrCodecPlugged);

        int audioImp = AppSettings.getInstance().getInt("audio_implementation");
        // 1 selects the OpenSL-ES implementation
        if (audioImp == 1) {
            dynamic_factory dynFactoryOpenSl = config.getAudio_implementation();
            // Any other value of audio_implementation leaves the default implementation from
            // sipphone_config_default.
            dynFactoryOpenSl.setInit_factory_name(pjsua.pj_str_copy("pjmedia_opensl_factory"));
            dynFactoryOpenSl.setShared_lib_path(pjsua.pj_str_copy(PluginLoader.getLibraryFile(service, "libpj_opensl_dev.so").getAbsolutePath()));
            config.setAudio_implementation(dynFactoryOpenSl);
            Logger.logDebug(this, "Using OpenSL-ES implementation");
        }
        pjsua.config_default(ua_cfg);

        // Routes pjsua callbacks through the wrapper struct, which dispatches to the object set by
        // setCallbackObject.
        ua_cfg.setCb(pjsuaConstants.WRAPPER_CALLBACK_STRUCT);

        AppSettings settings = AppSettings.getInstance();
        {
            String userAgent;

            // The optional user_agent setting is prefixed. For example, "Desk" with app "Phone"
            // version "2.0" gives "Desk - Phone v2.0 - <manufacturer> <model> - Android
            // <release>".
            String add = "";
            if (ValueChecks.hasText(settings.getString("user_agent"))) {
                add = settings.getString("user_agent") + " - ";
            }

            userAgent = add + settings.appName + " v" + settings.appVersion
                    + " - " + Build.MANUFACTURER + " " + Build.MODEL
                    + " - Android " + Build.VERSION.RELEASE;

            ua_cfg.setUser_agent(pjsua.pj_str_copy(userAgent));
        }
        {
            ua_cfg.setThread_cnt(AppSettings.getInstance().getInt("thread_count"));
        }

        // SRTP usage comes from getSrtpUse, which falls back to disabled. Secure signaling and the
        // NAT type in SDP are both switched off.
        ua_cfg.setUse_srtp(getSrtpUse());
        ua_cfg.setSrtp_secure_signaling(0);
        ua_cfg.setNat_type_in_sdp(0);

        {
            pjsip_timer_setting timerSetting = ua_cfg.getTimer_setting();
            int timerMinSe = AppSettings.getInstance().getInt("timer_min_se");
            int timerSessExpires = AppSettings.getInstance().getInt("timer_sess_expires");
            // Session timer values are applied only when min_se is at least 90 and not above
            // sess_expires. For example, 120/1800 is applied, while 60/1800 and 1900/1800 both
            // keep the stack defaults.
            if (timerMinSe > timerSessExpires || timerMinSe < 90) {
                // Keep the stack defaults
            } else {
                timerSetting.setMin_se(timerMinSe);
                timerSetting.setSess_expires(timerSessExpires);
                ua_cfg.setTimer_setting(timerSetting);
            }
        }

        // Nameservers
        if (AppSettings.getInstance().isEnableDnsSrv() && !AppSettings.getInstance().isUseIpv6()) {
            // DNS servers are set only with DNS SRV on and IPv6 off. A null list from
            // getNameServers gives a count of 0.
            pj_str_t[] nameservers = getNameServers();
            if (nameservers != null) {
                ua_cfg.setNameserver_count(nameservers.length);
                ua_cfg.setNameserver(nameservers);
            } else {
                ua_cfg.setNameserver_count(0);
            }
        }

        if (AppSettings.getInstance().isEnableStun()) {
            // The setting is split on commas and each part trimmed. For example, "a.example:3478,
            // b.example" gives two servers, "a.example:3478" and "b.example". The count always
            // equals the number of parts.
            String[] stunServer = AppSettings.getInstance().getString("stun_server").split(",");
            ua_cfg.setStun_srv_cnt(stunServer.length);
            pj_str_t[] servers = ua_cfg.getStun_srv();
            int index = 0;
            for (String aStunServer : stunServer) {
                Logger.logDebug(this, "add server %s", aStunServer.trim());
                servers[index] = pjsua.pj_str_copy(aStunServer.trim());
                index++;
            }
            ua_cfg.setStun_srv(servers);
        }
        // Init pjsua
        {
            pjsua.logging_config_default(log_cfg);
            // Builds other than "release" log at level 5 and include SIP messages. Release builds
            // log nothing.
            if (!AppSettings.getInstance().buildType.equals("release")) {
                log_cfg.setConsole_level(5);
                log_cfg.setLevel(5);
                log_cfg.setMsg_logging(pjsuaConstants.PJ_TRUE);
            } else {
                log_cfg.setConsole_level(0);
                log_cfg.setLevel(0);
                log_cfg.setMsg_logging(pjsuaConstants.PJ_FALSE);
            }

            if (AppSettings.getInstance().isUseVideo()) {
                boolean enableIosVoutDisplay = AppSettings.getInstance().getBoolean("vid_preview_window_native");
                media_cfg.setVid_preview_enable_native(enableIosVoutDisplay ? pjsuaConstants.PJ_TRUE : pjsuaConstants.PJ_FALSE);
            }

            int channelCount = AppSettings.getInstance().getInt("sound_channel_count");
            // Only 1 or 2 channels are accepted; any other value falls back to mono.
            media_cfg.setChannel_count((channelCount == 1 || channelCount == 2) ? channelCount : 1);
            media_cfg.setSnd_auto_close_time(AppSettings.getInstance().getInt("snd_auto_close_time"));


            // The clock rate is asked from the audio manager, which was started above.
            long clockRate = AppSettings.getInstance().getClockRate(audioManager);
            // Echo canceller
            if (AppSettings.getInstance().getBoolean("echo_cancellation")) {
                media_cfg.setEc_tail_len(AppSettings.getInstance().getInt("echo_cancellation_tail"));
                int echoMode = AppSettings.getInstance().getInt("echo_mode");
                // Echo mode 3 is replaced by 1 above 16 kHz. For example, clockRate 48000 with
                // mode 3 gives mode 1, while 16000 keeps mode 3.
                if (clockRate > 16000 && echoMode == 3) {
                    echoMode = 1;
                }
                media_cfg.setEc_options(echoMode);
            } else {
                // A tail length of 0 turns echo cancellation off.
                media_cfg.setEc_tail_len(0);
            }

            // The setting is inverted for the stack: enable_vad true sets no_vad to 0.
            media_cfg.setNo_vad(AppSettings.getInstance().getBoolean("enable_vad") ? 0 : 1);
            int qualityLevel = AppSettings.getInstance().getInt("snd_media_quality");
            // Quality must lie in 0..10; outside values fall back to 4. For example, 12 becomes 4.
            if (qualityLevel > 10 || qualityLevel < 0) {
                qualityLevel = 4;
            }
            media_cfg.setQuality(qualityLevel);
            media_cfg.setClock_rate(clockRate);
            media_cfg.setSnd_clock_rate(AppSettings.getInstance().getInt("snd_clock_rate"));
            media_cfg.setAudio_frame_ptime(AppSettings.getInstance().getInt("snd_ptime"));
            media_cfg.setHas_ioqueue(AppSettings.getInstance().getBoolean("has_io_queue") ? 1 : 0);
            media_cfg.setEnable_ice(AppSettings.getInstance().getBoolean("enable_ice") ? 1 : 0);

            // Initializes the stack with all four configurations. On failure the error text is
            // logged and shown as a toast, and everything is torn down.
            status = pjsua.sipphone_init(ua_cfg, log_cfg, media_cfg, config, service);
            if (status != pjsuaConstants.PJ_SUCCESS) {
                String message = "Fail to init pjsua " + toJavaString(pjsua.get_error_message(status));
                Logger.logError(this, message);
                service.showToast(message);
                cleanPjsua();
                return false;
            }

            // Create the transport of the configured type
            int port = AppSettings.getInstance().getInt("sip_server_port");
            // Exactly one of the three string checks can match, choosing UDP, TCP or TLS, in the
            // IPv6 form when isUseIpv6 is on. If none matches, no transport is created here.
            // createTransport has already shown its own error, so only cleanup remains on null.
            if (ValueChecks.textEquals(AppSettings.getInstance().getString("network_transport_type"), "UDP")) {
                transportId = createTransport(AppSettings.getInstance().isUseIpv6() ? pjsip_transport_type_e.PJSIP_TRANSPORT_UDP6 : pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, port);
                if (transportId == null) {
                    // The error already has been handled.
                    cleanPjsua();
                    return false;
                }
            }
            if (ValueChecks.textEquals(AppSettings.getInstance().getString("network_transport_type"), "TCP")) {
                transportId = createTransport(AppSettings.getInstance().isUseIpv6() ? pjsip_transport_type_e.PJSIP_TRANSPORT_TCP6 : pjsip_transport_type_e.PJSIP_TRANSPORT_TCP, port);
                if (transportId == null) {
                    // The error already has been handled.
                    cleanPjsua();
                    return false;
                }
            }
            if (ValueChecks.textEquals(AppSettings.getInstance().getString("network_transport_type"), "TLS")) {
                transportId = createTransport(AppSettings.getInstance().isUseIpv6() ? pjsip_transport_type_e.PJSIP_TRANSPORT_TLS6 : pjsip_transport_type_e.PJSIP_TRANSPORT_TLS, port);
                if (transportId == null) {
                    // The error already has been handled.
                    cleanPjsua();
                    return false;
                }
            }

            // Logs the chosen transport id.
            Logger.logVerbose(this, "Transport Id: %d", transportId);

            // Modules initialize after the transport exists but before pjsua.start.
            for (Listener module : modules.values()) {
                module.onInit();
            }

            // Start pjsua
            status = pjsua.start();
            // A start failure is reported and cleaned up the same way as an init failure.
            if (status != pjsuaConstants.PJ_SUCCESS) {
                String message = "Fail to start pjsip " + toJavaString(pjsua.get_error_message(status));
                Logger.logError(this, message);
                service.showToast(message);
                cleanPjsua();
                return false;
            }
        }

        // Codecs can be enumerated only once the stack runs. Priorities are applied right after,
        // using the current connection quality.
        initCodecs();
        // Configure default codecs
        setCodecPriorities();

        // started is set last, so the guarded call methods stay inert for the whole of
        // initialization.
        started.set(true);
        starting.set(false);

        return true;
    }

    /**
     * Refuses while any call is active, when not started, or when already stopping. cleanPjsua
     * runs while started is still true, so its setAccountOnline(0, false) really deletes the
     * account before the stack is destroyed.
     */
    public final boolean stop() {
        Logger.logInfo(this, "PjSipService sipStop called, STOPPING: %b", stopping.get());
        if (CallRegistry.getInstance().countActive() > 0) {
            Logger.logError(this, "We have a call in progress... DO NOT STOP !!!");
            return false;
        }
        if (!started.get()) {
            Logger.logWarn(this, ">> CANNOT STOP SIP BECAUSE NOT RUNNING <<");
            return false;
        }
        if (stopping.get()) {
            Logger.logWarn(this, ">> CANNOT STOP SIP BECAUSE ALREADY STOPPING <<");
            return false;
        }
        stopping.set(true);
        try {
            // Exceptions from teardown are only printed, so the flags below are reset anyway.
            cleanPjsua();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Cancelling and purging the timer discards every scheduled pending-DTMF task for all
        // calls.
        if (taskTimer != null) {
            taskTimer.cancel();
            taskTimer.purge();
            taskTimer = null;
        }
        // The static codec lists are emptied, so the next start enumerates them again.
        if (codecsInitialized.get()) {
            audioCodecs.clear();
            videoCodecs.clear();
            PjStrUtils.enabledAudioCodecs.clear();
            PjStrUtils.enabledVideoCodecs.clear();
            codecsInitialized.set(false);
        }
        codecsInitialized.set(false);
        stopping.set(false);
        started.set(false);
        starting.set(false);
        // stackLoaded and loadFailed are cleared too, so the next session must call loadNativeLibs
        // again before start.
        stackLoaded.set(false);
        loadFailed.set(false);

        // The STOPPED event is posted after all flags are reset, so listeners that query state see
        // a stopped stack.
        EventBus.getInstance().post(new SipEvent(SipEvent.StackState.STOPPED).from(this));

        heldCallId = null;
        savedRingerMode = null;
        service = null;
        // Dropping the instance makes getInstance create a new object on its next call.
        instance = null;

        return true;
    }

    /**
     * Clears the same fields that stop clears at its end.
     */
    private void resetFields() {
        heldCallId = null;
        savedRingerMode = null;
        service = null;
        instance = null;
    }

    /**
     * Resets every lifecycle flag in one step, as stop does.
     */
    private void resetFlags() {
        codecsInitialized.set(false);
        stopping.set(false);
        started.set(false);
        starting.set(false);
        stackLoaded.set(false);
        loadFailed.set(false);
    }

    /**
     * Empties the static codec lists only if they were filled, then clears the flag.
     */
    private void clearCodecLists() {
        if (codecsInitialized.get()) {
            audioCodecs.clear();
            videoCodecs.clear();
            PjStrUtils.enabledAudioCodecs.clear();
            PjStrUtils.enabledVideoCodecs.clear();
            codecsInitialized.set(false);
        }
    }

    /**
     * Teardown shared by stop and every failure path of start. TimerWrapper is destroyed first,
     * then the callback receiver and the audio manager, then the account is removed, and only then
     * is the native stack destroyed. The account step only takes effect while started is still
     * true; setAccountOnline returns early otherwise.
     */
    private void cleanPjsua() {
        Logger.logInfo(this, "cleanPjsua called!");
        TimerWrapper.destroy();
        if (callbackReceiver != null) {
            callbackReceiver.stop();
            callbackReceiver = null;
        }
        if (audioManager != null) {
            audioManager.destroy();
            audioManager = null;
        }
        setAccountOnline(0, false);
        long flags = 0;
        if (!DeviceUtils.isNetworkConnected(service)) {
            // The destroy flags are 3 (bits 0 and 1) when no network connection is reported, and 0
            // otherwise.
            flags = 1 | (1 << 1);
        }
        Logger.logInfo(this, "pjsua.sipphone_destroy(%d) called!", flags);
        pjsua.sipphone_destroy(flags);
        // Only started, starting and service are cleared here. stopping, stackLoaded and the codec
        // state are left for stop.
        started.set(false);
        starting.set(false);
        service = null;
    }

    /**
     * Creates one pjsua transport and returns its id, or null after logging the error and showing
     * a toast. TLS settings are filled only for the TLS types, and each file or password is copied
     * only when its setting is non-empty.
     */
    private Integer createTransport(pjsip_transport_type_e transport_type, int defaultPort) {
        pjsua_transport_config hCfg = new pjsua_transport_config();
        int[] id = new int[1];

        pjsua.transport_config_default(hCfg);
        // If hCfg.port = 0 then it means we don't want to set a specific port (take a random one)
        hCfg.setPort(defaultPort);

        if (transport_type.equals(pjsip_transport_type_e.PJSIP_TRANSPORT_TLS) || transport_type.equals(pjsip_transport_type_e.PJSIP_TRANSPORT_TLS6)) {
            pjsip_tls_setting tls = hCfg.getTls_setting();
            {
                String ca_list_file = AppSettings.getInstance().getString("ca_list_file");
                if (!TextUtils.isEmpty(ca_list_file)) {
                    tls.setCa_list_file(pjsua.pj_str_copy(ca_list_file));
                }
            }
            {
                String certFile = AppSettings.getInstance().getString("cert_file");
                if (!TextUtils.isEmpty(certFile)) {
                    tls.setCert_file(pjsua.pj_str_copy(certFile));
                }
            }
            {
                String tls_privkey_file = AppSettings.getInstance().getString("privkey_file");
                if (!TextUtils.isEmpty(tls_privkey_file)) {
                    tls.setPrivkey_file(pjsua.pj_str_copy(tls_privkey_file));
                }
            }
            {
                String password = AppSettings.getInstance().getString("tls_password");
                if (!TextUtils.isEmpty(password)) {
                    tls.setPassword(pjsua.pj_str_copy(password));
                }
            }
            tls.setVerify_client(AppSettings.getInstance().isTlsVerifyClient() ? 1 : 0);
            // The TLS method is taken as a raw integer and mapped to the enum with swigToEnum;
            // proto is forced to 0.
            tls.setMethod(pjsip_ssl_method.swigToEnum(AppSettings.getInstance().getInt("tls_method")));
            tls.setProto(0);
            tls.setVerify_server(AppSettings.getInstance().isTlsVerifyServer() ? 1 : 0);
            hCfg.setTls_setting(tls);
        }
        //QOS
        if (AppSettings.getInstance().isEnableQos()) {
            Logger.logDebug(this, "Activate qos for this transport_type");
            pj_qos_params qos_params = hCfg.getQos_params();
            // With QoS on, the DSCP value comes from settings and flags is set to 1.
            qos_params.setDscp_val((short) AppSettings.getInstance().getInt("dscp_val"));
            short flag = 1;
            qos_params.setFlags(flag);
            hCfg.setQos_params(qos_params);
        }

        int status = pjsua.transport_create(transport_type, hCfg, id);
        if (status != pjsuaConstants.PJ_SUCCESS) {
            String message = "Fail to create transport_type " + toJavaString(pjsua.get_error_message(status)) + " (" + status + ")";
            Logger.logError(this, message);
            // For this one status code the toast shows a port-conflict message instead. The log
            // keeps the stack's own error text.
            if (status == 120098) {
                message = "another application uses the SIP port!";
            }
            service.showToast(message);
            return null;
        }
        // The stack writes the new transport id into the one-element array.
        return id[0];
    }

    /**
     * Rebuilds both account configs from scratch on every call and stores them on the
     * SipAccountConfig singleton. Fields that are null or equal to NO_VALUE keep the defaults from
     * acc_config_default. Requires a started stack. addStaticAccount then decides between adding
     * and modifying.
     */
    public final boolean addAccount() {
        if (!started.get()) {
            Logger.logError(this, "PJSIP is not started here, nothing can be done");
            return false;
        }
        SipAccountConfig sipConfig = SipAccountConfig.getInstance();

        sipConfig.accountConfig = new pjsua_acc_config();
        pjsua.acc_config_default(sipConfig.accountConfig);

        sipConfig.sipphoneAccountConfig = new sipphone_acc_config();
        pjsua.sipphone_acc_config_default(sipConfig.sipphoneAccountConfig);


        sipConfig.accountConfig.setPriority(sipConfig.priority);
        if (sipConfig.accountIdUri != null) {
            sipConfig.accountConfig.setId(pjsua.pj_str_copy(sipConfig.accountIdUri));
        }
        if (sipConfig.registrarUri != null) {
            sipConfig.accountConfig.setReg_uri(pjsua.pj_str_copy(sipConfig.registrarUri));
        }
        if (sipConfig.publishEnabled != NO_VALUE) {
            sipConfig.accountConfig.setPublish_enabled(sipConfig.publishEnabled);
        }
        if (sipConfig.regTimeout != NO_VALUE) {
            sipConfig.accountConfig.setReg_timeout(sipConfig.regTimeout);
        }
        if (sipConfig.regRefreshDelay != NO_VALUE) {
            sipConfig.accountConfig.setReg_delay_before_refresh(sipConfig.regRefreshDelay);
        }
        // The keep-alive interval is zeroed here and set again from the network-specific setting
        // further down.
        sipConfig.accountConfig.setKa_interval(0);

        if (sipConfig.pidfTupleId != null) {
            sipConfig.accountConfig.setPidf_tuple_id(pjsua.pj_str_copy(sipConfig.pidfTupleId));
        }

        if (sipConfig.forceContact != null) {
            sipConfig.accountConfig.setForce_contact(pjsua.pj_str_copy(sipConfig.forceContact));
        }
        sipConfig.accountConfig.setAllow_contact_rewrite(sipConfig.allowContactRewrite ? pjsuaConstants.PJ_TRUE : pjsuaConstants.PJ_FALSE);
        sipConfig.accountConfig.setContact_rewrite_method(sipConfig.contactRewriteMethod);

        if (sipConfig.srtpUse != NO_VALUE) {
            // SRTP usage is set per account only when configured. Secure signaling is then forced
            // off.
            sipConfig.accountConfig.setUse_srtp(pjmedia_srtp_use.swigToEnum(sipConfig.srtpUse));
            sipConfig.accountConfig.setSrtp_secure_signaling(0);
        }
        // The ZRTP setting for the account is written as NO_VALUE.
        sipConfig.sipphoneAccountConfig.setUse_zrtp(NO_VALUE);

        // Proxies are set only when both the list and the scheme are known. Each entry is prefixed
        // with the scheme, for example "sip" plus "proxy.example:5060" gives
        // "sip:proxy.example:5060". Otherwise proxies and registration through a proxy are both
        // off.
        if (sipConfig.proxies != null && sipConfig.uriScheme != null) {
            sipConfig.accountConfig.setProxy_cnt(sipConfig.proxies.length);
            pj_str_t[] proxies = sipConfig.accountConfig.getProxy();
            int index = 0;
            for (String proxy : sipConfig.proxies) {
                proxies[index] = pjsua.pj_str_copy(sipConfig.uriScheme + ":" + proxy);
                index++;
            }
            sipConfig.accountConfig.setProxy(proxies);
            sipConfig.accountConfig.setReg_use_proxy(sipConfig.regUseProxy);
        } else {
            sipConfig.accountConfig.setProxy_cnt(0);
            sipConfig.accountConfig.setReg_use_proxy(0);
        }

        // One credential entry is used whenever a username or a password exists. Realm, data type
        // and password are each copied only when set.
        if (sipConfig.username == null && sipConfig.password == null) {
            sipConfig.accountConfig.setCred_count(0);
        } else {
            sipConfig.accountConfig.setCred_count(1);
            pjsip_cred_info info = sipConfig.accountConfig.getCred_info();
            if (sipConfig.realm != null) {
                info.setRealm(pjsua.pj_str_copy(sipConfig.realm));
            }
            if (sipConfig.username != null) {
                info.setUsername(pjsua.pj_str_copy(sipConfig.username));
            }
            if (sipConfig.credDataType != NO_VALUE) {
                info.setData_type(sipConfig.credDataType);
            }
            if (sipConfig.password != null) {
                info.setData(pjsua.pj_str_copy(sipConfig.password));
            }
        }

        sipConfig.accountConfig.setMwi_enabled(sipConfig.mwiEnabled ? pjsuaConstants.PJ_TRUE : pjsuaConstants.PJ_FALSE);
        sipConfig.accountConfig.setUse_rfc5626(sipConfig.rfc5626Enabled ? pjsuaConstants.PJ_TRUE : pjsuaConstants.PJ_FALSE);
        // RFC 5626 instance and registration ids are copied only when non-empty.
        if (!TextUtils.isEmpty(sipConfig.rfc5626InstanceId)) {
            sipConfig.accountConfig.setRfc5626_instance_id(pjsua.pj_str_copy(sipConfig.rfc5626InstanceId));
        }
        if (!TextUtils.isEmpty(sipConfig.rfc5626RegId)) {
            sipConfig.accountConfig.setRfc5626_reg_id(pjsua.pj_str_copy(sipConfig.rfc5626RegId));
        }

        // With IPv6 on, the account also enables IPv6 media and NAT64.
        if (AppSettings.getInstance().isUseIpv6()) {
            sipConfig.accountConfig.setIpv6_media_use(pjsua_ipv6_use.PJSUA_IPV6_ENABLED);
            sipConfig.accountConfig.setNat64_opt(pjsua_nat64_opt.PJSUA_NAT64_ENABLED);
        }

        // The account is bound to the transport id stored on SipAccountConfig. addStaticAccount
        // writes this field when it adds a new account.
        sipConfig.accountConfig.setTransport_id(sipConfig.transportId);

        // The RTP transport config belongs to the account config. It is edited in place with
        // server verification off and the port from network_rtp_port.
        pjsua_transport_config rtpTransport = sipConfig.accountConfig.getRtp_cfg();
        rtpTransport.getTls_setting().setVerify_server(pjsuaConstants.PJ_FALSE);
        {
            int port = AppSettings.getInstance().getInt("network_rtp_port");
            rtpTransport.setPort(port);
        }
        if (!TextUtils.isEmpty("")) {
            rtpTransport.setPublic_addr(pjsua.pj_str_copy(""));
        }
        if (!TextUtils.isEmpty("")) {
            rtpTransport.setBound_addr(pjsua.pj_str_copy(""));
        }

        String transportSuffix = "";
        // Transport types 1/129, 2/130 and 3/131 choose a udp, tcp or tls suffix with loose
        // routing. Any other type adds no suffix.
        switch (sipConfig.transportType) {
            case 1:
            case 129:
                transportSuffix = ";transport=udp;lr";
                break;
            case 2:
            case 130:
                transportSuffix = ";transport=tcp;lr";
                break;
            case 3:
            case 131:
                transportSuffix = ";transport=tls;lr";
                break;
            default:
                break;
        }
        // The suffix goes on the first proxy when one exists. Otherwise it goes on the registrar,
        // and the proxy count is reset to 0. For example, registrar "sip:reg.example" with type 2
        // and no proxy becomes "sip:reg.example;transport=tcp;lr".
        if (!TextUtils.isEmpty(transportSuffix)) {
            String registrar = toJavaString(sipConfig.accountConfig.getReg_uri());
            if (!TextUtils.isEmpty(registrar)) {
                long pxyCount = sipConfig.accountConfig.getProxy_cnt();
                pj_str_t[] pxy = sipConfig.accountConfig.getProxy();
                String outboundProxy = toJavaString(pxy[0]);
                if (pxyCount != 0 && !TextUtils.isEmpty(outboundProxy)) {
                    pxy[0] = pjsua.pj_str_copy(outboundProxy + transportSuffix);
                    sipConfig.accountConfig.setProxy(pxy);
                } else {
                    sipConfig.accountConfig.setReg_uri(pjsua.pj_str_copy(registrar + transportSuffix));
                    sipConfig.accountConfig.setProxy_cnt(0);
                }
            }
        }

        {
            // The default caller id becomes the display name only when the account URI has none,
            // and the id is rewritten from the parsed form.
            String default_caller_id = AppSettings.getInstance().getString("default_caller_id");
            if (!TextUtils.isEmpty(default_caller_id)) {
                CallerId callerId = SipAddressParser.parse(toJavaString(sipConfig.accountConfig.getId()));
                if (TextUtils.isEmpty(callerId.displayName)) {
                    callerId.displayName = default_caller_id;
                    sipConfig.accountConfig.setId(pjsua.pj_str_copy(callerId.toString()));
                }
            }
        }
        {
            sipConfig.accountConfig.setKa_interval(AppSettings.getInstance().getIntForNetwork("keep_alive_interval_wifi", "keep_alive_interval_mobile"));
        }
        {
            // Only a value of exactly 1 turns on auto-show of incoming video or auto-transmit of
            // outgoing video.
            sipConfig.accountConfig.setVid_in_auto_show(sipConfig.videoAutoShow == 1 ? pjsuaConstants.PJ_TRUE : pjsuaConstants.PJ_FALSE);
            sipConfig.accountConfig.setVid_out_auto_transmit(sipConfig.videoAutoTransmit == 1 ? pjsuaConstants.PJ_TRUE : pjsuaConstants.PJ_FALSE);
        }

        //QOS
        if (AppSettings.getInstance().isEnableQos()) {
            // With QoS on, RTP is always marked as voice. DSCP is applied only for a non-negative
            // value, with flags 1.
            rtpTransport.setQos_type(pj_qos_type.PJ_QOS_TYPE_VOICE);
            pj_qos_params qos_params = rtpTransport.getQos_params();
            if (sipConfig.dscpValue >= 0) {
                qos_params.setDscp_val((short) sipConfig.dscpValue);
                qos_params.setFlags((short) 1);//validate dscp val
            }
        }
        return addStaticAccount();
    }

    /**
     * Adds or modifies the stack account without registering it, because register_on_acc_add is
     * false; registerAccount does the registration later. Any earlier recorded addStatus, success
     * or failure, selects the modify path for the stored account id. Listeners are notified in
     * both paths, whether or not the stack call succeeded.
     */
    private boolean addStaticAccount() {
        SipAccountConfig sipAccConfig = SipAccountConfig.getInstance();
        int accountId = SipAccountConfig.getInstance().pjsuaAccountId;
        if (sipAccConfig.accountConfig != null && sipAccConfig.sipphoneAccountConfig != null) {
            sipAccConfig.accountConfig.setRegister_on_acc_add(pjsua.PJ_FALSE);
            int addStatus;
            if (sipAccConfig.addStatus != -1) {
                Logger.logDebug(this, "Modifying existing account!");
                // User data is attached before the account is modified, so the stack sees the new
                // sipphone settings with the new account config.
                pjsua.sipphone_set_acc_user_data(accountId, sipAccConfig.sipphoneAccountConfig);
                addStatus = pjsua.acc_modify(accountId, sipAccConfig.accountConfig);
                Logger.logDebug(this, "Modifying existing account result: %s", (addStatus == pjsua.PJ_SUCCESS) ? "success" : "failure");
                notifyAccountChanged(accountId, sipAccConfig);
                SipAccountConfig.getInstance().addStatus = addStatus;
            } else {
                Logger.logDebug(this, "Adding new SIP account!");
                int[] outAccId = new int[1];
                int[] transportId = new int[1];
                // Every transport type uses the single transport created at start
                transportId[0] = this.transportId;

                // New accounts are assumed to get id 0. User data is set on 0 before acc_add, and
                // listeners are told 0. The id returned in outAccId is not read.
                SipAccountConfig.getInstance().pjsuaAccountId = 0;
                SipAccountConfig.getInstance().transportId = transportId[0];
                pjsua.sipphone_set_acc_user_data(0, sipAccConfig.sipphoneAccountConfig);
                // Add the account
                addStatus = pjsua.acc_add(sipAccConfig.accountConfig, pjsua.PJ_FALSE, outAccId);
                Logger.logDebug(this, "Adding account id %d result: %s", 0, (addStatus == pjsua.PJ_SUCCESS) ? "success" : "failure");
                notifyAccountChanged(0, sipAccConfig);
                // Recording the status makes the next addAccount call take the modify path.
                SipAccountConfig.getInstance().addStatus = addStatus;
            }
            return addStatus == pjsua.PJ_SUCCESS;
        }
        return false;
    }

    /**
     * Turns on registration, then sets the account online. It returns true only when both succeed,
     * and the online step is skipped if registration fails.
     */
    public final boolean registerAccount() {
        int regStatus = pjsua.acc_set_registration(SipAccountConfig.getInstance().pjsuaAccountId, 1);
        Logger.logDebug(this, "Setting account id %d registration result: %s", SipAccountConfig.getInstance().pjsuaAccountId, (regStatus == pjsua.PJ_SUCCESS) ? "success" : "failure");
        if (regStatus == pjsua.PJ_SUCCESS) {
            int onlineStatus = pjsua.acc_set_online_status(SipAccountConfig.getInstance().pjsuaAccountId, 1);
            Logger.logDebug(this, "Setting account id %d online result: %s", SipAccountConfig.getInstance().pjsuaAccountId, (onlineStatus == pjsua.PJ_SUCCESS) ? "success" : "failure");
            return onlineStatus == pjsua.PJ_SUCCESS;

        }
        return false;
    }

    /**
     * Informs every module of the current account config after each add or modify.
     */
    private void notifyAccountChanged(int pjsipAccountId, SipAccountConfig account) {
        for (Listener module : modules.values()) {
            module.onAccountChanged(pjsipAccountId, account);
        }
    }

    /**
     * Copies registration status, text and expiry into SipAccountConfig. A status code that does
     * not map to the enum raises IllegalArgumentException and is recorded as 500.
     */
    private void updateAccountInfo(int acc_id) {
        if (!started.get()) {
            return;
        }
        pjsua_acc_info info = new pjsua_acc_info();
        if (pjsua.acc_get_info(acc_id, info) == pjsuaConstants.PJ_SUCCESS) {
            try {
                SipAccountConfig.getInstance().regStatusCode = info.getStatus().swigValue();
            } catch (IllegalArgumentException e) {
                SipAccountConfig.getInstance().regStatusCode = 500;
            }
            SipAccountConfig.getInstance().regStatusText = toJavaString(info.getStatus_text());
            SipAccountConfig.getInstance().regExpires = info.getExpires();
        }
    }

    /**
     * Enumerates audio and video codec ids by index, at most once until stop clears the flag.
     * Synchronizing on audioCodecs serializes this with setCodecPriorities.
     */
    private void initCodecs() {
        synchronized (audioCodecs) {
            if (!codecsInitialized.get()) {
                int nbrOfCodecs = pjsua.codecs_get_nbr();
                for (int i = 0; i < nbrOfCodecs; i++) {
                    String codec = pjsua.codecs_get_id(i);
                    Logger.logVerbose(this, "Audio Codec Init: %s", codec);
                    audioCodecs.add(codec);
                }
                int nbrOfVideoCodecs = pjsua.codecs_vid_get_nbr();
                for (int i = 0; i < nbrOfVideoCodecs; i++) {
                    String codec = pjsua.codecs_vid_get_id(i);
                    Logger.logVerbose(this, "Video Codec Init: %s", codec);
                    videoCodecs.add(codec);
                }
                codecsInitialized.set(true);
                AppSettings.getInstance().markBackedUp("cap_tls");
                AppSettings.getInstance().markBackedUp("cap_srtp");
            }
        }
    }

    /**
     * Adds "id (priority) - " to the log only for positive priorities. For example, "PCMU/8000/1"
     * with 200 appends "PCMU/8000/1 (200) - ", while 0 or negative values add nothing.
     */
    private static void appendCodecPriority(StringBuilder sb, String codecId, short priority) {
        if (priority > 0) {
            sb.append(codecId)
                    .append(" (")
                    .append(priority)
                    .append(") - ");
        }
    }

    /**
     * Rebuilds the enabled lists and pushes priorities to the stack, only after initCodecs has
     * run. Audio priorities depend on the current connection quality. A priority of 0 or more
     * enables the codec with that value. A negative priority sets 0, unless broadcast_all_codecs
     * is on, in which case the stack value is left untouched.
     */
    private void setCodecPriorities() {
        synchronized (audioCodecs) {
            if (codecsInitialized.get()) {
                enabledAudioCodecs.clear();
                enabledVideoCodecs.clear();
                StringBuilder audioLogOutput = new StringBuilder();
                StringBuilder videoLogOutput = new StringBuilder();
                audioLogOutput.append("Audio codecs : ");
                videoLogOutput.append("Video codecs : ");
                CodecQuality.Level currentConnectionQuality = CodecQuality.getConnectionQuality(service);
                Logger.logInfo(this, "Current connection quality: %s", currentConnectionQuality);
                for (String codecId : audioCodecs) {
                    short priority = AppSettings.getInstance().getCodecPriority(codecId, currentConnectionQuality);
                    appendCodecPriority(audioLogOutput, codecId, priority);
                    pj_str_t codec = pjsua.pj_str_copy(codecId);
                    if (priority >= 0) {
                        enabledAudioCodecs.add(codecId);
                        pjsua.codec_set_priority(codec, priority);
                    } else if (!AppSettings.getInstance().getBoolean("broadcast_all_codecs")) {
                        pjsua.codec_set_priority(codec, (short) 0);
                    }
                }
                if (AppSettings.getInstance().isUseVideo()) {
                    for (String codecId : videoCodecs) {
                        // Among video codecs only "H264/97" gets a priority, 2. Every other video
                        // codec keeps -1 and is neither enabled nor changed in the stack.
                        int local = -1;
                        if (ValueChecks.textEquals(codecId, "H264/97")) {
                            local = 2;
                        }
                        short priority = (short) local;
                        appendCodecPriority(videoLogOutput, codecId, priority);
                        if (priority >= 0) {
                            enabledVideoCodecs.add(codecId);
                            pj_str_t codec = pjsua.pj_str_copy(codecId);
                            pjsua.codec_set_priority(codec, (short) 2);
                        }
                    }
                    // The camera resolution is chosen before updateH264Profile reads the camera
                    // fields. The profile is applied only because H264/97 was just added to
                    // enabledVideoCodecs.
                    CameraCapabilities.getInstance().selectResolutionByNetwork();
                    updateH264Profile();
                }

                Logger.logInfo(this, audioLogOutput.toString());
                Logger.logInfo(this, videoLogOutput.toString());
            }
        }
    }

    /**
     * Looks up both enabled lists without locking.
     */
    private static boolean isCodecEnabled(String codecId) {
        if (enabledAudioCodecs.contains(codecId)) {
            return true;
        } else //noinspection RedundantIfStatement
            if (enabledVideoCodecs.contains(codecId)) {
                return true;
            }
        return false;
    }

    /**
     * @param toLetDial either numbers chars or to be dialed sip address
     * @return the status of the call creation, or -1 if the stack is not started or the target is invalid
     */
    private int makeCall(String toLetDial, boolean showVideo) {
        // Returns NO_VALUE when not started or when the target does not resolve; the latter also
        // shows a toast. Otherwise it returns the status of call_make_call.
        if (!started.get()) {
            return NO_VALUE;
        }
        int status;
        CallTarget info = resolveCallTarget(toLetDial);
        if (info != null) {
            pj_str_t uri = pjsua.pj_str_copy(info.uri);
            byte[] userData = new byte[1];
            int[] call_id = new int[1];

            pjsua_call_setting call_opt = new pjsua_call_setting();
            pjsua_msg_data msgData = new pjsua_msg_data();

            int accId = info.accountId;
            pjsua.call_setting_default(call_opt);
            // One audio stream is always offered. Video is offered only with video enabled and
            // either the outgoing-offer setting on or showVideo true. For example, setting off and
            // showVideo false give 0.
            call_opt.setAud_cnt(1);
            if (AppSettings.getInstance().isUseVideo()) {
                call_opt.setVid_cnt(!AppSettings.getInstance().getBoolean("vid_offer_on_outgoing_call") && !showVideo ? 0 : 1);
            } else {
                call_opt.setVid_cnt(0);
            }
            call_opt.setFlag(AppSettings.getInstance().isVidIncludeDisabledMedia() ? pjsua_call_flag.PJSUA_CALL_INCLUDE_DISABLED_MEDIA.swigValue() : 0);
            call_opt.setReq_keyframe_method(pjsua_vid_req_keyframe_method.PJSUA_VID_REQ_KEYFRAME_SIP_INFO.swigValue());

            // A temporary 512-byte pool holds the account's extra message data, which
            // sipphone_init_acc_msg_data fills for the chosen account.
            pj_pool_t tmp_pool = pjsua.pool_create("call_tmp", 512, 512);
            pjsua.msg_data_init(msgData);
            pjsua.sipphone_init_acc_msg_data(tmp_pool, accId, msgData);

            status = pjsua.call_make_call(accId, uri, call_opt, userData, msgData, call_id);
            if (status == pjsua.PJ_SUCCESS) {
                // The digits split off by resolveCallTarget are stored under the new call id,
                // possibly as null, to be dialed later by sendPendingDtmf.
                pendingDtmf.put(call_id[0], info.dtmf);
                Logger.logDebug(this, "DTMF - Store for %d - %s", call_id[0], info.dtmf);
                Logger.logError(this, toJavaString(msgData.getMsg_body()));
            }
        } else {
            service.showToast("invalid sip uri : " + toLetDial);
            return NO_VALUE;
        }
        return status;
    }

    /**
     * code is passed as the SIP response status. Video is offered only when video is on and the
     * incoming-offer setting allows it. Returns NO_VALUE when not started.
     */
    public final int answerCall(int callId, int code) { // incoming call
        if (started.get()) {
            pjsua_call_setting optionsFinal = new pjsua_call_setting();
            pjsua.call_setting_default(optionsFinal);
            optionsFinal.setAud_cnt(1);
            if (AppSettings.getInstance().isUseVideo()) {
                optionsFinal.setVid_cnt(AppSettings.getInstance().isVidOfferOnIncomingCall() ? 1 : 0);
            } else {
                optionsFinal.setVid_cnt(0);
            }
            optionsFinal.setFlag(AppSettings.getInstance().isVidIncludeDisabledMedia() ? pjsua_call_flag.PJSUA_CALL_INCLUDE_DISABLED_MEDIA.swigValue() : 0);
            optionsFinal.setReq_keyframe_method(pjsua_vid_req_keyframe_method.PJSUA_VID_REQ_KEYFRAME_SIP_INFO.swigValue());

            return pjsua.call_answer2(callId, optionsFinal, code, null, null);
        }
        return NO_VALUE;
    }

    /**
     * Re-INVITE with audio and video counts of 0 or 1 taken from the flags. The call flags are
     * cleared, so disabled media are not included.
     */
    private int reinviteCall(int callId, boolean audioOn, boolean videoOn) {
        if (started.get()) {
            pjsua_call_setting call_opt = new pjsua_call_setting();
            pjsua.call_setting_default(call_opt);
            call_opt.setAud_cnt(audioOn ? 1 : 0);
            call_opt.setVid_cnt(videoOn ? 1 : 0);
            call_opt.setReq_keyframe_method(pjsua_vid_req_keyframe_method.PJSUA_VID_REQ_KEYFRAME_SIP_INFO.swigValue());
            call_opt.setFlag(0);

            pjsua_msg_data msgData = new pjsua_msg_data();

            pj_pool_t tmp_pool = pjsua.pool_create("call_tmp", 512, 512);
            pjsua.msg_data_init(msgData);
            pjsua.sipphone_init_acc_msg_data(tmp_pool, SipAccountConfig.getInstance().pjsuaAccountId, msgData);
            return pjsua.call_reinvite2(callId, call_opt, msgData);
        }
        return NO_VALUE;
    }

    /**
     * Same media settings as reinviteCall, but sent as an UPDATE.
     */
    private int updateCall(int callId, boolean audioOn, boolean videoOn) {
        if (started.get()) {
            pjsua_call_setting call_opt = new pjsua_call_setting();
            pjsua.call_setting_default(call_opt);
            call_opt.setAud_cnt(audioOn ? 1 : 0);
            call_opt.setVid_cnt(videoOn ? 1 : 0);
            call_opt.setReq_keyframe_method(pjsua_vid_req_keyframe_method.PJSUA_VID_REQ_KEYFRAME_SIP_INFO.swigValue());
            call_opt.setFlag(0);

            pjsua_msg_data msgData = new pjsua_msg_data();

            pj_pool_t tmp_pool = pjsua.pool_create("call_tmp", 512, 512);
            pjsua.msg_data_init(msgData);
            pjsua.sipphone_init_acc_msg_data(tmp_pool, SipAccountConfig.getInstance().pjsuaAccountId, msgData);
            return pjsua.call_update2(callId, call_opt, msgData);
        }
        return NO_VALUE;
    }

    /**
     * Passes code through as the hang-up status.
     */
    public final int hangupCall(int callId, int code) {
        if (started.get()) {
            return pjsua.call_hangup(callId, code, null, null);
        }
        return NO_VALUE;
    }

    private int transferCall(int callId, String toLetBeReplaced) {
        if (started.get()) {
            // The target is resolved as in makeCall; any digits after a comma are dropped for a
            // transfer.
            CallTarget info = resolveCallTarget(toLetBeReplaced);
            if (info != null) {
                // Do actual call refer
                return pjsua.call_xfer(callId, pjsua.pj_str_copy(info.uri), null);
            }
        }
        return NO_VALUE;
    }

    private int transferWithReplaces(int destinationCallId, int sourceCallId, int options) {
        if (started.get()) {
            return pjsua.call_xfer_replaces(destinationCallId, sourceCallId, options, null);
        }
        return NO_VALUE;
    }

    /**
     * Converts a key code to a DTMF string and sends it through sendDtmf. Requires a started stack
     * and an active call. Digit keys map by offset, for example KEYCODE_7 gives "7". Pound and
     * star map directly, and other keys are looked up in the numeric key map.
     */
    private int sendDtmfKey(int callId, int dtmfKey) {
        if (!started.get()) {
            return NO_VALUE;
        }
        if (pjsua.call_is_active(callId) != pjsua.PJ_TRUE) {
            return NO_VALUE;
        }

        String dtmfChar = "";

        if (dtmfKey >= KeyEvent.KEYCODE_0 && dtmfKey <= KeyEvent.KEYCODE_9) {
            int dtmfChar2 = dtmfKey - KeyEvent.KEYCODE_0;
            dtmfChar = String.valueOf(dtmfChar2);
        } else if (dtmfKey == KeyEvent.KEYCODE_POUND) {
            dtmfChar = "#";
        } else if (dtmfKey == KeyEvent.KEYCODE_STAR) {
            dtmfChar = "*";
        } else {
            KeyCharacterMap keyCharacterMap = KeyCharacterMap.load(KeyCharacterMap.NUMERIC);
            int unicodeChar = keyCharacterMap.getNumber(dtmfKey);
            dtmfChar = String.valueOf(unicodeChar);
        }
        return sendDtmf(callId, dtmfChar);
    }

    /**
     * Sends the digits before the first ',' or ';' now and schedules the rest. Each separator
     * before the first later digit adds 300 ms or 2000 ms. For example, "12,34;5" sends "12" now
     * and "34;5" after 300 ms. That run then sends "34" and schedules "5" after 2000 ms. An empty
     * string returns success without doing anything.
     */
    public final int sendDtmf(int callId, String dtmfs) {
        int status = pjsua.PJ_SUCCESS;

        if (TextUtils.isEmpty(dtmfs)) {
            return status;
        }

        StringBuilder dtmfs2 = new StringBuilder(dtmfs);
        String pendingDtmfs = "";
        int timeout = 0;

        if (dtmfs.contains(",") || dtmfs.contains(";")) {

            dtmfs2 = new StringBuilder();
            int state = 0;
            char currentDtmfToken;

            for (int i = 0; i < dtmfs.length(); i++) {
                currentDtmfToken = dtmfs.charAt(i); //has the form XXXX,XXXX or XXXX; => a comma adds a 300ms pause, a ; adds 2 seconds
                // States : 0 - parsing digits to send now, 1 - collecting digits to send later
                if (state == 0) {
                    if (currentDtmfToken == ',' || currentDtmfToken == ';') {
                        timeout += (currentDtmfToken == ',') ? DTMF_COMMA_DELAY_MS : DTMF_SEMICOLON_DELAY_MS;
                        state = 1;
                    } else {
                        dtmfs2.append(currentDtmfToken);
                    }
                } else {
                    // Once later digits exist, separators are kept in the pending string. The next
                    // sendDtmf pass then turns them into their own delays.
                    if ((currentDtmfToken == ',' || currentDtmfToken == ';') && TextUtils.isEmpty(pendingDtmfs)) {
                        timeout += (currentDtmfToken == ',') ? DTMF_COMMA_DELAY_MS : DTMF_SEMICOLON_DELAY_MS;
                    } else {
                        pendingDtmfs += currentDtmfToken;
                    }
                }
            }
        }

        pj_str_t dtmfsToSend = pjsua.pj_str_copy(dtmfs2.toString());
        status = NO_VALUE;

        // Mode 3 uses SIP INFO only. Otherwise RTP is tried unless mode 2 is set. If RTP fails or
        // was skipped, status is still not success and the in-band sender is used unless mode 1 is
        // set. The in-band sender gets the original string, separators included.
        if (AppSettings.getInstance().isDtmfMode3()) {
            status = pjsua.send_dtmf_info(callId, dtmfsToSend);
            Logger.logDebug(this, "Has been sent DTMF INFO: %s", (status == 0) ? "Success" : "Error - " + status);
        } else {
            if (!AppSettings.getInstance().isDtmfMode2()) {
                status = pjsua.call_dial_dtmf(callId, dtmfsToSend);
                Logger.logDebug(this, "Has been sent in RTP DTMF: %s", (status == 0) ? "Success" : "Error - " + status);
            }
            if (status != pjsua.PJ_SUCCESS) {
                if (!AppSettings.getInstance().isDtmfMode1()) {
                    if (analogDtmfSenders.get(callId) == null) {
                        analogDtmfSenders.put(callId, new AnalogDtmfSender(callId));
                    }
                    status = analogDtmfSenders.get(callId).send(dtmfs);
                    Logger.logDebug(this, "Has been sent DTMF analogic: %s", (status == 0) ? "Success" : "Error - " + status);
                }
            }
        }

        // The pending digits and their task are stored per call so that clearDtmf can cancel them.
        // With nothing pending, both entries are set to null, which also ends a chain started by
        // sendPendingDtmf.
        if (!TextUtils.isEmpty(pendingDtmfs)) {
            if (taskTimer == null) {
                taskTimer = new Timer(AppSettings.getInstance().packageName + ".PjSipServiceTasks");
            }

            // The task fires on the timer thread and only hands the send over to the service
            // executor. The digits are read from pendingDtmf when the task runs, not captured
            // here.
            TimerTask sendPendingDtmfTimerTask = new TimerTask() {
                @Override
                public final void run() {
                    PjStrUtils.this.service.getExecutor().submit(new VoipService.VoipTask() {
                        @Override
                        public final void execute() {
                            Logger.logDebug(this, "Running pending DTMF send");
                            sendPendingDtmf(callId);
                        }
                    });
                }
            };
            pendingDtmf.put(callId, pendingDtmfs);
            pendingDtmfTasks.put(callId, sendPendingDtmfTimerTask);
            Logger.logDebug(this, "Schedule DTMF %s in %d", pendingDtmfs, timeout);
            taskTimer.schedule(sendPendingDtmfTimerTask, timeout);

        } else {
            if (pendingDtmf.get(callId) != null) {
                pendingDtmf.put(callId, null);
            }
            if (pendingDtmfTasks.get(callId) != null) {
                pendingDtmfTasks.put(callId, null);
            }
        }
        return status;
    }

    /**
     * Returns the resolved target when the message was accepted by the stack, otherwise null,
     * including when not started or when the target is invalid.
     */
    private CallTarget sendInstantMessage(String toLetDial, String message2Send) {
        if (!started.get()) {
            return null;
        }
        CallTarget info = resolveCallTarget(toLetDial);
        if (info != null) {
            pj_str_t uri = pjsua.pj_str_copy(info.uri);
            pj_str_t msgText = pjsua.pj_str_copy(message2Send);
            byte[] userData = new byte[1];
            return (pjsua.im_send(info.accountId, uri, null, msgText, null, userData) != pjsua.PJ_SUCCESS) ? null : info;
        }
        return null;
    }

    /**
     * Re-enters sendDtmf with the stored digits. sendDtmf then either replaces the entry with a
     * shorter pending string or sets it to null, so each part is dialed once.
     */
    public final void sendPendingDtmf(int callId) {
        if (pendingDtmf.get(callId) != null) {
            Logger.logDebug(this, "DTMF - Send pending dtmf %s for %d", pendingDtmf.get(callId), callId);
            sendDtmf(callId, pendingDtmf.get(callId));
        }
    }

    /**
     * Stops the in-band sender, drops pending digits and cancels a scheduled task for the call.
     * Entries are nulled rather than removed.
     */
    private void clearDtmf(int callId) {
        if (analogDtmfSenders.get(callId) != null) {
            analogDtmfSenders.get(callId).stop();
            analogDtmfSenders.put(callId, null);
        }

        if (pendingDtmf.get(callId) != null) {
            pendingDtmf.put(callId, null);
        }
        if (pendingDtmfTasks.get(callId) != null) {
            pendingDtmfTasks.get(callId).cancel();
            pendingDtmfTasks.put(callId, null);
        }
    }

    public final int holdCall(int callId) {
        if (started.get()) {
            return pjsua.call_set_hold(callId, null);
        }
        return NO_VALUE;
    }

    /**
     * Unhold is a re-INVITE carrying the unhold flag.
     */
    public final int unholdCall(int callId) {
        if (started.get()) {
            return pjsua.call_reinvite(callId, pjsua_call_flag.PJSUA_CALL_UNHOLD.swigValue(), null);
        }
        return NO_VALUE;
    }

    /**
     * Re-INVITE that only refreshes the Contact header of the call.
     */
    private int updateCallContact(int callId) {
        if (started.get()) {
            return pjsua.call_reinvite(callId, pjsua_call_flag.PJSUA_CALL_UPDATE_CONTACT.swigValue(), null);
        }
        return NO_VALUE;
    }

    private void setBluetoothOn(boolean on) {
        if (started.get() && audioManager != null) {
            audioManager.setUserBluetooth(on);
        }
    }

    private void setAudioOutput(boolean set2AudioOutput) {
        if (started.get() && audioManager != null) {
            audioManager.setAudioOutput(set2AudioOutput);
        }
    }

    private void setSpeakerphone(boolean on) {
        if (started.get() && audioManager != null) {
            audioManager.setUserSpeaker(on);
        }
    }

    /**
     * Both volume setters adjust conference slot 0 and also require a live callback receiver.
     */
    private void setTxVolume(float txLevel) {
        if (started.get() && callbackReceiver != null) {
            pjsua.conf_adjust_tx_level(0, txLevel);
        }
    }

    private void setRxVolume(float rxLevel) {
        if (started.get() && callbackReceiver != null) {
            pjsua.conf_adjust_rx_level(0, rxLevel);
        }
    }

    /**
     * Unlike start, the echo mode is passed unchanged here, so mode 3 is not swapped at high clock
     * rates.
     */
    private void setEchoCancellation(boolean enable) {
        if (started.get() && callbackReceiver != null) {
            pjsua.set_ec(enable ? AppSettings.getInstance().getInt("echo_cancellation_tail") : 0, AppSettings.getInstance().getInt("echo_mode"));
        }
    }

    private void adjustStreamVolume(int stream, int direction) {
        if (audioManager != null) {
            audioManager.adjustStreamVolume(stream, direction);
        }
    }

    private void stopAudioDevice() {
        if (audioManager != null) {
            audioManager.stopRinging();
        }
    }

    /**
     * regType 1 brings the account online: with forceNew, or with no earlier add, it deletes and
     * re-adds and registers; otherwise it sets the presence status online and registers. Any other
     * regType deletes an existing account. Returns true only when the last direct stack call
     * returned 0.
     */
    public final boolean setAccountOnline(int regType, boolean forceNew) {
        if (!started.get()) {
            Logger.logError(this, "PJSIP is not started here, nothing can be done");
            return false;
        }
        int status = NO_VALUE;
        int addStatus = SipAccountConfig.getInstance().addStatus;
        int acc_id = SipAccountConfig.getInstance().pjsuaAccountId;
        if (addStatus != NO_VALUE) {
            if (regType == 1) {
                if (forceNew) {
                    Logger.logDebug(this, "Account already added to stack, delete and re-add!");
                    // After deletion, clearStatus is called so that addAccount takes the add path
                    // instead of the modify path.
                    status = pjsua.acc_del(acc_id);
                    Logger.logError(this, "Account deletion result: %d", status);
                    SipAccountConfig.getInstance().clearStatus();
                    if (addAccount()) {
                        registerAccount();
                    }
                } else {
                    Logger.logDebug(this, "Account already added to stack, set online %d!", pjsua_buddy_status.PJSUA_BUDDY_STATUS_ONLINE.swigValue());
                    pjsua.acc_set_online_status(acc_id, pjsua_buddy_status.PJSUA_BUDDY_STATUS_ONLINE.swigValue());
                    status = pjsua.acc_set_registration(acc_id, regType);
                }
            } else {
                Logger.logDebug(this, "Deleting account!");
                status = pjsua.acc_del(acc_id);
                SipAccountConfig.getInstance().clearStatus();
            }
        } else if (regType == 1) {
            // status stays NO_VALUE on this path, so the method returns false whatever addAccount
            // and registerAccount report.
            Logger.logDebug(this, "Adding account!");
            if (addAccount()) {
                registerAccount();
            }
        } else {
            Logger.logWarn(this, "Ask to unregister a not existing account!");
        }
        return status == 0;
    }

    /**
     * Runs on the service executor. It refreshes the call session and posts it to the worker
     * handler as a message with code 3, only while the stack is started and a receiver exists.
     */
    public final void notifyCallState(final int callId) {
        service.getExecutor().submit(new VoipService.VoipTask() {
            @Override
            public final void execute() {
                if (started.get() && callbackReceiver != null) {
                    PjSipCallback receiver = callbackReceiver;
                    CallData callData = receiver.findOrUpdateCallSession(callId, null);
                    if (receiver.workerHandler != null) {
                        receiver.workerHandler.sendMessage(receiver.workerHandler.obtainMessage(3, callData));
                    }
                }
            }
        });
    }

    /**
     * Builds the dial target from free-form input. A missing host takes the account server, and a
     * missing scheme becomes "sips" for transport types 3/131 and "sip" otherwise. Returns null
     * without an account id, or when the stack rejects the formatted URI.
     */
    public final CallTarget resolveCallTarget(final String uriToFormat) {
        SipAccountConfig config = SipAccountConfig.getInstance();
        if (config.pjsuaAccountId == -1) {
            Logger.logError(this, "Unable to find a valid account for this call");
            return null;
        }

        CallerId callerId = SipAddressParser.parse(uriToFormat);

        if (TextUtils.isEmpty(callerId.host)) {
            callerId.host = config.getServerAddress();
        }
        if (TextUtils.isEmpty(callerId.scheme)) {
            if (config.transportType == 3 || config.transportType == 131) {
                callerId.scheme = "sips";
            } else {
                callerId.scheme = "sip";
            }
        }

        // Split off the digits after the first comma of the user part; they are dialed as DTMF later
        String digitsToDial = null;
        if (!TextUtils.isEmpty(callerId.userName)) {
            // The comma stays at the front of the split digits. For example, "123,45" dials user
            // "123" and keeps ",45", which sendDtmf later treats as a 300 ms pause before "45".
            if (callerId.userName.contains(",")) {
                int posComma = callerId.userName.indexOf(",");
                digitsToDial = callerId.userName.substring(posComma);
                callerId.userName = callerId.userName.substring(0, posComma);
            }
        }
        Logger.logDebug(this, "will call %s", callerId);

        if (pjsua.verify_sip_url(callerId.toFormattedString(false)) != pjsua.PJ_SUCCESS) {
            return null;
        } else {
            if (config.pjsuaAccountId == NO_VALUE) {
                config.pjsuaAccountId = pjsua.acc_find_for_outgoing(pjsua.pj_str_copy(callerId.toFormattedString(false)));
            }
            // The target holds the account id, the formatted URI and the digits still to dial,
            // which may be null.
            return new CallTarget(config.pjsuaAccountId, callerId.toFormattedString(false), digitsToDial);
        }
    }

    /**
     * Reacts to cellular call states. Any non-idle state stops ringing. Off-hook holds the first
     * confirmed call and releases the sound device. Ringing silences the ringer after saving its
     * mode. The else branch runs on idle, and also whenever no callback receiver exists.
     */
    public void onTelephonyStateChanged(int state) {
        if (state != TelephonyManager.CALL_STATE_IDLE && audioManager != null) {
            audioManager.stopRinging();
        }

        if (state != TelephonyManager.CALL_STATE_IDLE && callbackReceiver != null) {
            List<CallData> activeCalls = CallRegistry.getInstance().sessionsMatching(Arrays.asList(CallRegistry.CallFilter.IS_CONFIRMED));
            if (ValueChecks.hasListItems(activeCalls)) {
                CallData currentCall = activeCalls.get(0);
                if (currentCall != null) {
                    AudioManager androidAudioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
                    if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                        heldCallId = currentCall.callId;
                        holdCall(heldCallId);
                        // The sound device is released while the cellular call owns audio; the
                        // idle branch reattaches device 0,0.
                        pjsua.set_no_snd_dev();
                        if (androidAudioManager != null) {
                            androidAudioManager.setMode(AudioManager.MODE_IN_CALL);
                        }
                    } else {
                        if (androidAudioManager != null) {
                            savedRingerMode = androidAudioManager.getRingerMode();
                            androidAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                        }
                        if (audioManager != null) {
                            audioManager.silenceRinger();
                        }
                    }
                }
            }
        } else {

            // The held call is resumed only if the stack is still running, and the id is cleared
            // either way inside this branch.
            if (heldCallId != null && started.get()) {
                pjsua.set_snd_dev(0, 0);
                unholdCall(heldCallId);
                heldCallId = null;
            }
            if (savedRingerMode != null) {
                AudioManager androidAudioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
                if (androidAudioManager != null) {
                    // The saved mode is cleared only after it has been restored.
                    androidAudioManager.setRingerMode(savedRingerMode);
                    savedRingerMode = null;
                }
            }
        }
    }

    /**
     * An override setting gives a single server. Otherwise the detected servers are used, at most
     * the first two. Returns null when none are detected or SRV is off.
     */
    private pj_str_t[] getNameServers() {
        if (AppSettings.getInstance().isEnableDnsSrv()) {
            String nsToForce = AppSettings.getInstance().getString("override_nameserver");
            if (ValueChecks.hasText(nsToForce)) {
                return new pj_str_t[]{pjsua.pj_str_copy(nsToForce)};
            } else {
                List<String> dns = CodecQuality.getDnsServers(service);
                Logger.logDebug(this, "DNS Servers detected: %s", Arrays.toString(dns.toArray()));
                if (dns.isEmpty()) {
                    return null;
                }
                if (dns.size() == 1) {
                    return new pj_str_t[]{pjsua.pj_str_copy(dns.get(0))};
                } else {
                    return new pj_str_t[]{
                            pjsua.pj_str_copy(dns.get(0)),
                            pjsua.pj_str_copy(dns.get(1))
                    };
                }
            }
        }
        return null;
    }

    /**
     * Negative values, or a NumberFormatException from the settings lookup, give SRTP disabled.
     * Other values are mapped with swigToEnum.
     */
    private pjmedia_srtp_use getSrtpUse() {
        try {

            int srtpVal = AppSettings.getInstance().getInt("use_srtp");

            if (srtpVal >= 0) {
                return pjmedia_srtp_use.swigToEnum(srtpVal);
            }

        } catch (NumberFormatException e) {
            Logger.logError(this, "Transport port not well formated");
        }

        return pjmedia_srtp_use.PJMEDIA_SRTP_DISABLED;
    }

    private void setNoSndDev() {
        if (!started.get()) {
            return;
        }
        pjsua.set_no_snd_dev();
    }

    public void setSndDev() {
        if (!started.get()) {
            return;
        }
        pjsua.set_snd_dev(0, 0);
    }

    private void zrtpSasVerified(int callId) {
        if (!started.get()) {
            return;
        }
        pjsua.jzrtp_SASVerified(callId);
    }

    private void zrtpSasRevoked(int callId) {
        if (!started.get()) {
            return;
        }
        pjsua.jzrtp_SASRevoked(callId);
    }

    /**
     * Destroys the call's player only if one was recorded, then removes the mapping.
     */
    private void destroyPlayer(int callId) {
        int playerId = playerIds.get(callId, PjStrUtils.NO_VALUE);
        if (playerId != PjStrUtils.NO_VALUE) {
            pjsua.player_destroy(playerId);
            playerIds.delete(callId);
        }
    }

    private void updateTransportAddress(String newAddress) {
        if (!started.get()) {
            return;
        }
        Logger.logDebug(this, "Trying to update my address in the current call to %s", newAddress);
        pjsua.update_transport(pjsua.pj_str_copy(newAddress));
    }

    /**
     * Packs both levels into one value, with rx shifted left by 8 above tx. For example, tx 10 and
     * rx 20 give 5130.
     */
    private static long getSignalLevel(int callId) {
        long[] txLevel = new long[1], rxLevel = new long[1];
        pjsua.conf_get_signal_level(callId, txLevel, rxLevel);
        return (rxLevel[0] << 8) | txLevel[0];
    }

    /**
     * Only MediaModule is registered. Because entries are keyed by class name, each start replaces
     * the earlier module before onAttach runs on every module.
     */
    private void initModules() {
        MediaModule mediaModule = new MediaModule();
        modules.put(MediaModule.class.getCanonicalName(), mediaModule);

        for (Listener module : modules.values()) {
            module.onAttach(service);
        }

    }

    /**
     * Every static video helper below is a no-op while video is disabled in settings.
     */
    public static void setVideoRenderer(int callId, Surface surface) {
        if (AppSettings.getInstance().isUseVideo()) {
            pjsua.vid_set_android_renderer(callId, surface);
        }
    }

    public static void setVideoCapturer(int callId, Surface surface) {
        if (AppSettings.getInstance().isUseVideo()) {
            pjsua.vid_set_android_capturer(callId, surface);
        }
    }

    public static void setShowIncoming(int callId, boolean show) {
        if (AppSettings.getInstance().isUseVideo()) {
            pjsua.vid_set_show_incoming(callId, show ? pjsua.PJ_TRUE : pjsua.PJ_FALSE);
        }
    }

    /**
     * Only 0, 90, 180 and 270 degrees map to an orientation, applied to device index 1. -1 and any
     * other angle are ignored.
     */
    public static void setVideoOrientation(int rotationDegrees, boolean flip) {
        if (AppSettings.getInstance().isUseVideo() && rotationDegrees != -1) {
            pjmedia_orient orient = null;
            switch (rotationDegrees) {
                case 0:
                    orient = pjmedia_orient.PJMEDIA_ORIENT_NATURAL;
                    break;
                case 90:
                    orient = pjmedia_orient.PJMEDIA_ORIENT_ROTATE_90DEG;
                    break;
                case 180:
                    orient = pjmedia_orient.PJMEDIA_ORIENT_ROTATE_180DEG;
                    break;
                case 270:
                    orient = pjmedia_orient.PJMEDIA_ORIENT_ROTATE_270DEG;
                    break;
            }
            if (orient != null) {
                pjsua.vid_set_orientation(1, orient, flip ? pjsua.PJ_TRUE : pjsua.PJ_FALSE);
            }
        }
    }

    private void setVideoCamera(boolean front, boolean flip) {
        if (AppSettings.getInstance().isUseVideo()) {
            // Camera index 1 is the front camera, 2 the back camera
            int old = front ? 2 : 1;
            int new_ = front ? 1 : 2;
            Logger.logError(this, "old %d, new %d", old, new_);
            pjsua.vid_set_camera(old, new_, flip ? pjsua.PJ_TRUE : pjsua.PJ_FALSE);
        }
    }

    /**
     * Switches the capture device of every video stream of the call (media index -1) to front or
     * back.
     */
    public static void setVideoCaptureDevice(int callId, boolean front) {

        if (AppSettings.getInstance().isUseVideo()) {
            int capId = front ? 1 : 2;
            pjsua_call_vid_strm_op_param param = new pjsua_call_vid_strm_op_param();
            pjsua.call_vid_strm_op_param_default(param);
            param.setCap_dev(capId);
            param.setMed_idx(-1);
            pjsua.call_set_vid_strm(callId, pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_CHANGE_CAP_DEV, param);
        }
    }

    /**
     * Changes the direction of all video streams of the call, keeping the default capture device.
     */
    public static void setVideoDirection(int callId, pjmedia_dir dir) {
        if (AppSettings.getInstance().isUseVideo()) {
            pjsua_call_vid_strm_op_param param = new pjsua_call_vid_strm_op_param();
            pjsua.call_vid_strm_op_param_default(param);
            param.setDir(dir);
            param.setCap_dev(pjsuaJNI.PJMEDIA_VID_DEFAULT_CAPTURE_DEV_get());
            param.setMed_idx(-1);
            pjsua.call_set_vid_strm(callId, pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_CHANGE_DIR, param);
        }
    }

    /**
     * Adds a video stream only when the session has none yet. A null direction sends a null
     * parameter, leaving the stream settings to the stack.
     */
    public static void addVideoStream(int callId, pjmedia_dir dir) {
        if (AppSettings.getInstance().isUseVideo()) {
            CallData session = CallRegistry.getInstance().getSession(callId);
            if (session.isVideoEnabled()) {
                return;
            }

            pjsua_call_vid_strm_op_param param = null;
            if (dir != null) {
                param = new pjsua_call_vid_strm_op_param();
                pjsua.call_vid_strm_op_param_default(param);
                param.setDir(dir);
                param.setCap_dev(pjsuaJNI.PJMEDIA_VID_DEFAULT_CAPTURE_DEV_get());
                param.setMed_idx(-1);
            }
            pjsua.call_set_vid_strm(callId, pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_ADD, param);
        }
    }

    /**
     * Removes video only when the session currently has it.
     */
    private void removeVideoStream(int callId) {
        if (AppSettings.getInstance().isUseVideo()) {
            CallData session = CallRegistry.getInstance().getSession(callId);
            if (!session.isVideoEnabled()) {
                return;
            }
            Logger.logError(this, "removeVideoStream");
            pjsua.call_set_vid_strm(callId, pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_REMOVE, null);
        }
    }

    public static void startVideoTransmit(int callId) {
        if (AppSettings.getInstance().isUseVideo()) {
            pjsua.call_set_vid_strm(callId, pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_START_TRANSMIT, null);
        }
    }

    public static void stopVideoTransmit(int callId) {
        if (AppSettings.getInstance().isUseVideo()) {
            pjsua.call_set_vid_strm(callId, pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_STOP_TRANSMIT, null);
        }
    }

    public static void sendVideoKeyframe(int callId) {
        if (AppSettings.getInstance().isUseVideo()) {
            pjsua.call_set_vid_strm(callId, pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_SEND_KEYFRAME, null);
        }
    }

    private static void setVideoTx(int callId, boolean enabled) {
        if (AppSettings.getInstance().isUseVideo()) {
            pjsua.vid_set_tx(callId, enabled ? pjsua.PJ_TRUE : pjsua.PJ_FALSE);
        }
    }

    public static void setVideoRx(int callId, boolean enabled) {
        if (AppSettings.getInstance().isUseVideo()) {
            pjsua.vid_set_rx(callId, enabled ? pjsua.PJ_TRUE : pjsua.PJ_FALSE);
        }
    }

    /**
     * Collects the H.264 profile setting and the camera level, size and frame rate. Bandwidth hint
     * and GOP limit are passed as 0. Any exception is printed and ignored.
     */
    public static void updateH264Profile() {
        try {
            int profile = AppSettings.getInstance().getInt("vid_h264_profile");
            int level = CameraCapabilities.getInstance().openH264Level;
            int width = CameraCapabilities.getInstance().height;
            int height = CameraCapabilities.getInstance().width;
            int fps = CameraCapabilities.getInstance().fps;
            int bandwidthHint = 0;
            int limitGop = 0;
            setH264Profile(profile, level, width, height, fps, bandwidthHint, limitGop);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies only with video on and H264/97 enabled. It also requires profile 66 or 77 and a
     * positive level, width, height and fps; otherwise it returns without a change.
     */
    public static void setH264Profile(int profile, int level, int width, int height, int fps, int bandwidthHint, int limitGop) {
        if (AppSettings.getInstance().isUseVideo() && isCodecEnabled("H264/97")) {
            if (!(
                    (profile == 66 || profile == 77)
                            && level > 0
                            && width > 0
                            && height > 0
                            && fps > 0)
                    ) {
                return;
            }
            try {
                pjsua.codec_h264_set_profile(profile, level, width, height, fps, bandwidthHint, limitGop);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void refreshVideoDevices() {
        if (AppSettings.getInstance().isUseVideo()) {
            pjsua.pjmedia_vid_dev_refresh();
        }
    }


    /**
     * Wires the conference bridge for one call and its group. An active or remotely held call is
     * connected both ways to slot 0. Every other active, in-progress call in the group with a
     * non-zero media state is then connected both ways when both sides are in state 1 or 3, and
     * disconnected both ways otherwise.
     */
    public final void updateConferenceConnections(int callId) {
        CallData session = CallRegistry.getInstance().getSession(callId);
        int callSlot = session.confSlot;
        int groupId = CallRegistry.getInstance().getGroupId(callId);

        // Media state 1 is active, 3 is remote hold, 0 is none
        boolean hasSomeoneToTalkTo = false;
        if (session.mediaState == 1 || session.mediaState == 3) {
            hasSomeoneToTalkTo = true;
            pjsua.conf_connect(callSlot, 0);
            pjsua.conf_connect(0, callSlot);
            if (audioManager != null) {
                audioManager.onMediaConnected();
            }
        }

        List<CallData> activeCalls = CallRegistry.getInstance().getSessionsMatching(groupId, Arrays.asList(CallRegistry.CallFilter.IS_ACTIVE), null);
        if (ValueChecks.hasListItems(activeCalls)) {
            for (CallData tempcall : activeCalls) {
                if (tempcall != null) {
                    if (tempcall != session) {
                        int otherCallState = tempcall.mediaState;
                        if (tempcall.isInProgress() && otherCallState != 0) {
                            // For example, this call in state 1 and another in state 3 are linked.
                            // If this call is in any other state, hasSomeoneToTalkTo stays false
                            // and every such pair is disconnected, while its slot-0 links are left
                            // as they were.
                            boolean canTalkTo = hasSomeoneToTalkTo && (otherCallState == 1 || otherCallState == 3);
                            int otherCallSlot = tempcall.confSlot;
                            if (canTalkTo) {
                                pjsua.conf_connect(callSlot, otherCallSlot);
                                pjsua.conf_connect(otherCallSlot, callSlot);
                            } else {
                                pjsua.conf_disconnect(callSlot, otherCallSlot);
                                pjsua.conf_disconnect(otherCallSlot, callSlot);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Hooks for modules kept in modules: onAttach runs from initModules, onInit after the
     * transport is created in start, and onAccountChanged after every account add or modify.
     */
    public interface Listener {
        void onInit();

        void onAccountChanged(int pjsipAccountId, SipAccountConfig account);

        void onAttach(Context context);
    }

}
