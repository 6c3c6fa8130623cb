/*
 * Implements WebViewApi by turning each call into a PendingMessage and passing it to
 * UnityWebViewActivity through dispatchRequest. Depending on status, a request either starts the
 * activity, waits in pendingRequests, or is broadcast as an intent whose action is the request's
 * method. markReady records the activity's pid and replays the queue in order. The webViews map
 * here holds a NavigationState per id rather than views, which lets getters such as getProgress
 * answer locally. Receivers are registered by attach and unregistered by clearCache, and most
 * calls do nothing while activity is null.
 */
package app.webview2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;

import app.webview.model.JsRequest;
import app.webview.model.NavigationState;
import app.webview.model.ViewConfig;

import com.ixtefen.unity.webview.IUnityMessenger;
import com.ixtefen.unity.webview.UnityWebViewActivity;
import com.ixtefen.unity.webview.WebViewManager;
import com.google.gson.Gson;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;

public final class UnityWebViewActivityProxy implements WebViewApi {
	/**
	 * Gates every log call here and is copied into each launched or broadcast intent as
	 * "debug_log".
	 */
	public static boolean debugLog = false;
	/**
	 * Copied into each launched or broadcast intent as "content_debugging".
	 */
	public static volatile boolean contentDebugging = false;
	/**
	 * Resolved once by setStartStopMode with double-checked locking on the class, so it is
	 * volatile.
	 */
	public static volatile Method setStartStopMethod;
	public static volatile UnityWebViewActivityProxy instance;
	public static Handler mainHandler;

	/**
	 * Called once the activity has reported itself ready. The given pid is recorded only when none
	 * is known yet. Status is set to 3 and the queue is drained in FIFO order through
	 * dispatchRequest. If the activity is detached, the call returns and leaves the queue and
	 * status unchanged.
	 */
	public static void markReady(UnityWebViewActivityProxy proxy, int newPid) {
		synchronized(proxy) {
			Activity newActivity = proxy.activity;
			if(newActivity == null)
				return;
			synchronized(proxy) {
				if(proxy.activityPid == 0) {
					proxy.activityPid = newPid;
				}
				proxy.status = 3;
				if(debugLog) {
					Log.i("UWVActivityProxy", "ready setting status to " + StatusNames.label(proxy.status));
				}
				synchronized(proxy.pendingRequests) {
					// Status is checked again on every pass because a replayed request can change
					// it in dispatchRequest, for example to 4 when the process is killed, and the
					// rest then stay queued.
					while(!proxy.pendingRequests.isEmpty() && proxy.status == 3) {
						PendingMessage initialRequest = (PendingMessage)proxy.pendingRequests.pollFirst();
						logRequest("processing starting queue", initialRequest);
						proxy.dispatchRequest(initialRequest);
					}
				}

			}
		}
	}

	/**
	 * Logs the action and then every extra as key and value, one line each, and only when debugLog
	 * is set.
	 */
	public static void logIntent(String prefix, Intent intent) {
		if(debugLog) {
			Log.i("UWVActivityProxy", prefix + ": action " + intent.getAction());
			Bundle extras = intent.getExtras();
			if(extras != null) {
				for(String key : extras.keySet()) {
					Log.i("UWVActivityProxy", String.format("%s: %s %s", prefix, key, extras.get(key)));
				}
			}
		}

	}

	public static void logRequest(String prefix, PendingMessage request) {
		if(debugLog) {
			Log.i("UWVActivityProxy", prefix + ": action " + request.method + ", launch " + request.waitForResult);
			Bundle extras = request.extras;
			if(extras != null) {
				for(String key : extras.keySet()) {
					Log.i("UWVActivityProxy", String.format("%s: %s %s", prefix, key, extras.get(key)));
				}
			}
		}

	}

	/**
	 * Builds a new coordinate array with one entry per pointer. A historyPos of 0 or more reads
	 * that history sample, and a negative one reads the current sample. Position is scaled per
	 * axis and the touch and tool sizes by scaleAvg; for example scaleX 2 and scaleY 0.5 turn
	 * x=10, y=10 into 20 and 5.
	 */
	public static PointerCoords[] scalePointerCoords(MotionEvent event, int historyPos, float scaleX, float scaleY, float scaleAvg) {
		PointerCoords[] newCoords = new PointerCoords[event.getPointerCount()];
		for(int i = 0; i < newCoords.length; i++) {
			PointerCoords coords = newCoords[i] = new PointerCoords();
			if(historyPos >= 0) {
				event.getHistoricalPointerCoords(i, historyPos, coords);
			} else {
				event.getPointerCoords(i, coords);
			}
			coords = newCoords[i];
			coords.x *= scaleX;
			coords.y *= scaleY;
			coords.touchMajor *= scaleAvg;
			coords.touchMinor *= scaleAvg;
			coords.toolMajor *= scaleAvg;
			coords.toolMinor *= scaleAvg;
		}

		return newCoords;

	}
	/**
	 * Null means detached, and dispatchRequest, addWebView and resetPid then do nothing.
	 */
	public Activity activity;
	public IUnityMessenger messenger;
	/**
	 * Broadcast receivers keyed by action; attach registers each one and clearCache unregisters
	 * them.
	 */
	public final ReceiverRegistry receivers = new ReceiverRegistry(this);
	public final Gson gson = new Gson();
	/**
	 * Maps web view id to its last known NavigationState. Access is guarded by locking the map
	 * itself, usually inside this object's monitor.
	 */
	public volatile HashMap webViews = new HashMap();
	/**
	 * Drives the branch taken in dispatchRequest. It starts at 1, becomes 2 when the activity is
	 * launched, 3 in markReady and 4 after the process is killed.
	 */
	public volatile int status = 1;
	/**
	 * Zero means no activity process is known, and in that case dispatchRequest never kills
	 * anything.
	 */
	public volatile int activityPid = 0;
	/**
	 * FIFO of requests held back until markReady. It is guarded by its own lock.
	 */
	public final LinkedList pendingRequests = new LinkedList();
	/**
	 * Once set by pause, an empty webViews map no longer causes the activity process to be killed.
	 */
	public volatile boolean testMode = false;
	/**
	 * Boolean options from setOption, sent with each "open" request under "web_view_flags".
	 */
	public final Bundle flags = new Bundle();
	public ScalingState flagsHolder;
	/**
	 * Incremented under this object's lock, so ids are unique and start at 1.
	 */
	public volatile int requestCounter = 0;
	/**
	 * Set by destroy so the emptied map does not trigger the process kill while clear_all is sent.
	 */
	public boolean clearingAll = false;

	@Override public final void setMessenger(final IUnityMessenger messenger) {
		this.messenger = messenger;

	}

	@Override public final void attach(final Activity activity) {
		this.activity = activity;
		if(activity != null) {
			for(String action : (Set<String>)this.receivers.keySet()) {
				if(Build.VERSION.SDK_INT >= 26) {
					// The three-argument registerReceiver overload is used from API 26 up, and the
					// two-argument form below that.
					this.activity.registerReceiver((BroadcastReceiver)this.receivers.get(action), new IntentFilter(action), 4);
				} else {
					this.activity.registerReceiver((BroadcastReceiver)this.receivers.get(action), new IntentFilter(action));
				}
			}
		}
	}

	/**
	 * Creates the main-looper Handler on first use, with the class lock keeping it to a single
	 * instance.
	 */
	public static synchronized Handler getMainHandler() {
		if(UnityWebViewActivityProxy.mainHandler == null) {
			UnityWebViewActivityProxy.mainHandler = new Handler(Looper.getMainLooper());
		}

		return UnityWebViewActivityProxy.mainHandler;
	}

	/**
	 * clearingAll is set before dispatching so that the empty-map check in dispatchRequest does
	 * not kill the process. Because waitForResult is true, this can also launch the activity when
	 * none is running.
	 */
	@Override public final void destroy() {
		this.clearingAll = true;
		this.dispatchRequest(new PendingMessage(-1, "clear_all", null, true));

	}

	/**
	 * Unregisters every receiver and sends close_all through onStop while activity is still set,
	 * since dispatchRequest ignores requests once activity is null. Only after that are activity
	 * and messenger cleared.
	 */
	@Override public final void clearCache() {
		if(debugLog) {
			Log.i("UWVActivityProxy", "UnityPlayerActivity.onDestroy()!!!");
		}

		if(this.activity != null) {
			for(String action : (Set<String>)this.receivers.keySet()) {
				this.activity.unregisterReceiver((BroadcastReceiver)this.receivers.get(action));
			}

			this.onStop();
			this.activity = null;
			this.messenger = null;
		}

	}

	@Override public final boolean isCacheClearPending() {
		return false;
	}

	@Override public final void flush() {
	}

	@Override public final boolean isFlushPending() {
		return false;
	}

	/**
	 * True exactly in the two index values where dispatchRequest either queues a request for
	 * starting or handles it directly.
	 */
	@Override public final boolean isInitialized() {
		int currentStatus = IndexUtil.decrementNonZero(this.status);
		return currentStatus == 1 || currentStatus == 2;
	}

	@Override public final boolean setOption(String name, boolean value) {
		if(debugLog)
			Log.v("UWVActivityProxy", "setBooleanFlag: " + name + ": " + value);
		// Null or empty names are rejected without storing anything; stored flags reach the
		// activity only with the next "open".
		if(name != null && name.length() > 0) {
			flags.putBoolean(name, value);
			return true;
		}
		return false;
	}

	@Override public final void resume() {
	}

	@Override public final void onResume() {
	}

	@Override public final void onPause() {
	}

	@Override public final void pause() {
		// testMode is set before sending "test", so the broadcast path does not kill the process
		// when no web views are tracked.
		testMode = true;
		dispatchRequest(new PendingMessage(-1, "test", null, true));
	}

	/**
	 * Returns a copy of the event with positions and sizes scaled, or the original event if it has
	 * no pointers. Without history there is a single sample. With history, the new event starts
	 * from history sample 0 and its time, adds samples 1 to n-1, and ends with the current sample,
	 * so the order of samples is kept.
	 */
	public static MotionEvent scaleMotionEvent(MotionEvent event, float scaleX, float scaleY) {

		int pointerCount = event.getPointerCount();
		if(pointerCount > 0) {
			MotionEvent.PointerProperties[] pointerProperties = new MotionEvent.PointerProperties[pointerCount];

			for(int i = 0; i < pointerCount; i++) {
				event.getPointerProperties(i, pointerProperties[i] = new MotionEvent.PointerProperties());
			}

			// Touch and tool sizes use the mean of the two scales, for example (2 + 0.5) / 2 =
			// 1.25.
			float scaleToolAverage = (scaleX + scaleY) * 0.5f;
			float newOffsetX = event.getXPrecision() * scaleX;
			float newOffsetY = event.getYPrecision() * scaleY;
			int historySize = event.getHistorySize();

			if(historySize <= 0) {
				PointerCoords[] originalCoords = scalePointerCoords(event, -1, scaleX, scaleY, scaleToolAverage);
				return MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), pointerCount, pointerProperties, originalCoords, event.getMetaState(), event.getButtonState(), newOffsetX, newOffsetY, event.getDeviceId(), event.getEdgeFlags(), event.getSource(), event.getFlags());
			} else {
				PointerCoords[] coords = scalePointerCoords(event, 0, scaleX, scaleY, scaleToolAverage);
				MotionEvent newEvent = MotionEvent.obtain(event.getDownTime(), event.getHistoricalEventTime(0), event.getAction(), pointerCount, pointerProperties, coords, event.getMetaState(), event.getButtonState(), newOffsetX, newOffsetY, event.getDeviceId(), event.getEdgeFlags(), event.getSource(), event.getFlags());

				for(int i = 1; i < historySize; i++) {
					newEvent.addBatch(event.getHistoricalEventTime(i), scalePointerCoords(event, i, scaleX, scaleY, scaleToolAverage), event.getMetaState());
				}

				newEvent.addBatch(event.getEventTime(), scalePointerCoords(event, -1, scaleX, scaleY, scaleToolAverage), event.getMetaState());

				return newEvent;
			}

		}

		return event;
	}

	@Override public final void clearAll() {
		this.clearCache();

	}

	@Override public final void onStop() {
		// waitForResult is false, so when no activity has been started this request is neither
		// queued nor used to launch one.
		this.dispatchRequest(new PendingMessage(-1, "close_all", null, false));

	}

	@Override public final void onStart() {
	}

	@Override public final void onPermissionResult(int reqId, String[] permissions, int[] grantResults) {
	}

	/**
	 * Returns -1 while detached. Otherwise it allocates the next id, builds the initial
	 * NavigationState and a ViewConfig from the sizes and parsed options, and dispatches "open".
	 * The id comes back at once, before the activity has created the view.
	 */
	@Override public final int addWebView(String url, float widthPercent, float heightPercent, float xOffsetPercent, float yOffsetPercent, String optionsJson) {
		if(this.activity == null) {
			return -1;
		} else {
			final int webViewReqId;
			synchronized(this) {
				this.requestCounter += 1;
				webViewReqId = this.requestCounter;
			}

			NavigationState state = new NavigationState();
			state.title = url;
			state.loading = true;

			WebViewOptions options;

			// A null or empty options string gives a default WebViewOptions instead of a parse.
			if(optionsJson != null && optionsJson.length() > 0) {
				options = this.gson.fromJson(optionsJson, WebViewOptions.class);
			} else {
				options = new WebViewOptions();
			}

			state.secure = options.ExtraLog;
			state.url = options.UnitySendMessageGameObjectName;
			// DeferredDisplay marks the initial state as both finished and failed.
			if(options.DeferredDisplay) {
				state.finished = true;
				state.failed = true;
			}
			final ViewConfig viewConfig = new ViewConfig(webViewReqId);
			viewConfig.code = webViewReqId;
			viewConfig.label = url;
			viewConfig.left = widthPercent;
			viewConfig.top = heightPercent;
			viewConfig.right = xOffsetPercent;
			viewConfig.bottom = yOffsetPercent;
			viewConfig.extra = WebViewManager.getNameInJavaScript();
			viewConfig.pinned = options.Scaling;
			viewConfig.visible = options.UseCookie;
			viewConfig.expanded = options.DeferredDisplay;
			viewConfig.selected = options.ExtraLog;
			viewConfig.clickable = options.AutoPlayMedia;
			viewConfig.focusable = options.HardwareAcceleration;
			viewConfig.enabled = options.AllowAudioCapture;
			viewConfig.dismissable = options.AllowVideoCapture;
			viewConfig.tag = options.UnitySendMessageGameObjectName;

			// A new ScalingState wraps the current flags on every call.
			this.flagsHolder = new ScalingState(this.flags);

			Bundle extras = new Bundle();
			extras.putParcelable("web_view_parameters", viewConfig);
			extras.putBundle("web_view_flags", this.flags);

			PendingMessage request = new PendingMessage(webViewReqId, "open", extras, true);
			// The state travels with the request so dispatchRequest can record it through putState
			// when the request is handled or launched.
			request.status = state;

			this.dispatchRequest(request);
			return webViewReqId;
		}
	}

	/**
	 * The whole method holds this object's lock, so requests from different threads are handled
	 * one at a time. A null request or a detached activity is ignored.
	 */
	public final void dispatchRequest(PendingMessage request) {
		synchronized(this) {
			if(this.activity != null && request != null) {
				if(debugLog) {
					Log.i("UWVActivityProxy", "_sendIntentToWebViewActivity: status: " + StatusNames.label(this.status));
				}

				// Requests are queued while the activity is starting or finishing and broadcast once it is ready
				int index = IndexUtil.decrementNonZero(this.status);
				if(index != 0) {
					if(index != 1) {
						if(index != 2) {
							if(index == 3) {
								synchronized(this.pendingRequests) {
									logRequest("queued for finishing", request);
									this.pendingRequests.addLast(request);
								}
							}
						} else {
							// In this state the local map is updated first: close_all clears it,
							// close removes the id and open records the request's state. The
							// hashCode switch followed by equals works like a switch on the
							// string.
							byte mode = -1;
							switch(request.method.hashCode()) {
								case 3417674:
									if(request.method.equals("open")) {

										mode = 2;
									}
									break;
								case 94756344:
									if(request.method.equals("close")) {

										mode = 1;
									}
									break;
								case -482161958:
									if(request.method.equals("close_all")) {

										mode = 0;
									}
							}

							switch(mode) {
								case 0:
									this.clearWebViews();
									break;
								case 1:
									this.putState(request.webViewId, null);
									break;
								case 2:
									this.putState(request.webViewId, request.status);
							}

							// When the map is left empty, and neither testMode nor clearingAll is
							// set, the known process is killed instead of broadcasting. Status
							// then becomes 4, start/stop mode is turned off and resetPid schedules
							// a QueueDrainTask. With pid 0 in this case, the request is neither
							// broadcast nor queued.
							if(this.webViews.isEmpty() && !this.testMode && !this.clearingAll) {
								if(this.activityPid != 0) {
									if(debugLog) {
										Log.i("UWVActivityProxy", "empty killing process: " + this.activityPid);
									}

									android.os.Process.killProcess(this.activityPid);
									this.activityPid = 0;
									this.status = 4;
									this.setStartStopMode(false);
									this.resetPid();
								}
							} else {
								// This switch only decides whether logPresent runs, which it does
								// for each of the five known methods.
								switch(request.method) {
									case "clear_all":
										mode = 4;
										break;
									case "close":
										mode = 1;
										break;
									case "close_all":
										mode = 3;
										break;
									case "open":
										mode = 0;
										break;
									case "test":
										mode = 2;
										break;
									default:
										mode = -1;
								}

								switch(mode) {
									case 0:
									case 1:
									case 2:
									case 3:
									case 4:
										this.logPresent();
								}

								// The broadcast is limited to this app's package and carries the
								// debug flags, the known pid and any request extras.
								Intent intent = new Intent(request.method);
								intent.setPackage(this.activity.getApplicationContext().getPackageName());

								intent.putExtra("debug_log", debugLog);
								intent.putExtra("content_debugging", contentDebugging);
								intent.putExtra("activity_pid", this.activityPid);
								if(request.extras != null) {
									intent.putExtras(request.extras);
								}

								logIntent("broadcasting", intent);
								this.activity.sendBroadcast(intent);
							}
						}
					} else {
						synchronized(this.pendingRequests) {
							logRequest("queued for starting", request);
							this.pendingRequests.addLast(request);
						}

					}
				} else if(request.waitForResult) {
					// Here only requests with waitForResult set are handled, and others are
					// dropped. Case 0 falls through into default, so an "open" records its state
					// and then every such request launches the activity with its method as the
					// action.
					byte launchMode = -1;
					switch(request.method.hashCode()) {
						case 3417674:
							if(request.method.equals("open")) {

								launchMode = 0;
							}
					}

					switch(launchMode) {
						case 0:
							this.putState(request.webViewId, request.status);
						default:
							Intent launchIntent = new Intent(this.activity, UnityWebViewActivity.class);
							launchIntent.setPackage(this.activity.getPackageName());

							launchIntent.setAction(request.method);
							launchIntent.putExtra("debug_log", debugLog);
							launchIntent.putExtra("content_debugging", contentDebugging);
							if(request.extras != null) {
								launchIntent.putExtras(request.extras);
							}

							// Status is set to 2 before startActivity, so requests that arrive
							// afterwards are queued until markReady runs.
							this.setStartStopMode(true);
							this.status = 2;
							if(debugLog) {
								Log.i("UWVActivityProxy", "launch setting status to " + StatusNames.label(this.status));
							}

							// FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_NO_ANIMATION
							launchIntent.setFlags(67174400);
							logIntent("starting", launchIntent);
							this.activity.startActivity(launchIntent);
							// Zero resources turn off the transition animation for the launch.
							this.activity.overridePendingTransition(0, 0);
					}
				}

			}
		}
	}

	/**
	 * Dispatches "capture_screenshot" with the id and file name and returns true. A null or empty
	 * name returns false and sends nothing.
	 */
	@Override public final boolean canHandle(int webViewId, String fileName) {
		if(fileName != null && fileName.length() > 0) {
			Bundle extras = new Bundle();
			extras.putInt("web_view_id", webViewId);
			extras.putString("file_name", fileName);
			this.dispatchRequest(new PendingMessage(webViewId, "capture_screenshot", extras, false));
			return true;
		} else {
			return false;
		}
	}

	@Override public final boolean isVisible(int webViewId) {
		// This getter and the next three read only the local mirror. An unknown id gives false,
		// false, -1.0 and "" in turn, and getUrl returns the state's title field.
		NavigationState state = this.getState(webViewId);
		return state != null && state.paused;
	}
 @Override public final boolean isLoading(int webViewId) {
		NavigationState state = this.getState(webViewId);
		return state != null && !state.cancelled;
	}
 @Override public final double getProgress(int webViewId) {
		NavigationState state = this.getState(webViewId);
		return state != null ? state.progress : -1.0;
	}

	@Override public final String getUrl(int webViewId) {
		NavigationState state = this.getState(webViewId);
		return state != null ? state.title : "";
	}

	/**
	 * This method and the similar ones below forward one action string with just the "web_view_id"
	 * extra through sendAction, and the local state is left alone.
	 */
	@Override public final void reloadWebView(int webViewId) {
		this.sendAction(webViewId, "go_forward");
	}

	@Override public final void showWebView(int webViewId) {
		this.sendAction(webViewId, "reload");
	}

	@Override public final void setVisible(int webViewId) {
		this.sendAction(webViewId, "can_go_forward");
	}

	@Override public final void focusWebView(int webViewId) {
		// cancelled is cleared locally before "show" is sent, so isLoading turns true at once
		// without waiting for the activity.
		NavigationState state = this.getState(webViewId);
		if(state != null) {
			state.cancelled = false;
			this.putState(webViewId, state);
		}

		this.sendAction(webViewId, "show");
	}

	@Override public final void stopLoading(int webViewId) {
		this.sendAction(webViewId, "can_go_backward");
	}

	@Override public final void resetWebView(int webViewId) {
		this.sendAction(webViewId, "close");
	}

	@Override public final void enableWebView(int webViewId) {
		this.sendAction(webViewId, "fetch_webview_url");
	}

	@Override public final void bringToFront(int webViewId) {
		this.sendAction(webViewId, "go_backward");
	}

	@Override public final void destroyWebView(int webViewId) {
		this.sendAction(webViewId, "get_ua");
	}

	@Override public final void closeWebView(int webViewId) {
		// cancelled is set locally before "hide" is sent, so isLoading turns false at once.
		NavigationState state = this.getState(webViewId);
		if(state != null) {
			state.cancelled = true;
			this.putState(webViewId, state);
		}

		this.sendAction(webViewId, "hide");
	}

	@Override public final void setUserAgent(int webViewId, String value) {
		Bundle extras = new Bundle();
		extras.putInt("web_view_id", webViewId);
		extras.putString("ua", value);
		// No waitForResult, so this is dropped rather than used to launch the activity when none
		// is running.
		this.dispatchRequest(new PendingMessage(webViewId, "set_ua", extras, false));
	}

	/**
	 * The script, callback and id are bundled into one JsRequest parcelable under
	 * "javascript_invoke".
	 */
	@Override public final void postMessage(int webViewId, String code, String callback, String id) {
		JsRequest request = new JsRequest();
		request.webViewId = webViewId;
		request.code = code;
		request.callback = callback;
		request.id = id;
		Bundle extras = new Bundle();
		extras.putParcelable("javascript_invoke", request);
		this.dispatchRequest(new PendingMessage(webViewId, "run_javascript", extras, false));
	}

	@Override public final void evaluateJavaScript(int webViewId, String url) {
		// Uses the same "web_view_id" and "redirect_url" extras that RedirectIntentHandler reads.
		Bundle extras = new Bundle();
		extras.putInt("web_view_id", webViewId);
		extras.putString("redirect_url", url);
		this.dispatchRequest(new PendingMessage(webViewId, "redirect_to", extras, false));
	}

	public final synchronized void sendAction(int webViewId, String action) {
		Bundle extras = new Bundle();
		extras.putInt("web_view_id", webViewId);
		this.dispatchRequest(new PendingMessage(webViewId, action, extras, false));
	}

	public final void logPresent() {
		if(debugLog) {

			// Iterates under the map's lock so that a concurrent putState cannot change the key
			// set mid-loop.
			synchronized(this.webViews) {
				for(Integer webViewId : (Set<Integer>)this.webViews.keySet()) {
					String title = this.webViews.get(webViewId) != null ? ((NavigationState)this.webViews.get(webViewId)).title : "null";
					Log.i("UWVActivityProxy", "broadcasting to present: web view id " + webViewId + ", status " + title);
				}

			}
		}
	}

	/**
	 * Locks this object and then the map, the same order putState and clearWebViews use.
	 */
	public final synchronized NavigationState getState(int webViewId) {
		synchronized(this.webViews) {
			return (NavigationState)this.webViews.get(webViewId);
		}
	}

	/**
	 * Calls setUseStartStopInsteadOfPauseResume on the attached activity through reflection. The
	 * lookup is cached in a static field after the first success, and any exception, including a
	 * missing method, is swallowed and logged only when debugLog is set.
	 */
	public final void setStartStopMode(boolean mode) {
		if(this.activity != null) {
			try {
				if(UnityWebViewActivityProxy.setStartStopMethod == null) {
					synchronized(UnityWebViewActivityProxy.class) {
						if(UnityWebViewActivityProxy.setStartStopMethod == null) {
							UnityWebViewActivityProxy.setStartStopMethod = this.activity.getClass().getMethod("setUseStartStopInsteadOfPauseResume", new Class[]{Boolean.TYPE});
						}

					}
				}

				if(UnityWebViewActivityProxy.setStartStopMethod != null) {
					UnityWebViewActivityProxy.setStartStopMethod.invoke(this.activity, new Object[]{mode});
				} else if(UnityWebViewActivityProxy.debugLog) {
					Log.w("UWVActivityProxy", "setUseStartStopInsteadOfPauseResume method not found");
				}
			} catch(Exception e) {
				if(UnityWebViewActivityProxy.debugLog) {
					Log.w("UWVActivityProxy", "Failed to call setUseStartStopInsteadOfPauseResume via reflection: " + e.getMessage());
				}
			}

		}
	}

	/**
	 * Clears the known pid and, 200 ms later on the main thread, runs a QueueDrainTask for this
	 * proxy. It does nothing while detached.
	 */
	public final void resetPid() {
		synchronized(this) {
			if(this.activity != null) {
				this.activityPid = 0;
				getMainHandler().postDelayed(new QueueDrainTask(this), 200L);
			}

		}

	}

	public final synchronized void clearWebViews() {
		synchronized(this.webViews) {
			this.webViews.clear();
		}
	}

	/**
	 * A null state removes the id if present, and any other value adds or replaces the entry.
	 */
	public final synchronized void putState(int webViewId, NavigationState state) {
		synchronized(this.webViews) {
			if(state == null) {
				if(this.webViews.containsKey(webViewId)) {
					this.webViews.remove(webViewId);
				}
			} else {
				this.webViews.put(webViewId, state);
			}

		}
	}
}
