/*
 * Declares the operations a web view backend exposes to its host. These cover lifecycle hooks and
 * attaching to an activity, and creating, showing, focusing and tearing down numbered web views.
 * They also cover navigation and loading state, script evaluation and messaging, user agent and
 * options, and cache and flush control.
 */
package app.webview2;

import android.app.Activity;

import com.ixtefen.unity.webview.IUnityMessenger;

public interface WebViewApi
{
    void onPermissionResult(int requestCode, String[] permissions, int[] grantResults);

    boolean canHandle(int webViewId, String url);

    boolean isInitialized();

    boolean isFlushPending();

    void attach(Activity act);

    void setMessenger(IUnityMessenger msg);

    void onStart();

    void onStop();

    void setUserAgent(int webViewId, String value);

    void pause();

    boolean isCacheClearPending();

    void resume();

    void clearCache();

    void onPause();

    void destroy();

    void resetWebView(int webViewId);

    void destroyWebView(int webViewId);

    /**
     * Returns an int id, which is the kind of value the per-view methods take as webViewId.
     */
    int addWebView(String name, float x, float y, float width, float height, String data);

    void showWebView(int webViewId);

    void flush();

    void focusWebView(int webViewId);

    void stopLoading(int webViewId);

    void reloadWebView(int webViewId);

    void onResume();

    void clearAll();

    String getUrl(int webViewId);

    boolean isLoading(int webViewId);

    double getProgress(int webViewId);

    boolean isVisible(int webViewId);

    void setVisible(int webViewId);

    void bringToFront(int webViewId);

    void enableWebView(int webViewId);

    void closeWebView(int webViewId);

    boolean setOption(String __k, boolean __v);

    void evaluateJavaScript(int webViewId, String url);

    void postMessage(int webViewId, String code, String callback, String id);
}
