/*
 * Ties the generic web view client to one web view of the Unity activity. State updates,
 * JavaScript requests and error reports go to the activity. Page messages and load errors are sent
 * out as message intents, with error objects turned into JSON by the activity's Gson. logError
 * always reports to the activity, while logErrorIfSecure reports only when the current navigation
 * state is marked secure.
 */
package app.webview2;

import android.app.Activity;
import android.view.Window;
import android.widget.FrameLayout;

import app.webview.model.JsRequest;
import app.webview.model.NavigationState;
import app.webview.model.WebViewClientError;
import app.webview.model.WebViewClientHttpError;
import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class ViewClient extends WebViewClientBase {
    public final UnityWebViewActivity activity;

    public ViewClient(final UnityWebViewActivity a_activity, final int a_id) {
        super(a_id);
        this.activity = a_activity;
    }

    @Override
    public final void updateState(final NavigationState a_state) {
        this.activity.updateWebViewState(this.webViewId, a_state);
    }

    @Override
    public final void handleJsRequest(final JsRequest a_request) {
        // The reply intent returned by invokeJavascript is dropped here.
        UnityWebViewActivity.invokeJavascript(this.activity, a_request);
    }

    @Override
    public final void logError(final String a_message, final Throwable a_e) {
        this.activity.reportError(this.webViewId, a_message, a_e);
    }

    @Override
    public final void onReceivedError(final int a_id, final WebViewClientError a_error) {
        // The message uses the id passed in by the caller, not this client's own webViewId.
        final String json = this.activity.gson.toJson(a_error);
        this.activity.sendIntent(this.activity.createMessageIntent(a_id, "OnReceivedError", json));
    }

    @Override
    public final NavigationState getState() {
        return this.activity.getState(this.webViewId);
    }

    @Override
    public final void logErrorIfSecure(final String a_message, final Throwable a_e) {
        final NavigationState state = this.activity.getState(this.webViewId);
        // A missing state counts as not secure, so nothing is reported.
        if (state != null && state.secure) {
            this.activity.reportError(this.webViewId, a_message, a_e);
        }
    }

    @Override
    public final void onWebViewMessage(final String a_data) {
        // Unlike errors, page messages are always tagged with this client's own webViewId.
        this.activity.sendIntent(this.activity.createMessageIntent(this.webViewId, "OnWebViewMessage_Android", a_data));
    }

    @Override
    public final void logDebug(final String a_data) {
        this.activity.logDebug(this.webViewId, a_data);
    }

    @Override
    public final Activity getActivity() {
        return this.activity;
    }

    @Override
    public final FrameLayout getVideoContainer() {
        // The window root must be a FrameLayout or the cast throws ClassCastException.
        Window window = this.activity.getWindow();
        return (FrameLayout)window.getDecorView().getRootView();
    }

    @Override
    public final void onReceivedHttpError(final int a_id, final WebViewClientHttpError a_error) {
        // As with load errors, the id comes from the caller and the error travels as JSON.
        final String json = this.activity.gson.toJson(a_error);
        this.activity.sendIntent(this.activity.createMessageIntent(a_id, "OnReceivedHttpError", json));
    }
}
