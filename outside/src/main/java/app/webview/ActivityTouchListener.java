/*
 * Forwards every touch on the attached view to the activity as an on_touch intent carrying the
 * MotionEvent, and always consumes the event.
 */
package app.webview;

import android.content.Intent;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class ActivityTouchListener implements View.OnTouchListener {
  public final UnityWebViewActivity activity;

  public ActivityTouchListener(UnityWebViewActivity activity) {
    this.activity = activity;
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    Intent i = activity.createIntent("on_touch");
    // On API 30 and above the event itself is shifted by the stored left and top insets, e.g. x
    // 150 with a left inset of 40 is sent as 110.
    if (Build.VERSION.SDK_INT >= 30 && activity.insets != null) {
      event.setLocation(
          event.getX() - activity.insets.left, event.getY() - activity.insets.top);
    }
    i.putExtra("motion_event", event);
    activity.dispatch(i);
    return true;
  }
}
