/*
 * Gives each Robolectric Network a getAllByName, which serves the name lookups the network tests
 * make through a held network.
 */
package com.soldanor.freefireth.network;

import android.net.Network;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Robolectric's Network with a name lookup: Android resolves on the network through its own libcore,
 * which the JVM lacks, so the host's resolver answers here. Named in robolectric.properties.
 */
@Implements(Network.class)
public class HostNetwork extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        // The network itself is ignored: every Network gives the same answer, and an unknown host
        // throws UnknownHostException as the JVM does.
        return InetAddress.getAllByName(host);
    }
}
