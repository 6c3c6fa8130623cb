/*
 * Shadows WifiManager so that signal levels computed in tests span five steps.
 */
package com.soldanor.freefireth.network;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Robolectric's WifiManager with a signal scale: Android asks the Wi-Fi service for the level of an RSSI and
 * the top level, which Robolectric answers with 0. Here, as on a device, levels run from 0 to 4, spread
 * evenly over -100 to -55 dBm. Named in robolectric.properties.
 */
@Implements(WifiManager.class)
public class HostWifi extends ShadowWifiManager {
    private static final int MIN_RSSI = -100, MAX_RSSI = -55, MAX_LEVEL = 4;

    @Implementation
    protected int getMaxSignalLevel() {
        return MAX_LEVEL;
    }

    @Implementation
    protected int calculateSignalLevel(int rssi) {
        // A linear scale with integer division, then clamped: -70 dBm gives 30 * 4 / 45 = 2, -55
        // gives 4, -40 gives 5, clamped to 4, and -120 gives -1, clamped to 0.
        return Math.max(0, Math.min(MAX_LEVEL, (rssi - MIN_RSSI) * MAX_LEVEL / (MAX_RSSI - MIN_RSSI)));
    }
}
