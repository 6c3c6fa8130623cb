/*
 * Replays a touch from a broadcast on the Unity activity. It unparcels the motion_event extra and
 * passes it to onTouchEvent when an activity is attached.
 */
package app.webview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;

public final class TouchEventReceiver extends BroadcastReceiver {
	public final ReceiverRegistry host;

	public TouchEventReceiver(ReceiverRegistry host) {
		this.host = host;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Set before the logging call reads the extras, so the MotionEvent parcel can be unpacked.
		intent.setExtrasClassLoader(MotionEvent.class.getClassLoader());
		WebViewActivityProxy.logIntentExtras("recv by UnityPlayerActivity", intent);

		MotionEvent motionEvent = intent.getParcelableExtra("motion_event");
		Activity activity = host.owner.activity;
		if (activity != null) {
			activity.onTouchEvent(motionEvent);
		}
	}
}
