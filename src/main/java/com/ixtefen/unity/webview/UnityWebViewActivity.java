/*
 * Hosts the game's web views and exchanges every command and result with the game as broadcasts
 * limited to the app's package. onCreate builds a FrameLayout and registers IntentReceiver once
 * for each action key in JsHandlerMap. Each incoming command is looked up by handleIntent and run
 * as an IntentCommand, and the intent it returns, if any, is broadcast back. A view and its
 * NavigationState share one integer id across webViews, states and every outgoing intent, and each
 * state change is broadcast as update_status. Commands that place views need the layout's size, so
 * the launch intent waits until ready is set.
 */
package com.ixtefen.unity.webview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import app.webview.model.JsRequest;
import app.webview.model.NavigationState;
import app.webview.model.ViewConfig;
import app.webview2.ChromeClient;
import app.webview2.IntentCommand;
import app.webview2.IntentReceiver;
import app.webview2.JavascriptResultCallback;
import app.webview2.JsBridge;
import app.webview2.JsHandlerMap;
import app.webview2.LayoutOnceListener;
import app.webview2.ScalingState;
import app.webview2.ShutdownTask;
import app.webview2.SystemUiListener;
import app.webview2.TouchListener;
import app.webview2.ViewClient;
import app.webview2.WebViewChromeClient;
import app.webview2.WindowInsetsListener;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows the web views over the game in its own activity. UnityWebViewActivityProxy starts it with
 * "open", "test" or "clear_all" and then broadcasts the other commands; results and page events go
 * back as broadcasts. It says "ready" once its layout is done, then runs the intent it was started
 * with.
 */
public class UnityWebViewActivity extends Activity {
	/**
	 * Set from the launch intent's debug_log extra in onCreate. When true, logIntent dumps the
	 * action and extras of every sent intent, and logDebug logs for all views.
	 */
	public static boolean debugLog = false;
	// Full screen: hide navigation and status bars, immersive sticky, layout behind them.
	public static int systemUiFlags = 5894;

	/**
	 * Logs nothing unless debugLog is on; each extra is printed through its toString, one line per
	 * key.
	 */
	public static void logIntent(String prefix, Intent intent) {
		if(debugLog) {
			Log.i("UWVActivity", prefix + ": action " + intent.getAction());
			Bundle extras = intent.getExtras();
			if(extras != null) {
				for(String key : extras.keySet()) {
					Log.i("UWVActivity", String.format("%s: %s %s", prefix, key, extras.get(key)));
				}
			}
		}
	}

	/**
	 * Both maps are keyed by the view id taken from ViewConfig.code. webViews holds the live
	 * WebView, and states holds the NavigationState mirrored to the proxy.
	 */
	public final Map<Integer, WebView> webViews = new HashMap<>();
	public final Map<Integer, NavigationState> states = new HashMap<>();
	public final Gson gson = new Gson();
	/**
	 * Both flags are volatile, so a write is seen by other threads that read them. ready gates
	 * onNewIntent, and stopped is set by closeActivity and shutdown before finish.
	 */
	public volatile boolean ready = false;
	public volatile boolean stopped = false;
	public Insets systemBarInsets;
	/**
	 * Replaced on every openWebView with that call's flags, so all views share the most recent
	 * one.
	 */
	public ScalingState touchConfig;
	public FrameLayout layout;
	public JsHandlerMap handlers;
	public IntentReceiver receiver;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before anything else runs, so the flag applies from the first intent on.
		debugLog = getIntent().getBooleanExtra("debug_log", false);
		layout = new FrameLayout(this);
		setContentView(layout);
		layout.setOnApplyWindowInsetsListener(new WindowInsetsListener(this));
		layout.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutOnceListener(this, layout));
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new SystemUiListener(this));
		getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
		// The handler map must exist before the loop below, which registers the receiver once per
		// action key it holds; an action without a key is never received.
		handlers = new JsHandlerMap(this);
		receiver = new IntentReceiver(this);
		for(Object action : handlers.keySet()) {
			// The registerReceiver overload that takes receiver flags exists only from API 26;
			// older devices use the plain two-argument form.
			if(Build.VERSION.SDK_INT >= 26) {
				registerReceiver(receiver, new IntentFilter((String)action), 4);
			} else {
				registerReceiver(receiver, new IntentFilter((String)action));
			}
		}
	}

	@Override protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent replaces the stored intent, so handleLaunchIntent(null) sees the newest one.
		// Before ready is set, nothing runs and only the last intent to arrive is kept.
		setIntent(intent);
		if(ready) {
			handleIntent(intent);
		}
	}

	/**
	 * Keeps the views clear of the system bars: the insets WindowInsetsListener holds pad the layout.
	 */
	public void applyInsets() {
		// Does nothing until WindowInsetsListener has stored insets.
		if(systemBarInsets != null) {
			layout.setPadding(systemBarInsets.left, systemBarInsets.top, systemBarInsets.right, systemBarInsets.bottom);
		}
	}

	/**
	 * Runs once the layout has its size, so new views can be placed in it.
	 */
	public void onLayoutReady() {
		// Posting runs ReadyRunnable after the current layout pass instead of inside the global
		// layout callback.
		layout.post(new app.webview2.ReadyRunnable(this));
	}

	/**
	 * Runs the intent the activity was started with; null means getIntent().
	 */
	public void handleLaunchIntent(Intent intent) {
		handleIntent(intent != null ? intent : getIntent());
	}

	/**
	 * Actions without an IntentCommand are ignored. A command that returns null, as
	 * invokeJavascript does, sends nothing back.
	 */
	public void handleIntent(Intent intent) {
		IntentCommand command = (IntentCommand)handlers.get(intent.getAction());
		if(command != null) {
			Intent result = command.execute(intent);
			if(result != null) {
				sendIntent(result);
			}
		}
	}

	@Override protected void onStop() {
		super.onStop();
		// Posted rather than run inline, so the task runs after onStop returns, from the layout's
		// message queue.
		layout.post(new ShutdownTask(this));
	}

	@Override protected void onDestroy() {
		// Unregistering first means no broadcast command can reach a view while the views are
		// being destroyed. The map is then cleared so it holds no destroyed WebView.
		unregisterReceiver(receiver);
		for(WebView webView : webViews.values()) {
			webView.destroy();
		}
		webViews.clear();
		super.onDestroy();
	}

	/**
	 * The game asked to close every view ("close_all").
	 */
	public void closeActivity() {
		stopped = true;
		finish();
		// overridePendingTransition(0, 0) closes the activity without a transition animation.
		overridePendingTransition(0, 0);
	}

	/**
	 * The activity went away on its own: the game hears ForceCloseAll and forgets this process.
	 */
	public void shutdown() {
		stopped = true;
		// The force extra marks this close_all as not requested by the game.
		sendIntent(createIntent("close_all").putExtra("force", true));
		finish();
		overridePendingTransition(0, 0);
	}

	@Override public void onBackPressed() {
		// super is not called, so Back never finishes the activity by itself; the game decides
		// through the back_pressed broadcast.
		sendIntent(createIntent("back_pressed"));
	}

	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		sendIntent(createIntent("on_configuration_changed").putExtra("configuration", newConfig));
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results for request code 8226 are passed on; all others are dropped.
		if(requestCode == 8226) {
			WebViewChromeClient.handleFileChooserResult(resultCode, data);
		}
	}

	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(requestCode == 8227) {
			// Every view that has a chrome client receives the result, since the request code
			// alone does not say which view asked.
			for(NavigationState state : states.values()) {
				if(state.handle != null) {
					state.handle.handlePermissionResults(permissions, grantResults);
				}
			}
		}
	}

	public NavigationState getState(int webViewId) {
		return states.get(webViewId);
	}

	/**
	 * Keeps the state (null removes it) and sends it to the proxy, which mirrors it.
	 */
	public void updateWebViewState(int webViewId, NavigationState state) {
		// The broadcast is sent even when the state is null, carrying a null web_view_status.
		if(state == null) {
			states.remove(webViewId);
		} else {
			states.put(webViewId, state);
		}
		sendIntent(createIntent("update_status").putExtra("web_view_id", webViewId).putExtra("web_view_status", state));
	}

	public void logError(int webViewId, String message, Throwable e) {
		Log.e("UWVActivity", "[" + webViewId + "] " + message, e);
	}

	public void reportError(int webViewId, String message, Throwable e) {
		logError(webViewId, message, e);
	}

	public void logDebug(int webViewId, String message) {
		NavigationState state = getState(webViewId);
		// Besides debugLog, a view whose state has secure set also logs its own messages.
		if(debugLog || state != null && state.secure) {
			Log.i("UWVActivity", "[" + webViewId + "] " + message);
		}
	}

	/**
	 * An intent for the proxy's receivers, carrying this process's pid.
	 */
	public Intent createIntent(String action) {
		// setPackage limits delivery to receivers in this app's own package.
		return new Intent(action).setPackage(getPackageName()).putExtra("activity_pid", Process.myPid());
	}

	public Intent createResultIntent(String action) {
		return createIntent(action);
	}

	public Intent createResultIntent(int webViewId, String method, String parameters) {
		return createMessageIntent(webViewId, method, parameters);
	}

	/**
	 * A message for Unity, sent to the GameObject named by the view's state.
	 */
	public Intent createMessageIntent(int webViewId, String method, String parameters) {
		return createIntent("send_to_unity").putExtra("web_view_id", webViewId).putExtra("unity_method", method).putExtra("unity_method_parameters", parameters);
	}

	public void sendIntent(Intent intent) {
		logIntent("sending", intent);
		sendBroadcast(intent);
	}

	/**
	 * Adds a view for the parameters: x and y are the fractions of the layout's width and height from
	 * its left and bottom edges, the size is in fractions too. The page loads at once.
	 */
	public static void openWebView(UnityWebViewActivity activity, ViewConfig config, Bundle flags) {
		int webViewId = config.code;
		activity.touchConfig = new ScalingState(flags);
		NavigationState state = new NavigationState();
		state.url = config.tag;
		state.title = config.label;
		state.secure = config.selected;
		state.visible = config.enabled;
		state.enabled = config.dismissable;
		try {
			// Content debugging is a process-wide WebView switch, so the setting in the intent
			// current at the last open applies to every view.
			WebView.setWebContentsDebuggingEnabled(activity.getIntent().getBooleanExtra("content_debugging", false));
			WebView webView = new WebView(activity);
			// Stored under its id before it is configured, so later commands can find it by id.
			activity.webViews.put(webViewId, webView);
			if(!config.focusable) {
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			FrameLayout.LayoutParams frame = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			// LEFT|BOTTOM gravity makes bottomMargin count up from the layout's bottom edge. With
			// a layout of 1000 by 1600, config left 0.1, top 0.25, right 0.5 and bottom 0.5 give
			// leftMargin 100, bottomMargin 400, width 500 and height 800. If the layout has no
			// size yet, every one of these values is 0.
			frame.gravity = Gravity.LEFT | Gravity.BOTTOM;
			frame.leftMargin = (int)(config.left * activity.layout.getWidth());
			frame.bottomMargin = (int)(config.top * activity.layout.getHeight());
			frame.width = (int)(config.right * activity.layout.getWidth());
			frame.height = (int)(config.bottom * activity.layout.getHeight());
			activity.layout.addView(webView, frame);
			// An expanded config creates the view hidden with finished and failed set; showWebView
			// and closeWebView then leave its visibility alone.
			if(config.expanded) {
				state.finished = true;
				state.failed = true;
				webView.setVisibility(View.GONE);
			} else {
				webView.setVisibility(View.VISIBLE);
				webView.requestFocus();
			}
			// CookieManager is one instance for the whole process, so the last opened view decides
			// whether any view accepts cookies, while third-party cookies are set per view.
			CookieManager.getInstance().setAcceptCookie(config.visible);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, config.visible);
			WebSettings settings = webView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setSupportZoom(config.pinned);
			settings.setBuiltInZoomControls(config.pinned);
			settings.setTextZoom(100);
			settings.setDisplayZoomControls(false);
			settings.setDomStorageEnabled(true);
			// Media may play without a user gesture only when clickable is set.
			settings.setMediaPlaybackRequiresUserGesture(!config.clickable);
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			if(config.extra != null && config.extra.length() > 0) {
				// The bridge is exposed to the page under the name in config.extra, and only when
				// that name is non-empty.
				webView.addJavascriptInterface(new JsBridge(activity, webViewId), config.extra);
			}
			// Colour 0 is fully transparent, so the game shows through wherever the page draws
			// nothing.
			webView.setBackgroundColor(0);
			webView.setWebViewClient(new ViewClient(activity, webViewId));
			ChromeClient chromeClient = new ChromeClient(activity, webViewId);
			// The chrome client is kept in the state so that onRequestPermissionsResult can reach
			// it.
			state.handle = chromeClient;
			webView.setWebChromeClient(chromeClient);
			webView.setOnTouchListener(new TouchListener(activity));
			// The state is broadcast before loadUrl, so the proxy knows about the view before its
			// page starts loading.
			activity.updateWebViewState(webViewId, state);
			webView.loadUrl(config.label);
		} catch(Throwable e) {
			// Any failure, including creating the WebView, is logged with the view id and the
			// method tag; nothing is sent back here.
			activity.reportError(webViewId, "@_open()", e);
		}
	}

	/**
	 * Hides the view ("hide"); a view still waiting for its deferred display stays as it is.
	 */
	public static void closeWebView(UnityWebViewActivity activity, int webViewId) {
		NavigationState state = activity.getState(webViewId);
		WebView webView = activity.webViews.get(webViewId);
		if(state == null || webView == null) return;
		// cancelled is set and broadcast before the failed check, so the proxy learns of the hide
		// even for a deferred view whose visibility stays untouched.
		state.cancelled = true;
		activity.updateWebViewState(webViewId, state);
		if(state.failed) return;
		try {
			// If onPause throws, the error is reported and the view is still hidden.
			webView.onPause();
		} catch(Throwable e) {
			activity.reportError(webViewId, "@hide()", e);
		}
		webView.setVisibility(View.GONE);
	}

	/**
	 * Shows the view again ("show").
	 */
	public static void showWebView(UnityWebViewActivity activity, int webViewId) {
		NavigationState state = activity.getState(webViewId);
		WebView webView = activity.webViews.get(webViewId);
		if(state == null || webView == null) return;
		// Mirrors closeWebView: the state change is broadcast first, and a deferred view stays as
		// it is.
		state.cancelled = false;
		activity.updateWebViewState(webViewId, state);
		if(state.failed) return;
		try {
			webView.onResume();
		} catch(Throwable e) {
			activity.reportError(webViewId, "@show()", e);
		}
		webView.setVisibility(View.VISIBLE);
		webView.requestFocus();
	}

	/**
	 * Runs the request's script; the result goes to Unity from JavascriptResultCallback.
	 */
	public static Intent invokeJavascript(UnityWebViewActivity activity, JsRequest request) {
		// A missing view does nothing. null is returned in every case, because the script's result
		// reaches Unity later through the callback rather than as this command's reply.
		WebView webView = activity.webViews.get(request.webViewId);
		if(webView != null) {
			try {
				webView.evaluateJavascript(request.code, new JavascriptResultCallback(activity, request));
			} catch(Throwable e) {
				activity.reportError(request.webViewId, "@runJavaScript()", e);
			}
		}
		return null;
	}

	/**
	 * Saves the view as "<fileName>.jpg" in the external files directory ("capture_screenshot"). A
	 * name that leads out of that directory fails.
	 */
	public static Intent loadFile(UnityWebViewActivity activity, int webViewId, String fileName) {
		WebView webView = activity.webViews.get(webViewId);
		try {
			File dir = activity.getExternalFilesDir(null);
			File file = new File(dir, fileName + ".jpg");
			// Both paths are made canonical and the directory gets a trailing separator, so a
			// sibling such as files2 cannot pass as a prefix. A fileName of ../shot resolves
			// outside the directory and leads to the failure intent.
			if(webView != null && file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
				// The whole layout is drawn, then cropped to the view; its bottom margin counts from the bottom edge.
				Bitmap bitmap = Bitmap.createBitmap(activity.layout.getWidth(), activity.layout.getHeight(), Bitmap.Config.ARGB_8888);
				activity.layout.draw(new Canvas(bitmap));
				FrameLayout.LayoutParams frame = (FrameLayout.LayoutParams)webView.getLayoutParams();
				// With a layout height of 1600, a view height of 800 and a bottomMargin of 400,
				// the crop starts at y = 1600 - 800 - 400 = 400.
				bitmap = Bitmap.createBitmap(bitmap, frame.leftMargin, activity.layout.getHeight() - frame.height - frame.bottomMargin, frame.width, frame.height);
				try(FileOutputStream out = new FileOutputStream(file)) {
					// Quality 100 is JPEG's highest, and try-with-resources closes the stream even
					// if compress throws.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				}
				return activity.createResultIntent(webViewId, "OnCaptureScreenshotSuccess", file.getAbsolutePath());
			}
		} catch(Throwable e) {
			activity.logError(webViewId, "@captureScreenshot()", e);
		}
		// A missing view, a rejected name or any exception all end here, with an empty parameter.
		return activity.createResultIntent(webViewId, "OnCaptureScreenshotFailure", "");
	}
}
