/*
 * Navigates one web view back in its history, with the view chosen by the web_view_id extra.
 * Unlike the query commands, it returns null, so no result intent is produced.
 */
package app.webview2;

import android.content.Intent;
import android.webkit.WebView;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class GoBackCommand extends IntentCommand
{
    public final JsHandlerMap holder;

    public GoBackCommand(JsHandlerMap holder)
    {
        this.holder = holder;
    }

    @Override
    public final Intent execute(Intent intent)
    {
        UnityWebViewActivity.logIntent("execute intent",intent);

        int webViewId = intent.getIntExtra("web_view_id",-1);
        // Negative ids and unknown views are ignored, and errors are logged under @goBackward().
        if( webViewId>=0 )
        {
            WebView view = (WebView) holder.activity.webViews.get(webViewId);
            if(view!=null)
            {
                try
                {
                    view.goBack();
                }
                catch (Throwable ex)
                {
                    holder.activity.logError(webViewId,"@goBackward()",ex);
                }
            }
        }

        return null;
    }
}
