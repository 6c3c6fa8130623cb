/*
 * Forwards every touch on the view as an on_touch intent carrying the MotionEvent. On Android 11
 * and later it first shifts the event by the left and top system bar insets unless touchConfig
 * turns that off. When touchConfig asks for scaling, it also adds the view's width and height. The
 * event's location is overwritten in place, and the listener consumes every touch.
 */
package app.webview2;

import android.content.Intent;
import android.graphics.Insets;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class TouchListener implements View.OnTouchListener
{
    public final UnityWebViewActivity activity;

    public TouchListener(final UnityWebViewActivity a_activity) {
        this.activity = a_activity;
    }

    @Override
    public final boolean onTouch(final View a_view, final MotionEvent a_event)
    {
        // The intent is created first; the extras are added below once the coordinates are
        // settled.
        final Intent intent = this.activity.createIntent("on_touch");
        if (UnityWebViewActivity.debugLog)
        {
            Log.i("UWVActivity", String.format("onTouch: event: x:% f, y: %f", a_event.getX(), a_event.getY()));
        }
        float screenX = a_event.getX();
        float screenY = a_event.getY();
        // SDK 30 is Android 11. On older versions, or when no insets are stored, the raw view
        // coordinates are sent.
        if (Build.VERSION.SDK_INT >= 30)
        {
            Insets insets = this.activity.systemBarInsets;
            if (insets != null)
            {
                if (UnityWebViewActivity.debugLog)
                {
                    Log.i("UWVActivity", String.format("onTouch: system bar window insets: <: %d, >: %d, ^: %d, _: %d", insets.left, this.activity.systemBarInsets.right, this.activity.systemBarInsets.top, this.activity.systemBarInsets.bottom));
                    if (this.activity.touchConfig != null && !this.activity.touchConfig.skipInsetBias)
                    {
                        Log.i("UWVActivity", String.format("onTouch: biasing by insets: x:%f, y: %f; bias: %d, %d", screenX, screenY, this.activity.systemBarInsets.left, this.activity.systemBarInsets.top));
                    }
                }
                // Shift the touch point by the system bar insets unless that is turned off
                if (this.activity.touchConfig != null && !this.activity.touchConfig.skipInsetBias)
                {
                    // For a touch at (100, 300) with left inset 0 and top inset 80, the event is
                    // sent as (100, 220). A null touchConfig also skips this shift.
                    screenX -= this.activity.systemBarInsets.left;
                    screenY -= this.activity.systemBarInsets.top;
                }
            }
        }
        // This block only logs, and the scaling extras below are added whether or not debugLog is
        // on.
        if (this.activity.touchConfig != null && this.activity.touchConfig.scaleCoords && UnityWebViewActivity.debugLog)
        {
            if (a_view != null)
            {
                int bw, bh;
                bw = a_view.getWidth();
                // Before the first layout getWidth can be 0, so the measured size is used as a
                // fallback.
                if (bw <= 0)
                {
                    bw = a_view.getMeasuredWidth();
                }
                bh = a_view.getHeight();
                if (bh <= 0)
                {
                    bh = a_view.getMeasuredHeight();
                }
                Log.i("UWVActivity", String.format("onTouch: prepare coords scaling: x:%f, y: %f; base: x:%d, y:%d", screenX, screenY, bw, bh));
            }
            else
            {
                Log.w("UWVActivity", "onTouch: prepare coords scaling: view is null!!!");
            }
        }
        // Pass the view size along so the receiver can scale the coordinates
        if (this.activity.touchConfig != null && this.activity.touchConfig.scaleCoords && a_view != null)
        {
            int w = a_view.getWidth();
            if (w <= 0)
            {
                w = a_view.getMeasuredWidth();
            }
            int h = a_view.getHeight();
            if (h <= 0)
            {
                h = a_view.getMeasuredHeight();
            }
            // If either size is still 0, neither uwv_width nor uwv_height is added.
            if (w > 0 && h > 0)
            {
                intent.putExtra("uwv_width", w);
                intent.putExtra("uwv_height", h);
            }
        }
        // The MotionEvent passed in is changed in place, not copied, before it is attached.
        a_event.setLocation(screenX, screenY);
        intent.putExtra("motion_event", a_event);
        this.activity.sendIntent(intent);
        // Returning true consumes the event, so the view's own touch handling never runs.
        return true;
    }
}
