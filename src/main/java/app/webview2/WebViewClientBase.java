/*
 * Turns one WebView's client events into calls to abstract hooks that a subclass supplies, keyed
 * by the webViewId fixed at construction. Page start and page finish fetch the NavigationState
 * with getState, rewrite it and hand it back through updateState, so the subclass decides where
 * that state lives. Resource and HTTP errors are wrapped in model objects carrying the id, the URL
 * and the main-frame flag, then passed to the two-argument error hooks.
 */
package app.webview2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import app.webview.model.JsRequest;
import app.webview.model.NavigationState;
import app.webview.model.WebViewClientError;
import app.webview.model.WebViewClientHttpError;

/**
 * Web view client of one view: keeps its NavigationState through page loads, shows a deferred view
 * once loaded, reports load errors and passes links outside http and https to Unity as page
 * messages.
 */
public abstract class WebViewClientBase extends WebViewClient
{
    /**
     * Copied into every error model so the receiver can tell which view failed.
     */
    public final int webViewId;

    public WebViewClientBase(int webViewId)
    {
        this.webViewId = webViewId;
    }

    public abstract NavigationState getState();

    public abstract void updateState(NavigationState state);

    public abstract void handleJsRequest(JsRequest request);

    public abstract void logError(String message, Throwable e);

    public abstract void logErrorIfSecure(String message, Throwable e);

    public abstract void logDebug(String message);

    public abstract void onReceivedError(int webViewId, WebViewClientError error);

    public abstract void onReceivedHttpError(int webViewId, WebViewClientHttpError error);

    public abstract void onWebViewMessage(String message);

    public abstract Activity getActivity();

    public abstract FrameLayout getVideoContainer();

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        logDebug("@onPageStarted(): " + url);
        NavigationState state = getState();
        // When there is no state, the start is only logged and nothing is updated.
        if (state != null)
        {
            state.title = url;
            // Progress restarts at 0.0 so that a reader sees a new load begin.
            state.progress = 0.0;
            updateState(state);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        logDebug("@onPageFinished(): " + url);
        NavigationState state = getState();
        if (state != null)
        {
            state.title = url;
            state.progress = 1.0;
            // A view opened with DeferredDisplay is shown once its page has loaded, unless hidden.
            if (state.failed)
            {
                // Clearing the flag first means only the first finished load after it was set can
                // change visibility; later loads leave visibility alone.
                state.failed = false;
                // If the view is cancelled it stays hidden, even though the flag is consumed.
                if (!state.cancelled)
                {
                    view.setVisibility(View.VISIBLE);
                }
            }
            updateState(state);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
    {
        // String.valueOf turns a null description into the text "null" instead of failing.
        onReceivedError(webViewId, new WebViewClientError(webViewId, error.getErrorCode(), String.valueOf(error.getDescription()), request.getUrl().toString(), request.isForMainFrame()));
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response)
    {
        // Errors for subresources arrive here too, and isForMainFrame lets the handler tell them
        // apart from errors of the page itself.
        onReceivedHttpError(webViewId, new WebViewClientHttpError(webViewId, response.getStatusCode(), response.getReasonPhrase(), request.getUrl().toString(), request.isForMainFrame()));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
        Uri url = request.getUrl();
        if ("http".equals(url.getScheme()) || "https".equals(url.getScheme()))
        {
            return false;
        }
        onWebViewMessage(url.toString());
        return true;
    }
}
