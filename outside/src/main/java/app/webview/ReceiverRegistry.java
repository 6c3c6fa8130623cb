/*
 * Maps each broadcast action name to the receiver that handles it. Every receiver gets this
 * registry as host so it can reach the owning WebViewActivityProxy.
 */
package app.webview;

import android.content.BroadcastReceiver;

import java.util.HashMap;

public final class ReceiverRegistry extends HashMap<String, BroadcastReceiver> {
	public final WebViewActivityProxy owner;

	public ReceiverRegistry(WebViewActivityProxy owner) {
		this.owner = owner;
		// The names are lookup keys, and a repeated put would replace the earlier receiver, so
		// each name appears once.
		put("ping_req", new PingReceiver(this));
		put("ready", new ReadyReceiver(this));
		put("test_result", new TestResultReceiver(this));
		put("clear_all_done", new ClearAllDoneReceiver(this));
		put("on_touch", new TouchEventReceiver(this));
		put("on_configuration_changed", new ConfigurationReceiver(this));
		put("send_to_unity", new SendToUnityReceiver(this));
		put("update_status", new UpdateStatusReceiver(this));
		put("back_pressed", new BackPressedReceiver(this));
		put("close_all", new ProcessKillReceiver(this));
	}
}
