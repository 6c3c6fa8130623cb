/*
 * Tracks system bar insets for the activity. Each time insets are applied while the on-screen
 * keyboard is hidden, it stores the system bars' insets on the activity. If the window has focus,
 * it then asks the activity to apply them. Insets that arrive while the keyboard is visible are
 * ignored, so the stored value keeps the last reading taken without the keyboard.
 */
package app.webview2;

import android.util.Log;
import android.view.View;
import android.view.WindowInsets;

import com.ixtefen.unity.webview.UnityWebViewActivity;

// window insets listener
public final class WindowInsetsListener implements View.OnApplyWindowInsetsListener {
  public final UnityWebViewActivity activity;

  public WindowInsetsListener(UnityWebViewActivity activity) {
    this.activity = activity;
  }

  @Override
  public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
    boolean isVisible = insets.isVisible(WindowInsets.Type.ime());
    if (UnityWebViewActivity.debugLog) {
      Log.i("UWVActivity", "onApplyWindowInsets: insets.isVisible(ime): " + isVisible);
    }
    if (!isVisible) {
      // get system bars insets
      activity.systemBarInsets = insets.getInsets(WindowInsets.Type.systemBars());
      if (UnityWebViewActivity.debugLog) {
        Log.i("UWVActivity", "onApplyWindowInsets: _SystemBarsWindowInsets: " + activity.systemBarInsets.toString());
      }
      // Without window focus the insets are stored but not applied here.
      if (activity.hasWindowFocus()) {
        activity.applyInsets();
      }
    }
    // Returning CONSUMED stops the insets from being dispatched further to child views.
    return (WindowInsets.CONSUMED);
  }
}
