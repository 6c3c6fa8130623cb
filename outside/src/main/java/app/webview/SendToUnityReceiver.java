/*
 * Forwards a broadcast message to Unity. It reads the view ID, method name and parameter, then
 * relays them through the proxy's messenger to the game object recorded in that view's state,
 * recording fetched URLs along the way.
 */
package app.webview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.model.WebViewState;

import com.ixtefen.unity.webview.IUnityMessenger;

public final class SendToUnityReceiver extends BroadcastReceiver {
	public final ReceiverRegistry host;

	public SendToUnityReceiver(ReceiverRegistry host) {
		this.host = host;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		WebViewActivityProxy.logIntentExtras("recv by UnityPlayerActivity", intent);
		int webViewID = intent.getIntExtra("web_view_id", -1);
		String method = intent.getStringExtra("unity_method");
		String parameter = intent.getStringExtra("unity_method_parameters");

		// An OnFetchWebViewURLResult reply also stores the URL in the view's state before
		// forwarding, so the state stays current.
		if (method.equals("OnFetchWebViewURLResult")) {
			WebViewState state = host.owner.getWebViewState(webViewID);
			if (state != null) {
				state.url = parameter;
				host.owner.webViewStates.put(webViewID, state);
			}
		}

		// Forward to the Unity game object registered for this web view
		WebViewActivityProxy owner = host.owner;
		// The state is read again so the forward sees the updated entry. Nothing is sent if the
		// state, the game object name or the messenger is missing or empty.
		WebViewState current = owner.getWebViewState(webViewID);
		if (current != null) {
			String gameObjectName = current.gameObjectName;
			if (gameObjectName != null && gameObjectName.length() > 0) {
				IUnityMessenger messenger = owner.messenger;
				if (messenger != null) {
					messenger.Send(current.gameObjectName, method, parameter);
				}
			}
		}
	}
}
