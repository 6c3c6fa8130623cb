/*
 * Reads the Android id through the SDK's app context on every call and keeps nothing between
 * calls.
 */
package util;

import android.provider.Settings;

import com.zalsabex.sdk.SdkFacade;

import java.util.UUID;

/**
 * The device's id (Android id), or a new random id where the device has none.
 */
public final class DeviceIdProvider {
    private DeviceIdProvider() {
    }

    public static String getDeviceId() {
        String id = Settings.Secure.getString(SdkFacade.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // The fallback is not stored, so on a device without an id each call returns a different
        // UUID.
        return id != null ? id : UUID.randomUUID().toString();
    }
}
