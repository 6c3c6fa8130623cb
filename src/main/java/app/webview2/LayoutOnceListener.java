/*
 * Global layout listener that fires once: on the first layout pass it unregisters itself from the
 * layout's tree observer and tells the activity the layout is ready.
 */
package app.webview2;

import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.ixtefen.unity.webview.UnityWebViewActivity;

public final class LayoutOnceListener implements ViewTreeObserver.OnGlobalLayoutListener
{
    public final UnityWebViewActivity activity;
    public final FrameLayout layout;

    public LayoutOnceListener(final UnityWebViewActivity a_activity, final FrameLayout a_layout)
    {
        this.activity = a_activity;
        this.layout = a_layout;
    }

    @Override
    public final void onGlobalLayout()
    {
        // Removing itself first keeps later layout passes from calling onLayoutReady again.
        this.layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        this.activity.onLayoutReady();
    }
}
