// Stands in for EasyDeviceInfo's EasyNetworkMod (the library is not served): the addresses and the
// type of the active network, from the ConnectivityManager (and the WifiManager for a Wi-Fi IPv4
// address the link properties lack).
package github.nisrulz.easydeviceinfo.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Locale;

public class EasyNetworkMod {
    // values of the library's NetworkType
    private static final int UNKNOWN = 0;
    private static final int WIFI_WIFIMAX = 1;
    private static final int CELLULAR_UNKNOWN = 2;

    private final Context context;

    public EasyNetworkMod(Context context) {
        this.context = context;
    }

    public final String getIPv4Address() {
        String result = address(false);
        if (result == null && getNetworkType() == WIFI_WIFIMAX) {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm != null ? wm.getConnectionInfo() : null;
            int ip = info != null ? info.getIpAddress() : 0;
            if (ip != 0) {
                result = String.format(Locale.US, "%d.%d.%d.%d",
                        ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
            }
        }
        return CheckValidityUtil.checkValidData(result);
    }

    public final String getIPv6Address() {
        return CheckValidityUtil.checkValidData(address(true));
    }

    /** 1 (NetworkType.WIFI_WIFIMAX) for Wi-Fi or WiMAX. */
    public final int getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm != null ? cm.getActiveNetworkInfo() : null;
        if (active == null) {
            return UNKNOWN;
        }
        if (active.getType() == ConnectivityManager.TYPE_WIFI || active.getType() == ConnectivityManager.TYPE_WIMAX) {
            return WIFI_WIFIMAX;
        }
        return active.getType() == ConnectivityManager.TYPE_MOBILE ? CELLULAR_UNKNOWN : UNKNOWN;
    }

    /** The last non-loopback address of the wanted family on the active network, or null. */
    private String address(boolean ipv6) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm != null ? cm.getActiveNetwork() : null;
        LinkProperties properties = network != null ? cm.getLinkProperties(network) : null;
        String result = null;
        if (properties != null) {
            for (LinkAddress linkAddress : properties.getLinkAddresses()) {
                InetAddress address = linkAddress.getAddress();
                if (!address.isLoopbackAddress() && (address instanceof Inet6Address) == ipv6) {
                    result = address.getHostAddress().toUpperCase(Locale.getDefault());
                }
            }
        }
        return result;
    }
}
