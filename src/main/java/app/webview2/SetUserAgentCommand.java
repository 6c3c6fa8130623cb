/*
 * Sets one web view's user-agent string from the ua extra, with the view chosen by the web_view_id
 * extra. No reply is produced, so it returns null.
 */
package app.webview2;

import android.content.Intent;
import android.webkit.WebView;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class SetUserAgentCommand extends IntentCommand
{
    public final JsHandlerMap holder;

    public SetUserAgentCommand(JsHandlerMap holder)
    {
        this.holder = holder;
    }

    @Override
    public final Intent execute(Intent intent)
    {
        UnityWebViewActivity.logIntent("execute intent",intent);

        // A missing ua extra gives null, which WebSettings treats as a request to restore the
        // default agent.
        String ua = intent.getStringExtra("ua");

        int webViewId = intent.getIntExtra("web_view_id",-1);
        // Negative ids, unknown views and null settings are skipped, and errors are logged under
        // @setUserAgentString().
        if( webViewId>=0 )
        {
            WebView view = (WebView) holder.activity.webViews.get(webViewId);
            if(view!=null)
            {
                try
                {
                    if(view.getSettings()!=null)
                        view.getSettings().setUserAgentString(ua);
                }
                catch (Throwable ex)
                {
                    holder.activity.logError(webViewId,"@setUserAgentString()",ex);
                }
            }
        }

        return null;
    }
}
