/*
 * Adapts the generic web view client callbacks to a WebViewContainer for one web view id. Errors,
 * HTTP errors and page messages are serialized or forwarded through the container's sendMessage
 * under fixed event names. Logging calls are routed to the container's log methods, tagged with
 * this id. Navigation state lives in the container's shared states map: reads synchronize on the
 * container, and writes put directly under webViewId. JavaScript requests are handed to
 * WebViewContainer.sendJsResult.
 */
package app.webview2;

import android.app.Activity;
import android.widget.FrameLayout;

import app.webview.model.JsRequest;
import app.webview.model.NavigationState;
import app.webview.model.WebViewClientError;
import app.webview.model.WebViewClientHttpError;

// Web view client callbacks bound to one web view of the container.
public final class WebViewClientBridge extends WebViewClientBase {

    /**
     * Shared with the other per-view callback objects of the same container.
     */
    public final WebViewContainer manager;

    public WebViewClientBridge(WebViewContainer manager, int webViewId) {
        super(webViewId);
        this.manager = manager;
    }

    @Override
    public void logError(String message, Throwable ex) {
        manager.logError(webViewId, message, ex);
    }

    @Override
    public Activity getActivity() {
        return manager.activity;
    }

    @Override
    public FrameLayout getVideoContainer() {
        return manager.layout;
    }

    @Override
    public NavigationState getState() {
        final WebViewContainer manager = this.manager;
        NavigationState state;
        // The container's maps are read under its lock.
        synchronized (manager) {
            state = (NavigationState) manager.states.get(webViewId);
        }
        return state;
    }

    /**
     * Uses the webViewId parameter rather than the bound field, so the message is addressed to
     * whichever id the caller supplies.
     */
    @Override
    public void onReceivedError(int webViewId, WebViewClientError error) {
        final String json = manager.gson.toJson(error);
        manager.sendMessage(webViewId, "OnReceivedError", json);
    }

    @Override
    public void onReceivedHttpError(int webViewId, WebViewClientHttpError error) {
        final String json = manager.gson.toJson(error);
        manager.sendMessage(webViewId, "OnReceivedHttpError", json);
    }

    /**
     * Routed to the container's warning log.
     */
    @Override
    public void logErrorIfSecure(String message, Throwable ex) {
        manager.logWarning(webViewId, message, ex);
    }

    /**
     * Debug messages go to the container's info log.
     */
    @Override
    public void logDebug(String message) {
        manager.logInfo(webViewId, message);
    }

    /**
     * Stores the state under this bridge's id, replacing any previous entry, so getState then
     * returns it.
     */
    @Override
    public void updateState(NavigationState state) {
        manager.states.put(webViewId, state);
    }

    @Override
    public void handleJsRequest(JsRequest request) {
        // Only the request's code, callback and id are passed on. The container static method
        // receives the container as its first argument.
        WebViewContainer.sendJsResult(
            manager,
            webViewId,
            request.code,
            request.callback,
            request.id
        );
    }

    /**
     * Raw page messages are forwarded unchanged under the Android-specific event name.
     */
    @Override
    public void onWebViewMessage(String msg) {
        manager.sendMessage(webViewId, "OnWebViewMessage_Android", msg);
    }
}
