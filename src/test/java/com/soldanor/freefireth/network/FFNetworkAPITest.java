/*
 * Checks FFNetworkAPI's network type, its data connection monitoring and its trace route against a
 * launched Unity host, with the messages sent to the game collected in UnityPlayer.messages. The
 * modem state comes from HostDevice.dataConnection, and the active network's transport comes from
 * the connectivity shadow. capabilities builds the NetworkCapabilities used both here and in
 * FFNetworkConnectionManagerTest.
 */
package com.soldanor.freefireth.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.soldanor.freefireth.FFAPI;
import com.soldanor.freefireth.HostDevice;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import host.UnityHost;

@RunWith(RobolectricTestRunner.class)
public class FFNetworkAPITest {
    private Activity activity;

    @Before
    public void launch() {
        activity = UnityHost.launch();
        FFAPI.setUnitySendMessageGameObjectName("Net");
        UnityPlayer.messages.clear();
    }

    /**
     * A network of the one given transport that has the internet capability and is not
     * VCN-managed; it has no validated capability.
     */
    static NetworkCapabilities capabilities(int transport) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED);
        return caps;
    }

    @Test
    public void theTypeFollowsTheActiveNetworkAndTheModemReportsItsState() {
        // Before READ_PHONE_STATE is granted, the default network is reported as plain Cellular.
        assertEquals("Cellular", FFNetworkAPI.getNetworkType());
        shadowOf(activity).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        HostDevice.dataConnection(activity, TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_NR);
        // With the permission and a connected NR modem, the cellular type becomes 5G.
        assertEquals("5G", FFNetworkAPI.getNetworkType());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities(NetworkCapabilities.TRANSPORT_WIFI));
        // Once the active network reports Wi-Fi, that wins over the modem's type.
        assertEquals("WIFI", FFNetworkAPI.getNetworkType());

        // The dataConnection call above sent nothing to the game; only changes after monitoring
        // starts are reported.
        FFDataConnectionStateManager.startMonitoringDataConnectionState();
        HostDevice.dataConnection(activity, TelephonyManager.DATA_CONNECTING, TelephonyManager.NETWORK_TYPE_UMTS);
        HostDevice.dataConnection(activity, TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_TD_SCDMA);
        // UMTS maps to 3G, TD_SCDMA is sent with a null generation, and each state is spelled as a
        // lower-case word.
        assertEquals("[Net|OnDataConnectionStateChanged|3G|connecting, Net|OnDataConnectionStateChanged|null|connected]",
                UnityPlayer.messages.toString());
    }

    @Test
    public void aTraceRouteToLoopbackReportsItsHopsAndASecondCallMeanwhileIsDropped() throws Exception {
        FFNetworkAPI.traceRoute("127.0.0.1", 2);
        FFNetworkAPI.traceRoute("127.0.0.1", 2);
        // Polls for up to 500 rounds of 10 ms, idling the main looper each time so posted results
        // are delivered.
        for (int i = 0; i < 500 && UnityPlayer.messages.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Waits a little longer, so a report from the second call would show up as a second
        // message if that call had run.
        Thread.sleep(200);
        assertEquals(1, UnityPlayer.messages.size());
        // The report goes to __NetworkDetection__ rather than the name set in launch, and its
        // first hop is the loopback address itself.
        assertTrue(UnityPlayer.messages.get(0), UnityPlayer.messages.get(0).startsWith("__NetworkDetection__|OnTraceRouteCompleted|TargetIP:127.0.0.1|1:127.0.0.1:"));
    }
}
