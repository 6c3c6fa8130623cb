/*
 * Synthesises a full back-key press on the bridge's activity, and is meant to be run on the UI
 * thread.
 */
package app.webview2;

import android.view.KeyEvent;

public final class BackKeyTask implements Runnable
{
    public final BackPressedReceiver receiver;

    public BackKeyTask(BackPressedReceiver holder)
    {
        this.receiver = holder;
    }

    @Override
    public final void run()
    {
        // The down event is sent before the up event so the activity sees one complete press.
        receiver.registry.bridge.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK));
        receiver.registry.bridge.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_BACK));
    }
}
