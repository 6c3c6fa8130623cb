/*
 * Runs the container's static cache clear and forwards its return value to Unity as an
 * OnClearCache message.
 */
package app.webview2;

import com.ixtefen.unity.webview.WebViewManager;

public final class ClearCacheTask implements Runnable
{
    public final WebViewContainer controller;

     public ClearCacheTask(WebViewContainer holder)
     {
         this.controller = holder;
     }

     @Override
     public final void run()
     {
         WebViewManager.sendMessage("OnClearCache", WebViewContainer.clearCache(controller));
     }
}
