/*
 * Maps broadcast action names to their receivers. Each receiver gets a back-reference to this
 * registry, and through it reaches the shared bridge.
 */
package app.webview2;

import java.util.HashMap;

public final class ReceiverRegistry extends HashMap
{
    public final UnityWebViewActivityProxy bridge;

    public ReceiverRegistry(UnityWebViewActivityProxy bridge)
    {
        // The bridge is assigned before any receiver is built around this registry.
        this.bridge = bridge;

        // Ten action names are registered, each keyed by the action string of the broadcast it
        // handles.
        super.put("ping_req", new PingReceiver(this));

        super.put("ready", new PidReceiver(this));

        super.put("test_result", new TestReceiver(this));

        super.put("clear_all_done", new FlagResetReceiver(this));

        super.put("on_touch", new TouchEventReceiver(this));

        super.put("on_configuration_changed", new ConfigurationReceiver(this));

        super.put("send_to_unity", new SendToUnityReceiver(this));

        super.put("update_status", new StatusUpdateReceiver(this));

        super.put("back_pressed", new BackPressedReceiver(this));

        super.put("close_all", new CloseAllReceiver(this));
    }
}
