/*
 * Records a web view's navigation state sent by broadcast. The NavigationState parcel in
 * web_view_status is stored on the bridge under the web_view_id extra.
 */
package app.webview2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.webview.model.NavigationState;

public final class StatusUpdateReceiver extends BroadcastReceiver
{
    public final ReceiverRegistry registry;

    public StatusUpdateReceiver(ReceiverRegistry holder)
    {
        registry = holder;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        // The class loader is set first so that the NavigationState parcel can be unmarshalled
        // from the extras.
        intent.setExtrasClassLoader(NavigationState.class.getClassLoader());
        UnityWebViewActivityProxy.logIntent("recv by UnityPlayerActivity",intent);
        int webViewId = intent.getIntExtra("web_view_id",-1);
        NavigationState state = intent.getParcelableExtra("web_view_status");
        // update the status
        registry.bridge.putState(webViewId,state);
    }
}
