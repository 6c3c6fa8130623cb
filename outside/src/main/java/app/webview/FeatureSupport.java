package app.webview;

import app.webkit.FeatureChecker;

public abstract class FeatureSupport {
    /**
     * Delegates straight to FeatureChecker, with no caching or extra checks here.
     */
    public static boolean isAllowed(String key) {
        return FeatureChecker.isAllowed(key);
    }
}
