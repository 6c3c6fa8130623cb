/*
 * Interface for controlling Unity-hosted web views by integer ID. It covers adding, laying out,
 * showing and hiding views, loading URLs, running scripts and navigating, plus operations on the
 * whole set such as stopAll and pause.
 */
package app.webview;

import android.app.Activity;

import com.ixtefen.unity.webview.IUnityMessenger;

public interface WebViewController {

	void init();

	void clear();

	void flush();

	void setMessenger(IUnityMessenger messenger);

	void attach(Activity unityActivity);

	boolean isAttached(int id);

	/**
	 * Position and size arrive as strings here, unlike the float edges that addWebView takes.
	 */
	void setLayout(int id, String left, String top, String size);

	boolean isReady();

	/**
	 * Takes the four edges of the view's rectangle and a user agent string.
	 */
	int addWebView(String name, float left, float top, float right, float bottom,
						 String userAgent);

	void removeWebView(int id);

	void setTitle(int id, String sb);

	double getProgress(int id);

	void setVisible(int id);

	void hide(int id);

	void focus(int id);

	void show(int id);

	void reset();

	void destroyWebView(int id);

	void close(int id);

	boolean loadUrl(final int id, final String url);

	void evaluateScript(final int id, final String script);

	String getUrl(final int id);

	void reload(int id);

	void stop(int id);

	/**
	 * canGoBack and isLoading take no ID, unlike the per-view queries.
	 */
	boolean canGoBack();

	boolean isLoading();

	boolean isVisible(int id);

	void stopAll();

	void hideAll();

	void showAll();

	void pause();

	void resume();

	void release();

	void scrollToTop(final int id);
}
