/*
 * Holds the settings of the single SIP account, read from AppSettings, and turns them into pjsua
 * account configuration objects. The constructor sets defaults and then calls loadFromSettings,
 * which overwrites most of them; applyToPjsua later copies the fields into fresh pjsua_acc_config
 * and sipphone_acc_config objects. Registration and add status fields record the stack's state and
 * are reset by clearStatus and loadFromSettings. getServerAddress derives a host[:port] string
 * from the registrar or the first proxy.
 */
package unnamed;

import android.graphics.Bitmap;
import android.text.TextUtils;

import org.pjsip.pjsua.pj_qos_params;
import org.pjsip.pjsua.pj_qos_type;
import org.pjsip.pjsua.pj_str_t;
import org.pjsip.pjsua.pjmedia_srtp_use;
import org.pjsip.pjsua.pjsip_cred_info;
import org.pjsip.pjsua.pjsua;
import org.pjsip.pjsua.pjsuaConstants;
import org.pjsip.pjsua.pjsua_acc_config;
import org.pjsip.pjsua.pjsua_ipv6_use;
import org.pjsip.pjsua.pjsua_nat64_opt;
import org.pjsip.pjsua.pjsua_transport_config;
import org.pjsip.pjsua.sipphone_acc_config;

/**
 * 账户相关的配置类
 * This class handles all settings related to SipAccounts.
 */
@SuppressWarnings("FieldCanBeLocal")
public class SipAccountConfig extends ReflectiveToString {

    public static final String CRED_TYPE_DIGEST = "Digest";
    public static final String CRED_TYPE_PGP = "PGP";

    /**
     * applyToPjsua maps each of these and its _ALT counterpart to the same ";transport=..."
     * suffix; any other value adds no suffix.
     */
    public static final int TRANSPORT_UDP = 1;
    public static final int TRANSPORT_TCP = 2;
    public static final int TRANSPORT_TLS = 3;

    public static final String FIELD_SEPARATOR = "|";

    public static final int SECURE_MODE_NONE = 0;
    public static final int SECURE_MODE_OPTIONAL = 1;
    public static final int SECURE_MODE_REQUIRED = 2;

    /**
     * Added to a base transport value to form the _ALT variants: 129, 130 and 131.
     */
    private static final int TRANSPORT_FLAG_BASE = 128;

    //extended
    public static final int TRANSPORT_UDP_ALT = TRANSPORT_FLAG_BASE + TRANSPORT_UDP;
    public static final int TRANSPORT_TCP_ALT = TRANSPORT_FLAG_BASE + TRANSPORT_TCP;
    public static final int TRANSPORT_TLS_ALT = TRANSPORT_FLAG_BASE + TRANSPORT_TLS;

    private static SipAccountConfig instance = null;

    public int regStatusCode = -1;
    /**
     * Set to -1 again by both clearStatus and loadFromSettings.
     */
    public int addStatus = -1;
    /** pjsua id of the added account, -1 while none is added. */
    public int pjsuaAccountId = -1;
    public String regStatusText = "";
    public int accountIndex = -1;
    public String displayName;
    public final int mediaTransportId = -1;
    public final int signalingTransportId = -1;
    /**
     * Cleared to 0 together with the other status fields.
     */
    public int regExpires = 0;

    public boolean autoRegister;
    public String uriScheme;
    public boolean rfc5626Enabled;
    public String rfc5626InstanceId;
    public String rfc5626RegId;
    public int dscpValue;

    // transport
    public Integer transportType;
    /**
     * Passed unchanged to setTransport_id. loadFromSettings never sets it, so it keeps the
     * constructor's 0.
     */
    public Integer transportId;

    // priority
    public int priority;

    // outbound proxies
    // some other SIP server that is used for sending outbound requests.
    // It's like a SIP proxy that is used as the first-hop routing for all outgoing requests.
    public String[] proxies;
    /**
     * Applied only when proxies and uriScheme are both set; otherwise applyToPjsua forces 0. The
     * constructor default is 3.
     */
    public int regUseProxy;

    // Addresses
    public String sipServer;
    // SIP URI of this account. Examples are: sip:alice@example.com, "Alice" <sip:alice@example.com>, or <sip:alice@example.com>
    // For SIP account authentication, this User ID will be the default value for username and also the From header
    public String accountIdUri;
    public int contactRewriteMethod;
    public boolean allowContactRewrite;
    // This setting is used to force the Contact header on outgoing requests sent within this account to take the specified URI
    public String forceContact;
    // fully qualified "domain part" of SIP uri
    // "If the URI isn't specified, the URI is taken from domain part"
    public String registrarUri;
    public String pidfTupleId;

    // Publishing
    public int publishEnabled;

    // SRTP
    public int srtpUse = -1;
    /**
     * Written as ka_interval first, then replaced later in applyToPjsua by the network-dependent
     * interval.
     */
    public final int outboundKeepAlive = 0;

    // SIP authentication credential
    public String username;
    public String password;
    public String realm;

    // Credential information
    public String credScheme;
    /**
     * A value of -1 leaves pjsua's default data type in place.
     */
    public int credDataType;

    // Registration
    public int regTimeout;
    public int regRefreshDelay;
    public boolean tryCleanReg;

    // MWI
    public boolean mwiEnabled;
    public String voicemailNumber;

    // video preference
    public int videoAutoShow = -1;
    /**
     * Like videoAutoShow: -1 until loadFromSettings runs, then 1 or 0, and only 1 turns the pjsua
     * flag on.
     */
    public int videoAutoTransmit = -1;

    // user avatar
    public Bitmap avatar = null;

    // RTP transport addresses
    public final String networkPublicAddress = "";
    public final String networkBoundAddress = "";

    // pjsua configurations
    public pjsua_acc_config accountConfig = null;
    public sipphone_acc_config sipphoneAccountConfig = null;

    /**
     * Defaults assigned here are mostly overwritten by loadFromSettings at the end, so AppSettings
     * must be usable the first time getInstance is called. Fields it never loads, such as
     * transportId, keep these values.
     */
    private SipAccountConfig() {
        displayName = "";
        contactRewriteMethod = 2;
        allowContactRewrite = true;
        rfc5626Enabled = true;
        mwiEnabled = false;
        transportType = 0;
        transportId = 0;
        priority = 100;
        accountIdUri = null;
        registrarUri = null;
        uriScheme = "sip";
        sipServer = null;
        proxies = null;
        username = null;
        password = null;
        realm = null;
        credScheme = null;
        credDataType = 0;
        autoRegister = false;
        tryCleanReg = true;
        regUseProxy = 3;
        regTimeout = 900;
        regRefreshDelay = -1;
        rfc5626InstanceId = "";
        rfc5626RegId = "";
        forceContact = null;
        pidfTupleId = null;
        publishEnabled = 0;
        dscpValue = -1;
        voicemailNumber = null;

        loadFromSettings();
    }

    /**
     * Forgets the stack account after it was deleted: no account id, not added, no registration
     * status.
     */
    public final void clearStatus() {
        // Unlike loadFromSettings, this also resets pjsuaAccountId, and it leaves accountIndex and
        // the loaded settings untouched.
        pjsuaAccountId = -1;
        addStatus = -1;
        regStatusCode = -1;
        regStatusText = "";
        regExpires = 0;
    }

    /**
     * Double-checked lazy creation; the first call also loads all settings through the
     * constructor.
     */
    public static SipAccountConfig getInstance() {
        if (instance == null) {
            synchronized (SipAccountConfig.class) {
                if (instance == null) {
                    instance = new SipAccountConfig();
                }
            }
        }

        return instance;
    }

    /**
     * Loads account settings.
     */
    public final void loadFromSettings() {
        // redundant, but should make sure these are set
        displayName = "";
        regStatusText = "";
        accountIndex = -1;
        regStatusCode = -1;
        addStatus = -1;
        regExpires = 0;

        // Every field below is replaced on each call, so values changed directly on this object
        // are lost on reload.
        final AppSettings mSipConfig = AppSettings.getInstance();

        // load setting values
        displayName = mSipConfig.getString("account_display_name");
        transportType = mSipConfig.getTransportType();
        autoRegister = mSipConfig.isAccountActive();
        priority = mSipConfig.getInt("account_priority");
        accountIdUri = mSipConfig.getSipUri();
        registrarUri = mSipConfig.getSipServerUri();
        publishEnabled = mSipConfig.getSipPublishEnabled();
        regTimeout = mSipConfig.getInt("reg_timeout");
        regRefreshDelay = mSipConfig.getInt("reg_delay_before_refresh");
        pidfTupleId = mSipConfig.getString("pidf_tuple_id");
        forceContact = mSipConfig.getString("force_contact");
        allowContactRewrite = mSipConfig.isAllowContactRewrite();
        contactRewriteMethod = mSipConfig.getInt("contact_rewrite_method");
        srtpUse = mSipConfig.getInt("use_srtp");
        uriScheme = mSipConfig.getString("sip_uri_scheme");
        sipServer = mSipConfig.getString("sip_server");
        username = mSipConfig.getString("sip_username");
        proxies = mSipConfig.getProxyServers();
        regUseProxy = mSipConfig.getInt("sip_reg_use_proxy");
        realm = mSipConfig.getString("sip_realm");
        credScheme = mSipConfig.getString("cred_scheme");
        credDataType = mSipConfig.getInt("cred_datatype");
        password = mSipConfig.getString("sip_password");
        voicemailNumber = mSipConfig.getString("sip_voicemail_number");

        rfc5626Enabled = mSipConfig.isUseRfc5626();
        rfc5626InstanceId = mSipConfig.getString("rfc5626_instance_id");
        rfc5626RegId = mSipConfig.getString("rfc5626_reg_id");

        mwiEnabled = mSipConfig.isMwiEnabled();

        tryCleanReg = mSipConfig.isTryCleanReg();

        dscpValue = mSipConfig.getInt("dscp_val");

        // 1 only when video is enabled globally and auto-show is on; with video off both flags
        // become 0 whatever the auto settings say.
        videoAutoShow = mSipConfig.isUseVideo() && mSipConfig.isVidAutoShow() ? 1 : 0;
        videoAutoTransmit = mSipConfig.isUseVideo() && mSipConfig.isVidAutoTransmit() ? 1 : 0;
    }

    /**
     * Returns SIP server address.
     *
     * @return A String.
     */
    public final String getServerAddress() {
        // The registrar URI takes precedence; the first proxy is used only when no registrar URI
        // is set.
        SipUri sipUri = null;

        if (!TextUtils.isEmpty(registrarUri)) {
            sipUri = SipAddressParser.parseSipUri(registrarUri);
        } else if (proxies != null && proxies.length > 0) {
            sipUri = SipAddressParser.parseSipUri(proxies[0]);
        }

        if (sipUri == null) {
            return null;
        }

        if (sipUri.host != null) {
            String add = sipUri.host;

            // 5060 is the default SIP port and is left out. Example: host "example.com" with port
            // 5080 gives "example.com:5080", and with 5060 gives "example.com".
            if (sipUri.port != 5060) {
                add += ":" + sipUri.port;
            }

            return add;
        } else {
            Logger.logDebug(this, "Domain not found for this account");
            return null;
        }
    }

    /*
     * Reloads account settings.
     */
    private void reload() {
        loadFromSettings();
    }

    /**
     * Builds the pjsua account configuration from these settings.
     */
    private void applyToPjsua() {
        // Builds new config objects on each call and starts from pjsua's defaults. Order matters:
        // the id, registrar and proxies must be set before the transport suffix and caller-id
        // steps below read them back.
        accountConfig = new pjsua_acc_config();
        pjsua.acc_config_default(accountConfig);
        sipphoneAccountConfig = new sipphone_acc_config();
        pjsua.sipphone_acc_config_default(sipphoneAccountConfig);

        // ACCOUNT CONFIG
        accountConfig.setPriority(priority);

        if (accountIdUri != null) {
            accountConfig.setId(pjsua.pj_str_copy(accountIdUri));
        }

        if (registrarUri != null) {
            accountConfig.setReg_uri(pjsua.pj_str_copy(registrarUri));
        }

        // This and the next two checks treat -1 as "keep pjsua's default".
        if (publishEnabled != -1) {
            accountConfig.setPublish_enabled(publishEnabled);
        }

        if (regTimeout != -1) {
            accountConfig.setReg_timeout(regTimeout);
        }

        if (regRefreshDelay != -1) {
            accountConfig.setReg_delay_before_refresh(regRefreshDelay);
        }

        accountConfig.setKa_interval(outboundKeepAlive);

        if (pidfTupleId != null) {
            accountConfig.setPidf_tuple_id(pjsua.pj_str_copy(pidfTupleId));
        }

        if (forceContact != null) {
            accountConfig.setForce_contact(pjsua.pj_str_copy(forceContact));
        }

        accountConfig.setAllow_contact_rewrite(allowContactRewrite ? pjsuaConstants.PJ_TRUE : pjsuaConstants.PJ_FALSE);
        accountConfig.setContact_rewrite_method(contactRewriteMethod);

        // With -1, SRTP stays at pjsua's default; otherwise the int is turned into the enum and
        // secure signaling is set to 0.
        if (srtpUse != -1) {
            accountConfig.setUse_srtp(pjmedia_srtp_use.swigToEnum(srtpUse));
            accountConfig.setSrtp_secure_signaling(0);
        }

        sipphoneAccountConfig.setUse_zrtp(-1);

        // Each proxy gets the URI scheme prefixed. Example: scheme "sip" and "proxy.example.com"
        // give "sip:proxy.example.com".
        if (proxies != null && uriScheme != null) {
            accountConfig.setProxy_cnt(proxies.length);
            pj_str_t[] tuple = accountConfig.getProxy();
            int position = 0;

            for (String entry : proxies) {
                // add entries to pj_str_t[] tuple
                tuple[position++] = pjsua.pj_str_copy(uriScheme + ":" + entry);
            }

            accountConfig.setProxy(tuple);

            // controls the preferences about whether proxy servers should be used for REGISTER requests
            accountConfig.setReg_use_proxy(regUseProxy);
        } else {
            accountConfig.setProxy_cnt(0L);
            accountConfig.setReg_use_proxy(0L);
        }

        // One credential is added when either a username or a password exists; missing parts are
        // simply not set.
        if (username != null || password != null) {
            accountConfig.setCred_count(1L);
            pjsip_cred_info cred = accountConfig.getCred_info();

            // The realm. Use "*" to make a credential that can be used to authenticate against any challenges.
            if (realm != null) {
                cred.setRealm(pjsua.pj_str_copy(realm));
            }

            if (username != null) {
                cred.setUsername(pjsua.pj_str_copy(username));
            }

            // "0" - PJSIP_CRED_DATA_PLAIN_PASSWD
            // "1" - PJSIP_CRED_DATA_DIGEST
            if (credDataType != -1) {
                cred.setData_type(credDataType);
            }

            if (password != null) {
                cred.setData(pjsua.pj_str_copy(password));
            }
        } else {
            accountConfig.setCred_count(0L);
        }

        accountConfig.setMwi_enabled(mwiEnabled ? pjsuaConstants.PJ_TRUE : pjsuaConstants.PJ_FALSE);

        // IPv6 media and NAT64 are only ever switched on here; when the setting is off they keep
        // pjsua's defaults.
        if (AppSettings.getInstance().isUseIpv6()) {
            accountConfig.setIpv6_media_use(pjsua_ipv6_use.PJSUA_IPV6_ENABLED);
            accountConfig.setNat64_opt(pjsua_nat64_opt.PJSUA_NAT64_ENABLED);
        }

        accountConfig.setUse_rfc5626(rfc5626Enabled ? pjsuaConstants.PJ_TRUE : pjsuaConstants.PJ_FALSE);

        if (!TextUtils.isEmpty(rfc5626InstanceId)) {
            accountConfig.setRfc5626_instance_id(pjsua.pj_str_copy(rfc5626InstanceId));
        }

        if (!TextUtils.isEmpty(rfc5626RegId)) {
            accountConfig.setRfc5626_reg_id(pjsua.pj_str_copy(rfc5626RegId));
        }

        // TRANSPORT CONFIG
        accountConfig.setTransport_id(transportId);

        // RTP CONFIG
        pjsua_transport_config rtpConfig = accountConfig.getRtp_cfg();
        rtpConfig.setPort(AppSettings.getInstance().getInt("network_rtp_port"));

        if (!TextUtils.isEmpty(networkPublicAddress)) {
            rtpConfig.setPublic_addr(pjsua.pj_str_copy(networkPublicAddress));
        }

        if (!TextUtils.isEmpty(networkBoundAddress)) {
            rtpConfig.setBound_addr(pjsua.pj_str_copy(networkBoundAddress));
        }

        // Stays empty for unknown transport types, which skips the rewrite below.
        String overrideText = "";

        // use ";transport=...;lr", where "lr" marks loose routing
        switch (transportType) {
            case TRANSPORT_UDP: {
                overrideText = ";transport=udp;lr";
                break;
            }

            case TRANSPORT_TCP: {
                overrideText = ";transport=tcp;lr";
                break;
            }

            case TRANSPORT_TLS: {
                overrideText = ";transport=tls;lr";
                break;
            }

            case TRANSPORT_UDP_ALT: {
                overrideText = ";transport=udp;lr";
                break;
            }

            case TRANSPORT_TCP_ALT: {
                overrideText = ";transport=tcp;lr";
                break;
            }

            case TRANSPORT_TLS_ALT: {
                overrideText = ";transport=tls;lr";
                break;
            }
        }

        if (!TextUtils.isEmpty(overrideText)) {
            String regUri = PjStrUtils.toJavaString(accountConfig.getReg_uri());

            // The suffix goes to the first proxy when there is one, otherwise to the registrar
            // URI. Nothing changes without a registrar URI. Example: registrar "sip:example.com",
            // no proxies, TCP gives "sip:example.com;transport=tcp;lr". With a proxy,
            // "sip:proxy.example.com;transport=tcp;lr" is used and the registrar keeps its form.
            if (!TextUtils.isEmpty(regUri)) {
                long proxyCount = accountConfig.getProxy_cnt();
                pj_str_t[] tuple = accountConfig.getProxy();
                String existingProxy = PjStrUtils.toJavaString(tuple[0]);

                // append the transport to the first proxy if there is one, else to the registrar
                if (proxyCount == 0 || TextUtils.isEmpty(existingProxy)) {
                    accountConfig.setReg_uri(pjsua.pj_str_copy(regUri + overrideText));
                    accountConfig.setProxy_cnt(0L);
                } else {
                    tuple[0] = pjsua.pj_str_copy(existingProxy + overrideText);
                    accountConfig.setProxy(tuple);
                }
            }
        }

        // Used only when the account id has no display name of its own; the id is then rebuilt
        // through CallerId.toString with this name.
        String defaultCallerId = AppSettings.getInstance().getString("default_caller_id");

        if (!TextUtils.isEmpty(defaultCallerId)) {
            CallerId accountCallerId = SipAddressParser.parse(PjStrUtils.toJavaString(accountConfig.getId()));

            if (TextUtils.isEmpty(accountCallerId.displayName)) {
                accountCallerId.displayName = defaultCallerId;
                accountConfig.setId(pjsua.pj_str_copy(accountCallerId.toString()));
            }
        }

        // Replaces the ka_interval set earlier from outboundKeepAlive, using one setting key for
        // Wi-Fi and another for mobile.
        accountConfig.setKa_interval(AppSettings.getInstance().getIntForNetwork("keep_alive_interval_wifi", "keep_alive_interval_mobile"));

        accountConfig.setVid_in_auto_show(videoAutoShow == 1 ? pjsuaConstants.PJ_TRUE : pjsuaConstants.PJ_FALSE);
        accountConfig.setVid_out_auto_transmit(videoAutoTransmit == 1 ? pjsuaConstants.PJ_TRUE : pjsuaConstants.PJ_FALSE);

        // With QoS on, RTP is marked as voice traffic. A DSCP value is written only when dscpValue
        // is not negative, and it is narrowed to short.
        if (AppSettings.getInstance().isEnableQos()) {
            rtpConfig.setQos_type(pj_qos_type.PJ_QOS_TYPE_VOICE);
            pj_qos_params rtpParams = rtpConfig.getQos_params();

            if (dscpValue >= 0) {
                // CS1-CS5: 8-40
                rtpParams.setDscp_val((short) dscpValue);
                rtpParams.setFlags((short) 1);
            }
        }
    }
}
