/*
 * Snapshots account settings into a plain mutable holder. Each field is filled once, when an
 * instance is built, from the AppSettings and AppConfig singletons, so later changes to those
 * stores do not reach an existing instance. Provisioning controllers overwrite fields on the
 * config they are given, and SipRegistrationManager.applySettings writes a held instance back into
 * the stores.
 */
package unnamed;

import net.vtr.softphone.R;

public class AccountSettings {
	public enum TransportType {
		AUTO,UDP,TCP,TLS;
		/**
		 * Maps a stored number to a constant by declaration order: 0 is AUTO, 1 UDP, 2 TCP and 3
		 * TLS. Anything outside 0..3, such as -1 or 7, falls back to AUTO, so the result is never
		 * null.
		 */
		public static TransportType fromCode(int code) {
			final TransportType[] types = TransportType.values();
			if(code >= 0 && code < types.length)
				return types[code];
			return AUTO;
		}
	}

	public String sipServer = AppSettings.getInstance().getString("sip_server");
	public String sipServerPort = AppSettings.getInstance().getInt("sip_server_port") + "";
	public String sipUsername = AppSettings.getInstance().getString("sip_username");
	public String sipPassword = AppSettings.getInstance().getString("sip_password");
	public String sipRealm = AppSettings.getInstance().getString("sip_realm");
	public String sipProxyServers = AppSettings.getInstance().getProxyServer();
	public String sipProxyServerPort = AppSettings.getInstance().getInt("sip_proxy_server_port") + "";
	public String stunServer = AppSettings.getInstance().getString("stun_server");
	public String xmppServer = AppConfig.getInstance().getStringById(R.string.xmpp_server);
	/**
	 * The int is turned into text by concatenation, so this is never empty and the xmppPort text
	 * check in SipRegistrationManager.applySettings always passes.
	 */
	public String xmppPort = AppConfig.getInstance().getIntById(R.string.xmpp_port) + "";
	public String xmppUsername = AppConfig.getInstance().getStringById(R.string.xmpp_username);
	public String xmppPassword = AppConfig.getInstance().getStringById(R.string.xmpp_password);
	public TransportType transportType = TransportType.fromCode(AppSettings.getInstance().getTransportType());
	public boolean autoLogin = AppConfig.getInstance().isEnableSip();
	public boolean pushEnabled = AppConfig.getInstance().isEnableXmpp();
	public boolean accountActive = AppSettings.getInstance().isAccountActive();
	public boolean sipEnabled = true;
	public boolean xmppEnabled = true;
}
