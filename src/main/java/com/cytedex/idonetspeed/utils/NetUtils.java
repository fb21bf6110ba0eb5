/*
 * Reads connection facts for the speed test. getNetworkState maps the active NetworkInfo to one of
 * MainActivity's NETWORK_ codes, and getConnectWifi gives the current SSID. getDelay runs the
 * system ping once against the host in Constant.FILE_HOST and parses the round-trip time from its
 * output. The methods share no state apart from the compiled pattern.
 */
package com.cytedex.idonetspeed.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;

import com.cytedex.idonetspeed.activity.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static android.telephony.TelephonyManager.*;

public class NetUtils {

    /**
     * Captures the number after "time=" in a ping reply line, e.g. "time=23.4 ms" gives "23.4".
     */
    private static final Pattern PING_TIME = Pattern.compile("time=([0-9.]+)");

    /**
     * The active network as one of MainActivity's NETWORK_ constants.
     */
    public static int getNetworkState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network and a network that is still connecting both count as none; the test
        // checks this with a connecting Wi-Fi.
        if (info == null || !info.isConnected()) {
            return MainActivity.NETWORK_NONE;
        }
        // Wi-Fi is decided by type before the switch, so its subtype is never examined.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return MainActivity.NETWORK_WIFI;
        }
        // The case labels are TelephonyManager constants brought in by the static import; any
        // subtype not listed, such as NR, falls to NETWORK_MOBILE.
        switch (info.getSubtype()) {
            case NETWORK_TYPE_GPRS: case NETWORK_TYPE_EDGE: case NETWORK_TYPE_CDMA: case NETWORK_TYPE_1xRTT:
            case NETWORK_TYPE_IDEN:
                return MainActivity.NETWORK_2G;
            case NETWORK_TYPE_UMTS: case NETWORK_TYPE_EVDO_0: case NETWORK_TYPE_EVDO_A: case NETWORK_TYPE_HSDPA:
            case NETWORK_TYPE_HSUPA: case NETWORK_TYPE_HSPA: case NETWORK_TYPE_EVDO_B: case NETWORK_TYPE_EHRPD:
            case NETWORK_TYPE_HSPAP:
                return MainActivity.NETWORK_3G;
            case NETWORK_TYPE_LTE:
                return MainActivity.NETWORK_4G;
            default:
                return MainActivity.NETWORK_MOBILE;
        }
    }

    /**
     * Name of the connected Wi-Fi, without the quotes Android puts around it.
     */
    public static String getConnectWifi(Context context) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // getSSID returns the name inside double quotes; removing every quote turns "\"HomeWiFi\""
        // into HomeWiFi.
        return manager.getConnectionInfo().getSSID().replace("\"", "");
    }

    /**
     * Pings the file host once and gives the round-trip time in ms, or -1 when no reply came.
     */
    public static float getDelay() {
        try {
            Process process = new ProcessBuilder("ping", "-c", "1", Uri.parse(Constant.FILE_HOST).getHost())
                    .redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // The first line that matches wins; if the output ends without a match, as when no
            // reply arrives, the loop exits and -1 is returned.
            while ((line = reader.readLine()) != null) {
                Matcher matcher = PING_TIME.matcher(line);
                if (matcher.find()) {
                    return Float.parseFloat(matcher.group(1));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Also reached when starting ping throws an IOException.
        return -1;
    }
}
