/*
 * Follows one cellular network request through FFNetworkConnectionManager in stages: before any
 * network exists, after the connectivity shadow offers a cellular network, after that network
 * turns to Wi-Fi, and after release and a second request. bindSocket's error code shows whether
 * the manager holds a network: NO_NET without one, and NO_FD once it has one and moves on to the
 * descriptor. getAddrByName and the OnNetworkCallback messages in UnityPlayer.messages show the
 * rest. Lookups on the network are answered by HostNetwork.
 */
package com.soldanor.freefireth.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.soldanor.freefireth.FFAPI;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

import host.UnityHost;

@RunWith(RobolectricTestRunner.class)
public class FFNetworkConnectionManagerTest {
    @Test
    public void aRequestedTransportIsReportedAndLooksUpNamesUntilLost() {
        Activity activity = UnityHost.launch();
        FFAPI.setUnitySendMessageGameObjectName("Net");
        UnityPlayer.messages.clear();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        int cellular = FFNetworkConnectionManager.NetworkTypes.CELLULAR;
        // With no request made, both cellular and type 3 have no network.
        assertEquals(FFNetworkConnectionManager.BindSocketErrors.NO_NET, FFNetworkConnectionManager.bindSocket(0, cellular));
        assertEquals(FFNetworkConnectionManager.BindSocketErrors.NO_NET, FFNetworkConnectionManager.bindSocket(0, 3));
        // Without a network, the lookup returns only the type, 1 for CELLULAR, and the host, with
        // no IP.
        assertEquals("{\"Networktype\":1,\"Host\":\"localhost\"}", FFNetworkConnectionManager.getAddrByName(cellular, "localhost"));

        FFNetworkConnectionManager.requestNetwork(cellular);
        Network network = ShadowNetwork.newInstance(9);
        // Giving the new network cellular capabilities is what matches the request; its callbacks
        // run only when the main looper is idled.
        shadowOf(cm).setNetworkCapabilities(network, FFNetworkAPITest.capabilities(NetworkCapabilities.TRANSPORT_CELLULAR));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UnityPlayer.messages.get(0), UnityPlayer.messages.get(0).startsWith("Net|OnNetworkCallback|{\"Type\":\"Cellular\",\"Event\":\"available\""));
        // Capability and transport fields read 1 when present and -1 when absent: validated reads
        // -1 because capabilities never adds it.
        assertTrue(UnityPlayer.messages.get(1), UnityPlayer.messages.get(1).contains("\"Event\":\"capabilities_changed\",\"Capability_Internet\":1,\"Capability_Validated\":-1,\"Transport_Wifi\":-1,\"Transport_Cellular\":1"));
        // With a network held, the lookup goes through it, and HostNetwork resolves localhost to
        // 127.0.0.1.
        assertTrue(FFNetworkConnectionManager.getAddrByName(cellular, "localhost").contains("\"IP\":\"127.0.0.1\""));
        // With a network, the fd is wrapped next: the JVM's FileDescriptor lacks Android's "descriptor" field.
        assertEquals(FFNetworkConnectionManager.BindSocketErrors.NO_FD, FFNetworkConnectionManager.bindSocket(0, cellular));

        // The same network turning to Wi-Fi no longer matches the cellular request, so it is
        // reported lost and the held network is dropped.
        shadowOf(cm).setNetworkCapabilities(network, FFNetworkAPITest.capabilities(NetworkCapabilities.TRANSPORT_WIFI));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UnityPlayer.messages.get(2), UnityPlayer.messages.get(2).startsWith("Net|OnNetworkCallback|{\"Type\":\"Cellular\",\"Event\":\"lost\""));
        assertEquals(FFNetworkConnectionManager.BindSocketErrors.NO_NET, FFNetworkConnectionManager.bindSocket(0, cellular));
        FFNetworkConnectionManager.releaseNetwork(cellular);

        // A released request holds no network.
        FFNetworkConnectionManager.requestNetwork(cellular);
        shadowOf(cm).setNetworkCapabilities(network, FFNetworkAPITest.capabilities(NetworkCapabilities.TRANSPORT_CELLULAR));
        shadowOf(Looper.getMainLooper()).idle();
        // NO_FD again shows that the new request was granted a network.
        assertEquals(FFNetworkConnectionManager.BindSocketErrors.NO_FD, FFNetworkConnectionManager.bindSocket(0, cellular));
        FFNetworkConnectionManager.releaseNetwork(cellular);
        assertEquals(FFNetworkConnectionManager.BindSocketErrors.NO_NET, FFNetworkConnectionManager.bindSocket(0, cellular));
    }
}
