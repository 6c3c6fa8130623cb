/*
 * Runnable that opens the web view for one ID. It makes sure a state entry exists and parses the
 * options JSON into settings. It then creates the view, places and sizes it in the shared
 * container from four ratios, and applies visibility, cookie, zoom, media and JavaScript settings.
 * Last, it attaches the bridge and client callbacks and loads the URL. Any Throwable during setup
 * is reported under "@_open()" instead of being thrown, and the state's loading flag is cleared
 * either way.
 */
package app.webview;

import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ixtefen.unity.webview.WebViewManager;

import model.WebViewState;

public final class OpenWebViewTask implements Runnable {

    public final WebViewContainer manager;
    public final int webViewId;
    public final String optionsJson;
    /**
     * Left, bottom, width and height are fractions of the container's current size, turned into
     * pixels in run().
     */
    public final float leftRatio;
    public final float bottomRatio;
    public final float widthRatio;
    public final float heightRatio;
    public final String url;

    public OpenWebViewTask(WebViewContainer manager, int webViewId, String optionsJson, float leftRatio, float bottomRatio, float widthRatio, float heightRatio, String url) {
        this.manager = manager;
        this.webViewId = webViewId;
        this.optionsJson = optionsJson;
        this.leftRatio = leftRatio;
        this.bottomRatio = bottomRatio;
        this.widthRatio = widthRatio;
        this.heightRatio = heightRatio;
        this.url = url;
    }

    @Override
    public final void run() {
        WebViewState state;
        synchronized (manager) {
            // The lookup runs under the manager's lock; a missing entry gets a new state so the
            // later steps always have one to fill in.
            state = manager.states.get(webViewId);
        }
        if (state == null) {
            state = new WebViewState();
            manager.states.put(webViewId, state);
        }
        try {
            WebView.setWebContentsDebuggingEnabled(WebViewContainer.debugEnabled);
            // Focus is saved only when no web view is open yet, so it stays the view that had
            // focus before any web view.
            if (manager.webViews.isEmpty()) {
                manager.focusedView = manager.activity.getCurrentFocus();
            }
            WebViewSettings settings;
            // Null or empty options fall back to default settings.
            if (optionsJson != null && optionsJson.length() > 0) {
                settings = manager.gson.fromJson(optionsJson, WebViewSettings.class);
            } else {
                settings = new WebViewSettings();
            }
            state.extraLog = settings.ExtraLog;
            state.gameObjectName = settings.UnitySendMessageGameObjectName;
            WebView webView = new WebView(manager.activity);
            // The view is registered before setup, so it stays in the map even if a later step
            // throws.
            manager.webViews.put(webViewId, webView);
            if (!settings.HardwareAcceleration) {
                // software layer
                webView.setLayerType(1, null);
            }
            // -2 is wrap-content, but both width and height are replaced below.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-2, -2);
            // bottom | left
            layoutParams.gravity = 83;
            float containerWidth = manager.container.getWidth();
            float containerHeight = manager.container.getHeight();
            // The int cast truncates each product toward zero: leftRatio 0.25 of a 1080-pixel
            // container gives a 270-pixel margin, and heightRatio 0.5 of 1920 gives 960. A
            // container that still reports zero size gives zero margins and size.
            layoutParams.leftMargin = (int) (leftRatio * containerWidth);
            layoutParams.bottomMargin = (int) (bottomRatio * containerHeight);
            layoutParams.width = (int) (widthRatio * containerWidth);
            layoutParams.height = (int) (heightRatio * containerHeight);
            manager.container.addView(webView, layoutParams);
            manager.logMessage(webViewId, "@open(): DeferredDisplay: " + settings.DeferredDisplay);
            // Deferred display marks the state deferred and hidden and hides the view (8 is GONE);
            // otherwise the container and the view become visible (0) and the view takes focus.
            if (settings.DeferredDisplay) {
                state.deferred = true;
                state.hidden = true;
                webView.setVisibility(8);
            } else {
                manager.container.setVisibility(0);
                webView.setVisibility(0);
                webView.requestFocus();
            }
            // UseCookie sets both global cookie acceptance and third-party cookies for this view.
            CookieManager.getInstance().setAcceptCookie(settings.UseCookie);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, settings.UseCookie);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setSupportZoom(settings.Scaling);
            webView.getSettings().setBuiltInZoomControls(settings.Scaling);
            webView.getSettings().setTextZoom(100);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setDomStorageEnabled(true);
            // Media may play without a user gesture only when AutoPlayMedia is set.
            webView.getSettings().setMediaPlaybackRequiresUserGesture(!settings.AutoPlayMedia);
            String nameInJavaScript = WebViewManager.getNameInJavaScript();
            // The JavaScript bridge is added only when a non-empty interface name is configured.
            if (nameInJavaScript != null && nameInJavaScript.length() > 0) {
                webView.addJavascriptInterface(new JavaScriptBridge(manager, webViewId), nameInJavaScript);
            }
            // Color 0 gives a fully transparent background; mixed content mode 0 lets HTTPS pages
            // load HTTP resources.
            webView.setBackgroundColor(0);
            webView.getSettings().setMixedContentMode(0);
            if (D0.c_2.a("FORCE_DARK")) {
                D0.a_2.b(webView.getSettings(), 0);
            }
            webView.setWebViewClient(new ClientCallbacks(manager, webViewId));
            // The chrome client is also stored in the state.
            webView.setWebChromeClient(state.chromeClient = new ChromeClientCallbacks(manager, webViewId));
            webView.loadUrl(url);
            // Resuming after the load starts the view and the process-wide web view timers, even
            // if an earlier pause stopped them.
            webView.onResume();
            webView.resumeTimers();
        } catch (Throwable e) {
            manager.reportWebViewError(webViewId, "@_open()", e);
        }
        // This runs whether setup succeeded or failed, so the state never stays marked as loading
        // after this task.
        state.loading = false;
    }
}
