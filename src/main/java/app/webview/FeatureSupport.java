package app.webview;

import androidx.webkit.WebViewFeature;

public abstract class FeatureSupport {
    /**
     * Delegates straight to WebViewFeature, with no caching or extra checks here.
     */
    public static boolean isAllowed(String key) {
        return WebViewFeature.isFeatureSupported(key);
    }
}
