/*
 * Reads one web view's user-agent string and returns it in an OnGetUserAgentString result intent;
 * the web_view_id extra picks the view.
 */
package app.webview2;

import android.content.Intent;
import android.webkit.WebView;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class GetUserAgentCommand extends IntentCommand
{
    public final JsHandlerMap holder;

    public GetUserAgentCommand(JsHandlerMap holder)
    {
        this.holder = holder;
    }

    @Override
    public final Intent execute(Intent intent)
    {
        UnityWebViewActivity.logIntent("execute intent",intent);

        int webViewId = intent.getIntExtra("web_view_id",-1);
        String ua = "";
        // A negative id, an unknown view, null settings or a failing call all leave the reply
        // empty.
        if( webViewId>=0 )
        {
            WebView view = (WebView) holder.activity.webViews.get(webViewId);
            if(view!=null)
            {
                try
                {
                    // Settings are checked for null before the user-agent string is read; failures
                    // are logged under @getUserAgentString().
                    if(view.getSettings()!=null)
                        ua = view.getSettings().getUserAgentString();
                }
                catch (Throwable ex)
                {
                    holder.activity.logError(webViewId,"@getUserAgentString()",ex);
                }
            }
        }

        return holder.activity.createResultIntent(webViewId, "OnGetUserAgentString", ua);
    }
}
