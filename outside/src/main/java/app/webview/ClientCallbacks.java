/*
 * Adapts the base view client to the shared container for one web view id. State reads and writes
 * go to the container's state map. Errors, page messages and named events are forwarded to the
 * container tagged with an id. Load and HTTP errors are serialized to JSON with the container's
 * Gson before they are sent. A request carrying code, a callback and an id becomes a JavaScript
 * evaluation on this view through the container's static evaluateJavascript.
 */
package app.webview;

import android.app.Activity;
import android.widget.FrameLayout;

import model.ErrorInfo;
import model.FileChooserRequest;
import model.HttpError;
import model.WebViewState;

public final class ClientCallbacks extends BaseViewClient {
  public final WebViewContainer manager;

  public ClientCallbacks(WebViewContainer manager, int webViewId) {
    super(webViewId);
    this.manager = manager;
  }

  @Override
  public final WebViewState getState() {
    WebViewContainer manager = this.manager;
    int webViewId = this.webViewId;
    synchronized(manager) {
      return ((WebViewState)manager.states.get(webViewId));
    }
  }

  @Override
  public final void onReceivedError(int webViewId, ErrorInfo error) {
    // Both error callbacks tag the event with the webViewId argument passed in, not with this
    // client's own id.
    String json = manager.gson.toJson(error);
    manager.sendEvent(webViewId, "OnReceivedError", json);
  }

  @Override
  public final void onReceivedHttpError(int webViewId, HttpError error) {
    String json = manager.gson.toJson(error);
    manager.sendEvent(webViewId, "OnReceivedHttpError", json);
  }

  @Override
  public final void putState(WebViewState state) {
    WebViewContainer manager = this.manager;
    int webViewId = this.webViewId;
    // store the updated state
    manager.states.put(webViewId, state);
  }

  @Override
  public final void handleJsRequest(FileChooserRequest message) {
    // Only code, callback and id are read from the request, and they are passed unchanged together
    // with this client's id.
    FileChooserRequest request = message;
    WebViewContainer manager = this.manager;
    int webViewId = this.webViewId;
    String code = request.code;
    String callback = request.callback;
    String id = request.id;
    WebViewContainer.evaluateJavascript(
      manager,
      webViewId,
      code,
      callback,
      id
    );
  }

  @Override
  public final void onWebViewMessage(String message) {
    // Page messages are forwarded as raw strings without any conversion.
    this.manager.sendEvent(this.webViewId, "OnWebViewMessage_Android", message);
  }

  @Override
  public final void logError(String message, Throwable error) {
    this.manager.logError(this.webViewId, message, error);
  }

  @Override
  public final Activity getActivity() {
    return this.manager.activity;
  }

  @Override
  public final void dispatchEvent(String eventName) {
    this.manager.dispatchEvent(this.webViewId, eventName);
  }

  @Override
  public final void reportError(String location, Throwable error) {
    // reportError and logError both route to the container with this id; they differ only in which
    // container method receives the error.
    this.manager.reportError(
      this.webViewId,
      location,
      error
    );
  }

  @Override
  public final FrameLayout getContainer() {
    return this.manager.rootLayout;
  }
}
