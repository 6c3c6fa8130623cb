/*
 * Answers whether one web view can go back. The web_view_id extra selects a view from the
 * activity's webViews map, and the boolean is returned in a CanGoBackwardResult intent.
 */
package app.webview2;

import android.content.Intent;
import android.webkit.WebView;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class CanGoBackCommand extends IntentCommand
{
    public final JsHandlerMap holder;

    public CanGoBackCommand(JsHandlerMap holder)
    {
        this.holder = holder;
    }

    @Override
    public final Intent execute(Intent intent)
    {
        UnityWebViewActivity.logIntent("execute intent",intent);

        int webViewId = intent.getIntExtra("web_view_id",-1);
        boolean canGoBackward = false;
        // A missing or negative id, an unknown view or a failing call all leave the answer false;
        // failures are also logged.
        if( webViewId>=0 )
        {
            WebView view = (WebView) holder.activity.webViews.get(webViewId);
            if(view!=null)
            {
                try
                {
                    canGoBackward = view.canGoBack();
                }
                catch (Throwable ex)
                {
                    holder.activity.logError(webViewId,"@canGoBackward()",ex);
                }
            }
        }

        // The boolean is sent as the string true or false, and the id is echoed even when it was
        // -1.
        return holder.activity.createResultIntent(webViewId,"CanGoBackwardResult",""+canGoBackward);
    }
}
