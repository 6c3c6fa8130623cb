/*
 * Replays a touch event received by broadcast on the bridge's activity, rescaling it when scaling
 * is enabled. The sender's view size comes from the uwv_width and uwv_height extras. The local
 * size comes from the activity's root decor view. The ratio on each axis is handed to the bridge's
 * scaleMotionEvent. If scaling fails, the unscaled event is delivered instead; any other failure
 * is logged and the event is not delivered.
 */
package app.webview2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public final class TouchEventReceiver extends BroadcastReceiver
{
    public final ReceiverRegistry registry;

    public TouchEventReceiver(ReceiverRegistry holder)
    {
        registry = holder;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        try
        {
            // The MotionEvent class loader is set before the extras are read so that the
            // motion_event parcel can be unmarshalled.
            intent.setExtrasClassLoader(MotionEvent.class.getClassLoader());
            UnityWebViewActivityProxy.logIntent("recv by UnityPlayerActivity",intent);

            Activity activity = registry.bridge.activity;
            if(null == activity)
            {
                Log.w("UWVActivityProxy", "on_touch: UnityPlayerActivity is null");
                return;
            }

            MotionEvent event = intent.getParcelableExtra("motion_event");
            if( null == event )
            {
                Log.w("UWVActivityProxy", "on_touch: motionEvent is null");
                return;
            }

            ScalingState vars = registry.bridge.flagsHolder;
            // With no scaling state, or with scaling disabled, the event is passed on unchanged.
            if( null == vars || !vars.enabled )
            {
                activity.onTouchEvent(event);
                return;
            }

            // The root view's size stands in for the local screen size. If the window or decor
            // view is missing, both sizes stay 0 and no scaling happens.
            View view = ((activity.getWindow()!=null) && (activity.getWindow().getDecorView()!=null))
                ? activity.getWindow().getDecorView().getRootView() : null;
            int uwvWidth = intent.getIntExtra("uwv_width",0);
            int uwvHeight = intent.getIntExtra("uwv_height",0);
            int unityWidth = 0;
            if(view!=null)
            {
                unityWidth = view.getWidth();
                // Before the first layout pass the width can be 0, so the measured width is used
                // as a fallback; the height below follows the same rule.
                if(unityWidth<=0)
                    unityWidth = view.getMeasuredWidth();
            }
            int unityHeight = 0;
            if(view!=null)
            {
                unityHeight = view.getHeight();
                if(unityHeight<=0)
                    unityHeight = view.getMeasuredHeight();
            }

            if(UnityWebViewActivityProxy.debugLog)
            {
                if(view!=null)
                {
                    Log.i("UWVActivityProxy", String.format(
                        "on_touch: scaling motion event: uwv w:%d, h:%d; unity w:%d, h:%d",
                        uwvWidth,uwvHeight,unityWidth,unityHeight));
                }
                else
                    Log.w("UWVActivityProxy", "on_touch: scaling motion event but view is null!!!");
            }

            // All four sizes must be positive for scaling to happen. A missing extra defaults to 0
            // and skips scaling, which also rules out division by zero.
            if(uwvWidth>0 && uwvHeight>0 && unityWidth>0 && unityHeight>0)
            {
                // Example: a 1080x1920 local view and a 540x960 sender give scaleW = scaleH = 2.0,
                // so the event is scaled. A 1080x1920 sender gives 1.0 on both axes, within
                // 0.0001, so the event is left as is.
                float scaleW = (float) unityWidth / (float) uwvWidth;
                float scaleH = (float) unityHeight / (float) uwvHeight;
                // scale only when at least one axis differs from 1
                if( scaleW > 0 && scaleH > 0 && !(Math.abs(scaleW-1f)<0.0001f && Math.abs(scaleH-1f)<0.0001f)  )
                {
                    try
                    {
                        // If scaling throws, the original event is still delivered below.
                        event = UnityWebViewActivityProxy.scaleMotionEvent(event,scaleW,scaleH);
                    }
                    catch (Throwable ex)
                    {
                        Log.w("UWVActivityProxy","scaleMotionEvent",ex);
                    }
                }
            }

            activity.onTouchEvent(event);
        }
        catch (Throwable ignore)
        {
            Log.w("UWVActivityProxy","on_touch",ignore);
        }
    }
}
