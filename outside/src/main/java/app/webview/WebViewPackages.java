/*
 * Finds out which WebView package is loaded and whether WebView multi-process mode is on.
 */
package app.webview;

import app.webkit.FeatureChecker;
import app.webkit.PackageInfoLoader;
import app.webkit.ProviderApi;
import app.webkit.ProviderFactory;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

public abstract class WebViewPackages {
    private static final Uri wildcardUri = Uri.parse("*");
    private static final Uri emptyUri = Uri.parse("");

    private static boolean enabled = true;

    private static final WeakHashMap cache = new WeakHashMap();

    /**
     * From API 26 the package info comes from PackageInfoLoader. Earlier releases call the static
     * getLoadedPackageInfo on android.webkit.WebViewFactory by reflection, and any reflection
     * failure returns null.
     */
    public static PackageInfo getPackageInfo() {
        if (Build.VERSION.SDK_INT >= 26) {
            return PackageInfoLoader.getPackageInfo();
        }

        try {
            return loadPackageInfoReflectively();
        } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException ignored) {
            return null;
        }
    }

    private static ProviderApi getProvider() {
        return ProviderFactory.getProvider();
    }

    private static PackageInfo loadPackageInfoReflectively() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?> webViewFactory = Class.forName("android.webkit.WebViewFactory");
        Method getLoadedPackageInfo = webViewFactory.getMethod("getLoadedPackageInfo");
        return (PackageInfo) getLoadedPackageInfo.invoke((Object) null);
    }

    /**
     * Throws the exception built by FeatureChecker when MULTI_PROCESS is not enabled, so callers
     * must check support first. Otherwise the answer comes from the provider's statics.
     */
    public static boolean isMultiProcessEnabled2() {
        if (!FeatureChecker.MULTI_PROCESS.isEnabled()) {
            throw FeatureChecker.createException();
        }

        return getProvider().getStatics().isMultiProcessEnabled();
    }
}
