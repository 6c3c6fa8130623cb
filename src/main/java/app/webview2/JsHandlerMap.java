/*
 * Builds the lookup table that dispatches incoming command names to handler objects. The
 * constructor registers a fixed set of entries. Each handler is given the map itself, so it can
 * reach the shared activity through the public activity field.
 */
package app.webview2;

import com.ixtefen.unity.webview.UnityWebViewActivity;

import java.util.HashMap;

// Maps each command name to its handler.
public final class JsHandlerMap extends HashMap {

    public final UnityWebViewActivity activity;

    /**
     * The activity is assigned before any handler is built, so handlers constructed below can
     * already read it through this map.
     */
    public JsHandlerMap(UnityWebViewActivity activity) {
        super();
        this.activity = activity;

        // Keys are the exact command strings. A repeated put with the same key would replace the
        // earlier handler.
        put("ping_resp", new MarkReadyCommand(this));
        put("test", new ClearCookiesCommand(this));
        put("clear_all", new ClearAllDataCommand(this));
        put("close_all", new FinishActivityCommand(this));
        put("open", new OpenParamsCommand(this));
        put("close", new CloseIntentHandler(this));
        put("reload", new ReloadIntentHandler(this));
        put("redirect_to", new RedirectIntentHandler(this));
        put("show", new ClearIntentHandler(this));
        put("hide", new CloseWebViewHandler(this));
        put("run_javascript", new JavascriptInvokeHandler(this));
        put("can_go_backward", new CanGoBackCommand(this));
        put("can_go_forward", new CanGoForwardCommand(this));
        put("go_backward", new GoBackCommand(this));
        put("go_forward", new GoForwardCommand(this));
        put("capture_screenshot", new LoadFileCommand(this));
        put("get_ua", new GetUserAgentCommand(this));
        put("set_ua", new SetUserAgentCommand(this));
        put("fetch_webview_url", new FetchUrlCommand(this));
    }
}
