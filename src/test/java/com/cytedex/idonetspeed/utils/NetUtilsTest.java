/*
 * Checks NetUtils.getNetworkState against Robolectric's shadow ConnectivityManager. state uses
 * Start.network to install a connected mobile network of the named TelephonyManager type, then
 * returns the code it maps to.
 */
package com.cytedex.idonetspeed.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cytedex.idonetspeed.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static com.cytedex.idonetspeed.Start.network;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetUtilsTest {

    /**
     * The name is upper-cased into a TelephonyManager field, so "hspap" becomes
     * NETWORK_TYPE_HSPAP.
     */
    private static int state(String net) throws Exception {
        network(net);
        return NetUtils.getNetworkState(RuntimeEnvironment.getApplication());
    }

    @Test
    public void mobileTypesMapToTheirGeneration() throws Exception {
        assertEquals(MainActivity.NETWORK_2G, state("edge"));
        assertEquals(MainActivity.NETWORK_3G, state("hspap"));
        assertEquals(MainActivity.NETWORK_4G, state("lte"));
        // NR is not among the switch cases, so it falls to NETWORK_MOBILE.
        assertEquals(MainActivity.NETWORK_MOBILE, state("nr"));
    }

    @Test
    public void aNetworkNotYetConnectedIsNone() {
        Context app = RuntimeEnvironment.getApplication();
        // The state is CONNECTING, so isConnected is false and the Wi-Fi type is never reached.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTING));
        assertEquals(MainActivity.NETWORK_NONE, NetUtils.getNetworkState(app));
    }
}
