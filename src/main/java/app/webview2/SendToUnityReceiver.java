/*
 * Forwards a send_to_unity broadcast to Unity. It reads the target id, method name and parameters
 * from the extras. When the view's stored state has a non-empty url, it passes them through the
 * bridge's messenger, using that url as the destination.
 */
package app.webview2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.webview.model.NavigationState;

import com.ixtefen.unity.webview.IUnityMessenger;

public final class SendToUnityReceiver extends BroadcastReceiver
{
    public final ReceiverRegistry registry;

    public SendToUnityReceiver(ReceiverRegistry holder)
    {
        registry = holder;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        UnityWebViewActivityProxy.logIntent("recv by UnityPlayerActivity",intent);
        int webViewId = intent.getIntExtra("web_view_id",-1);
        String method = intent.getStringExtra("unity_method");
        String data = intent.getStringExtra("unity_method_parameters");

        // The unity_method extra must be present, because switching on a null String throws a
        // NullPointerException.
        switch(method)
        {
            case "OnFetchWebViewURLResult":
            {
                UnityWebViewActivityProxy bridge = registry.bridge;
                NavigationState state = bridge.getState(webViewId);
                if(state!=null)
                {
                    // For a URL-fetch result, the returned URL is recorded as the state's title
                    // before the message is forwarded.
                    state.title = data;
                    bridge.webViews.put(webViewId, state);
                }
            }
        }

        UnityWebViewActivityProxy bridge = registry.bridge;

        NavigationState state = bridge.getState(webViewId);
        if(null!=state)
        {
            // No message is sent when the view has no state, when the state's url is null or
            // empty, or when no messenger is set.
            if(null!=state.url && state.url.length()>0)
            {
                IUnityMessenger messenger = bridge.messenger;
                if(null!=messenger)
                    messenger.Send(state.url,method,data);
            }
        }
    }
}
