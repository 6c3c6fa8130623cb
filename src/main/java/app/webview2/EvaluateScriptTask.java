/*
 * Defers a script evaluation so it can be posted as a Runnable. The captured web view id, key,
 * value and detail are passed unchanged to the container's static evaluateScript.
 */
package app.webview2;

public final class EvaluateScriptTask implements Runnable
{
    public final WebViewContainer controller;
    public final String detail;
    public final int webViewId;
    public final String key;
    public final String value;

    public EvaluateScriptTask(WebViewContainer holder, int webViewId, String key, String value, String detail)
    {
        this.controller = holder;
        this.webViewId = webViewId;
        this.key = key;
        this.value = value;
        this.detail = detail;
    }

    @Override
    public final void run()
    {
        WebViewContainer.evaluateScript(controller, webViewId, key, value, detail);
    }
}
