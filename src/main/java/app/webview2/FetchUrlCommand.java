/*
 * Answers a current-URL query for one web view and returns the URL in an OnFetchWebViewURLResult
 * intent. It also writes that URL into the view's stored navigation state.
 */
package app.webview2;

import android.content.Intent;
import android.webkit.WebView;

import app.webview.model.NavigationState;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class FetchUrlCommand extends IntentCommand
{
    public final JsHandlerMap holder;

    public FetchUrlCommand(JsHandlerMap holder)
    {
        this.holder = holder;
    }

    @Override
    public final Intent execute(Intent intent)
    {
        UnityWebViewActivity.logIntent("execute intent",intent);

        int webViewId = intent.getIntExtra("web_view_id",-1);
        String url = "";
        // A negative id or an unknown view leaves the reply as an empty string.
        if( webViewId>=0 )
        {
            WebView view = (WebView) holder.activity.webViews.get(webViewId);
            if(view!=null)
            {
                try
                {
                    url = view.getUrl();
                    NavigationState state = holder.activity.getState(webViewId);
                    if(state!=null)
                    {
                        // The URL is stored in the state's title field, and the state is put back
                        // into the states map under the same id.
                        state.title = url;
                        holder.activity.states.put(webViewId,state);
                    }
                }
                catch (Throwable ignore)
                {
                    // Errors are logged under the @fetchWebViewURL() tag, and a reply is still
                    // returned.
                    holder.activity.logError(webViewId,"@fetchWebViewURL()",ignore);
                }
            }
        }

        return holder.activity.createResultIntent(webViewId,"OnFetchWebViewURLResult",url);
    }
}
