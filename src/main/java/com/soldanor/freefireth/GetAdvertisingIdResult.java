/*
 * A plain data holder with public fields and no logic; any field left unset stays null or false.
 */
package com.soldanor.freefireth;

/**
 * Sent to Unity as JSON by getGoogleAdvertisingId and getAdvertisingId; Exception holds the
 * failure message.
 */
public class GetAdvertisingIdResult {
    public String AdvertisingId;
    public String ProviderPackageName;
    public boolean IsLimitAdTrackingEnabled;
    public String Exception;
}
