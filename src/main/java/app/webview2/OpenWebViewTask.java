/*
 * Runnable that creates, configures and shows one WebView inside a WebViewContainer under the
 * given id. It makes sure a NavigationState exists, parses the JSON options and places the view in
 * the container's layout from fractional coordinates. It then applies cookie, zoom, media and
 * JavaScript settings, attaches the JS bridge, WebViewClientBridge and a WebViewSlot chrome
 * client, and loads the URL. CloseWebViewTask undoes this, and the pause and resume tasks act on
 * the views it registers.
 */
package app.webview2;

import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.webview.FeatureSupport;
import androidx.webkit.WebSettingsCompat;
import app.webview.model.NavigationState;

import com.ixtefen.unity.webview.WebViewManager;

public final class OpenWebViewTask implements Runnable
{
    public final WebViewContainer host;
    public final int webViewId;
    public final String optionsJson;
    public final float  leftFraction;
    public final float  bottomFraction;
    public final float  widthFraction;
    public final float  heightFraction;
    public final String url;

    public OpenWebViewTask(
        WebViewContainer newContainer,
        int newWebViewId,
        String  newOptionsJson,
        float   newLeftFraction,
        float   newBottomFraction,
        float   newWidthFraction,
        float   newHeightFraction,
        String  newUrl
    )
    {
        host           = newContainer;
        webViewId      = newWebViewId;
        optionsJson    = newOptionsJson;
        leftFraction   = newLeftFraction;
        bottomFraction = newBottomFraction;
        widthFraction  = newWidthFraction;
        heightFraction = newHeightFraction;
        url            = newUrl;
    }

    @Override
    public final void run()
    {
        NavigationState state;
        synchronized (host)
        {
            state = (NavigationState) host.states.get(webViewId);
        }
        // A missing state is created here, so every later path, including the catch, has one to
        // update.
        if (state == null)
        {
            state = new NavigationState();
            host.states.put(webViewId, state);
        }

        try
        {
            WebView.setWebContentsDebuggingEnabled(WebViewContainer.debugEnabled);

            // Focus is saved only before the first view opens; CloseWebViewTask clears it when the
            // last one closes.
            if (host.webViews.isEmpty())
            {
                // save focus
                host.focusedView = host.activity.getCurrentFocus();
            }

            WebViewOptions options;
            // Null or empty JSON falls back to default WebViewOptions. A malformed string throws
            // into the catch before any view is created.
            if (optionsJson != null && optionsJson.length() > 0)
            {
                options = host.gson.fromJson(optionsJson, WebViewOptions.class);
            }
            else
            {
                options = new WebViewOptions();
            }

            // These state flags are read elsewhere: secure switches on
            // WebViewChromeClient.logDebug, while visible and enabled gate microphone and camera
            // grants.
            state.secure  = options.ExtraLog;
            state.visible = options.AllowAudioCapture;
            state.enabled = options.AllowVideoCapture;
            state.url     = options.UnitySendMessageGameObjectName;

            final WebView newWebView = new WebView(host.activity);
            // Registered before layout and settings are applied, so the id maps to this view as
            // soon as it exists.
            host.webViews.put(webViewId, newWebView);

            if (!options.HardwareAcceleration)
            {
                newWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            FrameLayout.LayoutParams frame = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // With LEFT|BOTTOM gravity, bottomMargin is measured up from the container's bottom
            // edge.
            frame.gravity = Gravity.LEFT | Gravity.BOTTOM;

            // Container size in pixels, read now; before the layout is measured both are 0 and the
            // view gets zero size. Example: a 1080x1920 container with fractions left 0.1, bottom
            // 0.25, width 0.5, height 0.5 gives margins 108 and 480 and a 540x960 view; the casts
            // truncate.
            final float webViewWidth  = host.layout.getWidth();
            final float webViewHeight = host.layout.getHeight();

            frame.leftMargin   = (int)(leftFraction   * webViewWidth);
            frame.bottomMargin = (int)(bottomFraction * webViewHeight);
            frame.width        = (int)(widthFraction  * webViewWidth);
            frame.height       = (int)(heightFraction * webViewHeight);
            host.layout.addView(newWebView, frame);

            host.logInfo(webViewId, "@open(): DeferredDisplay: " + options.DeferredDisplay);

            // A deferred view stays GONE and unfocused with finished and failed set. Otherwise the
            // container is also made visible and the new view takes focus.
            if (options.DeferredDisplay)
            {
                state.finished = true;
                state.failed   = true;

                newWebView.setVisibility(View.GONE);
            }
            else
            {
                host.layout.setVisibility(View.VISIBLE);
                newWebView.setVisibility(View.VISIBLE);
                newWebView.requestFocus();
            }

            // setAcceptCookie is process-wide on CookieManager, so the most recently opened view's
            // UseCookie applies to all views; third-party acceptance is set per view.
            CookieManager.getInstance().setAcceptCookie(options.UseCookie);
            CookieManager.getInstance().setAcceptThirdPartyCookies(newWebView, options.UseCookie);

            newWebView.getSettings().setJavaScriptEnabled(true);
            newWebView.getSettings().setSupportZoom(options.Scaling);
            newWebView.getSettings().setBuiltInZoomControls(options.Scaling);
            // Fixed at 100 so the system font-size setting does not scale page text.
            newWebView.getSettings().setTextZoom(100);
            newWebView.getSettings().setDisplayZoomControls(false);
            newWebView.getSettings().setDomStorageEnabled(true);
            newWebView.getSettings().setMediaPlaybackRequiresUserGesture(!options.AutoPlayMedia);

            // The bridge object is exposed only under a non-empty name; WebViewChromeClient uses
            // the same name in its HTML5 video script.
            String objectName = WebViewManager.getNameInJavaScript();

            if (objectName != null && objectName.length() > 0)
            {
                newWebView.addJavascriptInterface(new NativeBridge(host, webViewId), objectName);
            }

            // Set background color of WebView to transparent
            newWebView.setBackgroundColor(0);

            newWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            // Dark forcing is switched off only where FeatureSupport allows the call.
            if (FeatureSupport.isAllowed("FORCE_DARK"))
            {
                WebSettingsCompat.setForceDark(newWebView.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
            }

            newWebView.setWebViewClient(new WebViewClientBridge(host, webViewId));

            final WebViewSlot webChromeClient = new WebViewSlot(host, webViewId);
            state.handle = webChromeClient;
            newWebView.setWebChromeClient(webChromeClient);

            newWebView.loadUrl(url);

            // resumeTimers is process-wide, so opening a view also resumes timers paused for every
            // other view.
            newWebView.onResume();
            newWebView.resumeTimers();
        }
        catch (Throwable tr)
        {
            host.logError(webViewId, "@_open()", tr);
        }

        // Cleared whether or not setup succeeded.
        state.loading = false;
    }
}
