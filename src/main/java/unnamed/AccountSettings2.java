/*
 * Writes or wipes the SIP and XMPP account values kept in the AppConfig and AppSettings
 * singletons. Every path except saveXmppAccount ends by calling
 * SipAccountConfig.getInstance().loadFromSettings(), so that object re-reads the stored values
 * only after all of them have been written. The SIP save and clear paths also flip the prefsInit
 * flag: true after a save, false after a clear. The instance id is rebuilt from the same inputs by
 * both saveSipAccount and refreshInstanceId, so both give the same result for the same username.
 */
package unnamed;

import java.util.UUID;

import net.vtr.softphone.R;

public final class AccountSettings2 {

    /**
     * The domain argument is stored as the XMPP username, not as a server, and the port goes in by
     * resource id. Unlike the other methods, this one does not call loadFromSettings afterwards.
     */
    private static void saveXmppAccount(String domain, String port, String server, String password) {
        AppConfig.getInstance().setXmppUsername(domain);
        AppConfig.getInstance().setStringById(R.string.xmpp_port, port);
        AppConfig.getInstance().setXmppServer(server);
        AppConfig.getInstance().setXmppPassword(password);
    }

    /**
     * Resets prefsInit to false before the reload, so SipAccountConfig sees an account with no
     * XMPP values set up.
     */
    private static void clearXmppSettings() {
        AppConfig appConfig = AppConfig.getInstance();
        appConfig.setXmppServer(null);
        appConfig.setXmppPassword(null);
        appConfig.setXmppUsername(null);
        appConfig.setXmppResource(null);
        appConfig.setXmppJid(null);

        appConfig.setPrefsInit(false);
        SipAccountConfig.getInstance().loadFromSettings();
    }

    /**
     * Clears the credentials, the instance id and the server and proxy keys, and marks the account
     * inactive. Keys such as port, realm, transport and STUN keep their old values.
     */
    private static void clearSipSettings() {
        AppSettings appSettings = AppSettings.getInstance();
        appSettings.setString("sip_username", null);
        appSettings.setString("sip_password", null);
        appSettings.setString("rfc5626_instance_id", null);
        appSettings.setBoolean("account_active", false);
        appSettings.setString("sip_server", null);
        appSettings.setString("sip_proxy_servers", null);
        AppConfig.getInstance().setPrefsInit(false);

        SipAccountConfig.getInstance().loadFromSettings();
    }

    private static void saveSipAccount(String userName, String password, String domain, String port, String proxy, String realm, String transport, String stn_server) {
        AppSettings appSettings = AppSettings.getInstance();
        appSettings.setString("sip_server_port", port);
        appSettings.setString("network_transport_type", transport);
        appSettings.setString("sip_server", domain);
        appSettings.setString("sip_realm", realm);
        // An empty or missing proxy falls back to the domain. For example, proxy "" with domain
        // "sip.example" stores "sip.example" as the proxy list.
        appSettings.setString("sip_proxy_servers", ValueChecks.hasText(proxy) ? proxy : domain);
        appSettings.setString("sip_username", userName);
        appSettings.setString("sip_password", password);
        appSettings.setString("stun_server", stn_server);
        // STUN is switched on only when a STUN server was actually given.
        appSettings.setBoolean("enable_stun", ValueChecks.hasText(stn_server));
        // nameUUIDFromBytes makes a name-based UUID, so the same username plus the same Play
        // instance id always give the same instance id. getBytes() uses the platform default
        // charset.
        UUID uuid = UUID.nameUUIDFromBytes((userName + AppConfig.getInstance().getGooglePlayInstanceId()).getBytes());
        appSettings.setString("rfc5626_instance_id", "<urn:uuid:" + uuid.toString() + ">");
        appSettings.setBoolean("account_active", true);
        AppConfig.getInstance().setPrefsInit(true);

        SipAccountConfig.getInstance().loadFromSettings();
    }

    /**
     * Rebuilds the instance id from the stored sip_username. If that key holds null, Java string
     * concatenation puts the text "null" in front of the instance id, and that text is hashed into
     * the UUID.
     */
    private static void refreshInstanceId() {
        AppSettings appSettings = AppSettings.getInstance();
        UUID uuid = UUID.nameUUIDFromBytes((appSettings.getString("sip_username") + AppConfig.getInstance().getGooglePlayInstanceId()).getBytes());
        appSettings.setString("rfc5626_instance_id", "<urn:uuid:" + uuid.toString() + ">");

        SipAccountConfig.getInstance().loadFromSettings();
    }


}
