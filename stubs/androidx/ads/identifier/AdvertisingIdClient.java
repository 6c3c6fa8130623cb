// Stand-in for androidx.ads:ads-identifier's AdvertisingIdClient (not served on Maven Central).
// It looks for an installed Advertising ID provider as the library does and answers with what that
// provider's service holds: the id and setting a test or script gave it with setProviderAnswer
// (binding to the provider's service is not rebuilt). With no provider, or one holding no id, the
// future fails, as the library's does when no provider can answer.
package androidx.ads.identifier;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidx.concurrent.futures.ResolvableFuture;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdvertisingIdClient {
    static final String GET_AD_ID_ACTION = "androidx.ads.identifier.provider.GET_AD_ID";

    private static final Map<String, String> ids = new HashMap<>();
    private static final Map<String, Boolean> limits = new HashMap<>();

    /** For tests and scripts: what the provider app in this package answers, its id and limit-ad-tracking setting. */
    public static void setProviderAnswer(String providerPackage, String id, boolean limitAdTracking) {
        ids.put(providerPackage, id);
        limits.put(providerPackage, limitAdTracking);
    }

    public static boolean isAdvertisingIdProviderAvailable(Context context) {
        return !context.getPackageManager().queryIntentServices(new Intent(GET_AD_ID_ACTION), 0).isEmpty();
    }

    public static ListenableFuture<AdvertisingIdInfo> getAdvertisingIdInfo(Context context) {
        ResolvableFuture<AdvertisingIdInfo> future = ResolvableFuture.create();
        List<ResolveInfo> providers = context.getPackageManager().queryIntentServices(new Intent(GET_AD_ID_ACTION), 0);
        final String provider = providers.isEmpty() ? null : providers.get(0).serviceInfo.packageName;
        if (provider == null) {
            future.setException(new IllegalStateException("No compatible AndroidX Advertising ID Provider available."));
        } else if (ids.get(provider) == null) {
            future.setException(new IllegalStateException("The Advertising ID Provider " + provider + " gave no id."));
        } else {
            final String id = ids.get(provider);
            final boolean limited = limits.get(provider);
            future.set(new AdvertisingIdInfo() {
                @Override
                public String getId() {
                    return id;
                }

                @Override
                public String getProviderPackageName() {
                    return provider;
                }

                @Override
                public boolean isLimitAdTrackingEnabled() {
                    return limited;
                }
            });
        }
        return future;
    }
}
