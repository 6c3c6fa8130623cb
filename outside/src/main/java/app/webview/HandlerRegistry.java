/*
 * Maps each intent command string to the handler object that carries it out. Every handler is
 * built with this registry, which gives it access to the shared activity. The table is filled once
 * in the constructor, and looking up an unlisted command returns null from the map.
 */
package app.webview;

import com.ixtefen.unity.webview.UnityWebViewActivity;

import java.util.HashMap;

public final class HandlerRegistry extends HashMap {
  public HandlerRegistry(UnityWebViewActivity activity) {
    // The activity must be set before any handler is created, because the handler constructors
    // read registry.activity.
    this.activity = activity;
    this.put("ping_resp", new SetFlagIntentHandler(this));
    this.put("test", new CookieAccessTestHandler(this));
    this.put("clear_all", new ClearAllDataIntentHandler(this));
    this.put("close_all", new ExecuteIntentHandler(this));
    this.put("open", new OpenWebViewHandler(this));
    this.put("close", new CloseHandler(this));
    this.put("reload", new ReloadHandler(this));
    this.put("redirect_to", new RedirectHandler(this));
    this.put("show", new ShowHandler(this));
    this.put("hide", new WebViewFinishHandler(this));
    this.put("run_javascript", new JavaScriptInvokeHandler(this));
    this.put("can_go_backward", new CanGoBackHandler(this));
    this.put("can_go_forward", new CanGoForwardHandler(this));
    this.put("go_backward", new GoBackHandler(this));
    this.put("go_forward", new GoForwardHandler(this));
    this.put("capture_screenshot", new SaveScreenshotHandler(this));
    this.put("get_ua", new GetUserAgentHandler(this));
    this.put("set_ua", new SetUserAgentHandler(this));
    this.put("fetch_webview_url", new FetchUrlIntentHandler(this));
  }

  public final UnityWebViewActivity activity;
}
