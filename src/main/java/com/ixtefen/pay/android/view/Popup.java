/*
 * Wraps a PopupWindow sized to its content and shown centred over a parent view.
 */
package com.ixtefen.pay.android.view;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/** A view shown over the screen, centred; dismissing it, with or without its animation, tells the listener. */
public class Popup {
    private final PopupWindow window;

    public Popup(View content, boolean focusable, boolean outsideTouchable) {
        window = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, focusable);
        window.setOutsideTouchable(outsideTouchable);
    }

    public void setDismissListener(DismissListener listener) {
        // The listener runs on every dismiss of the window, whichever method caused it.
        window.setOnDismissListener(listener::onDismiss);
    }

    public void showAt(View parent) {
        window.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    public void dismiss() {
        window.dismiss();
    }

    public void dismissWithoutAnimation() {
        // Animation style 0 clears the exit animation before dismiss, so the window disappears at
        // once.
        window.setAnimationStyle(0);
        window.dismiss();
    }

    public interface DismissListener {
        void onDismiss();
    }
}
