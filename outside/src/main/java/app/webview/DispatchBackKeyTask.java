/*
 * Simulates a full back key press on the Unity activity by dispatching a down event and then an up
 * event. BackPressedReceiver posts it to the UI thread.
 */
package app.webview;

import android.view.KeyEvent;

public final class DispatchBackKeyTask implements Runnable {
	public final BackPressedReceiver owner;


	public DispatchBackKeyTask(BackPressedReceiver owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.host.owner.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_BACK));
		owner.host.owner.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,
				KeyEvent.KEYCODE_BACK));
	}
}
