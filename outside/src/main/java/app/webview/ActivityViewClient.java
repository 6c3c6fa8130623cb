/*
 * Adapts the shared view-client base to one web view of the activity, picked by viewId. Logging,
 * state updates and the file chooser are delegated to the activity. Load errors, HTTP errors and
 * page messages become named events, with error objects serialized to JSON by the activity's Gson,
 * and are dispatched through the activity.
 */
package app.webview;

import android.app.Activity;
import android.content.Intent;
import android.widget.FrameLayout;

import com.ixtefen.unity.webview.UnityWebViewActivity;
import model.ErrorInfo;
import model.FileChooserRequest;
import model.HttpError;
import model.WebViewState;

public final class ActivityViewClient extends BaseViewClient {
  public final UnityWebViewActivity activity;

  public ActivityViewClient(UnityWebViewActivity activity, int viewId) {
    super(viewId);
    this.activity = activity;
  }

  @Override
  public WebViewState getState() {
    return activity.getState(viewId);
  }

  @Override
  public void logErrorIfActive(String tag, Throwable e) {
    WebViewState state = activity.getState(viewId);
    if (state != null && state.active) {
      activity.logError(viewId, tag, e);
    }
  }

  @Override
  public void logError(String tag, Throwable e) {
    activity.logError(viewId, tag, e);
  }

  @Override
  public void logInfo(String msg) {
    activity.sendEvent(viewId, msg);
  }

  @Override
  public Activity getActivity() {
    return activity;
  }

  @Override
  public FrameLayout getRootLayout() {
    return (FrameLayout) activity.getWindow().getDecorView().getRootView();
  }

  @Override
  public void onShowFileChooser(FileChooserRequest req) {
    UnityWebViewActivity.handleFileChooser(activity, req);
  }

  @Override
  public void onReceivedError(int vid, ErrorInfo err) {
    String json = activity.gson.toJson(err);
    Intent ev = activity.buildEventIntent(vid, "OnReceivedError", json);
    activity.dispatch(ev);
  }

  @Override
  public void onReceivedHttpError(int vid, HttpError err) {
    String json = activity.gson.toJson(err);
    Intent ev = activity.buildEventIntent(vid, "OnReceivedHttpError", json);
    activity.dispatch(ev);
  }

  @Override
  public void onStateChanged(WebViewState state) {
    activity.putState(viewId, state);
  }

  @Override
  public void onMessage(String msg) {
    Intent ev = activity.buildEventIntent(viewId, "OnWebViewMessage_Android", msg);
    activity.dispatch(ev);
  }
}
