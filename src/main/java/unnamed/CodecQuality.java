/*
 * Reads the active network through ConnectivityManager and turns its type and mobile radio subtype
 * into a Level. It also answers Wi-Fi and mobile-data checks and lists the network's DNS servers.
 * A null context or a missing service is treated as no connection, so callers get UNKNOWN, false
 * or an empty list instead of an exception. getConnectionQuality is the rating for callers, and it
 * differs from getNetworkQuality only by replacing UNKNOWN with MODERATE.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Rates the current data connection, which picks the codec priorities and the video resolution,
 * and reads its DNS servers.
 */
public final class CodecQuality {

    public enum Level {
        UNKNOWN,
        POOR,
        MODERATE,
        GOOD,
        EXCELLENT
    }

    private CodecQuality() {
    }

    /** The connection's level; a connection of unknown speed counts as MODERATE. */
    public static Level getConnectionQuality(Context context) {
        Level level = getNetworkQuality(context);
        // A device with no connection at all also rates MODERATE here; getNetworkQuality tells the
        // two cases apart.
        return level == Level.UNKNOWN ? Level.MODERATE : level;
    }

    /** Wi-Fi and Ethernet are EXCELLENT; mobile data is rated by its radio; UNKNOWN without a connection. */
    @SuppressWarnings("deprecation")
    public static Level getNetworkQuality(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // A network that exists but is still connecting counts as no network.
        if (info == null || !info.isConnected()) {
            return Level.UNKNOWN;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_ETHERNET:
                return Level.EXCELLENT;
            case ConnectivityManager.TYPE_MOBILE:
                // Subtypes not listed here, including newer or unreported radios, fall to UNKNOWN,
                // which getConnectionQuality then reports as MODERATE.
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_NR:
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return Level.GOOD;
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        return Level.MODERATE;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        return Level.POOR;
                    default:
                        return Level.UNKNOWN;
                }
            default:
                // Any other transport type is UNKNOWN, even when connected.
                return Level.UNKNOWN;
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // True only when Wi-Fi is the active network and connected; a Wi-Fi link that is not the
        // active network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** The data connection in use is mobile (GSM) data. */
    @SuppressWarnings("deprecation")
    public static boolean isGsmDataEnabled(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // True only while mobile data is the active, connected network, so it is false whenever
        // Wi-Fi or Ethernet carries the traffic.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** DNS servers of the active network; empty when none is known. */
    public static List<String> getDnsServers(Context context) {
        List<String> servers = new ArrayList<>();
        ConnectivityManager cm = getConnectivityManager(context);
        if (cm == null) {
            return servers;
        }
        // getActiveNetwork returns null when there is no default network, and then the list stays
        // empty.
        Network network = cm.getActiveNetwork();
        LinkProperties properties = network == null ? null : cm.getLinkProperties(network);
        if (properties != null) {
            for (InetAddress address : properties.getDnsServers()) {
                servers.add(address.getHostAddress());
            }
        }
        return servers;
    }

    @SuppressWarnings("deprecation")
    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = getConnectivityManager(context);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    private static ConnectivityManager getConnectivityManager(Context context) {
        // A null context makes every caller behave as if there is no network.
        if (context == null) {
            return null;
        }
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
