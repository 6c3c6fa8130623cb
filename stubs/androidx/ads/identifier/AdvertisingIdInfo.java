// Stand-in for androidx.ads:ads-identifier's AdvertisingIdInfo (not served on Maven Central).
package androidx.ads.identifier;

public abstract class AdvertisingIdInfo {
    public abstract String getId();

    public abstract String getProviderPackageName();

    public abstract boolean isLimitAdTrackingEnabled();
}
