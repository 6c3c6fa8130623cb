// Stand-in for androidx.ads:ads-identifier's AdvertisingIdClient (not served on Maven Central).
// It looks for an installed Advertising ID provider as the library does; binding to one is not
// rebuilt, so the future fails, as the library's does when no provider is installed.
package androidx.ads.identifier;

import android.content.Context;
import android.content.Intent;

import androidx.concurrent.futures.ResolvableFuture;

import com.google.common.util.concurrent.ListenableFuture;

public class AdvertisingIdClient {
    static final String GET_AD_ID_ACTION = "androidx.ads.identifier.provider.GET_AD_ID";

    public static boolean isAdvertisingIdProviderAvailable(Context context) {
        return !context.getPackageManager().queryIntentServices(new Intent(GET_AD_ID_ACTION), 0).isEmpty();
    }

    public static ListenableFuture<AdvertisingIdInfo> getAdvertisingIdInfo(Context context) {
        ResolvableFuture<AdvertisingIdInfo> future = ResolvableFuture.create();
        future.setException(new IllegalStateException(isAdvertisingIdProviderAvailable(context)
                ? "Binding to the Advertising ID Provider is not available here."
                : "No compatible AndroidX Advertising ID Provider available."));
        return future;
    }
}
