/*
 * Hosts the Unity player and links it to Android. Each lifecycle callback is passed on to the
 * web-view manager, FFAPI and an AndroidX LifecycleRegistry, and the Unity player is reached
 * through the UnityPlayerActivity base class. Battery and Wi-Fi receivers are registered in
 * onCreate and dropped in onDestroy. A screenshot observer lives from onStart to onStop. Launch
 * intents, configuration changes, permission results and screenshots are turned into strings or
 * Gson JSON and sent to Unity through FFSendToUnity, which stops sending once the static
 * destroying flag is set. Public methods let the game query and set display refresh rates, pointer
 * capture and mouse listeners.
 */
package com.soldanor.freefireth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.window.SplashScreen;
import android.window.SplashScreenView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.soldanor.freefireth.network.FFNetworkAPI;
import com.ixtefen.pay.android.PaymentResultHandler;
import com.ixtefen.sdkunity.SdkUnity;
import com.ixtefen.unity.webview.WebViewManager;
import com.google.firebase.messaging.MessageForwardingService;
import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import com.zalsabex.sdk.helper.AccountUtils;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.LinkedHashSet;

public class FFMainActivity
extends UnityPlayerActivity
implements LifecycleOwner
{
  private static final String LOG_TAG = "FFMainActivity";
  /**
   * Holds the legacy flag set used below API 30. It is static so the visibility-change listener
   * re-applies the same value that setSystemUiVisibility stored.
   */
  private static int SYSTEM_UI_VISIBILITY = 0;
  /**
   * Set true at the start of onDestroy. While true, FFSendToUnity drops every message. It is
   * static so it can be read without an activity instance.
   */
  private static boolean _FFDestroying = false;
  /**
   * Non-null exactly while the observer is registered. watchScreenshot and unwatchScreenshot use
   * null as the "not registered" marker, so repeated onStart calls do not register twice.
   */
  private ContentObserver _ScreenshotContentObserver;
  /**
   * Typed as Object and cast to UnityPlayer.IGenericMotionEventListener when handed to the player.
   * It is built once on first registration and reused afterwards.
   */
  private Object _GenericMotionEventListener = null;
  /**
   * Driven by hand from onCreate, onStart, onResume, onPause, onStop and onDestroy. Observers
   * attached through getLifecycle see those events in that order.
   */
  private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
  /**
   * Non-null means the battery receiver was created and registration was attempted. onDestroy
   * unregisters it and clears the field only when unregistering succeeds.
   */
  private BroadcastReceiver watcherOfBattery;
  /**
   * Same rule as the battery receiver. Creation happens once in watchWifi, and the field is
   * cleared in onDestroy after a successful unregister.
   */
  private BroadcastReceiver watcherOfWifi;
  /**
   * Created lazily on the first registerCapturedPointerListener call on API 26+, then reused for
   * every later registration.
   */
  private CapturedPointerListener _CapturedPointerListener = null;
  /**
   * Holds the API 34 screen-capture callback while it is registered and null otherwise. The null
   * check stops a second registration.
   */
  private Object _ScreenCaptureCallback = null;

  public FFMainActivity()
  {
  }

  /**
   * Lets static callers such as FFSendToUnity check whether the activity is tearing down.
   */
  public static boolean FFDestroying() {
    return _FFDestroying;
  }

  /**
   * Checks run in order: no current Unity activity, activity being destroyed, then empty object or
   * method name. The first failing check logs a warning and returns. Only if all pass is the
   * message delivered. A null message is not checked here and is passed straight to
   * UnitySendMessage.
   */
  public static void FFSendToUnity(String gameObjectName, String methodName, String message) {
    if (UnityPlayer.currentActivity == null) {
      Log.w("FreeFire", methodName + ": UnityPlayer.currentActivity == null!");
      return;
    }
    if (FFMainActivity.FFDestroying()) {
      Log.w("FreeFire", methodName + ": FFMainActivity.FFDestroying()!");
      return;
    }
    if (gameObjectName == null || 0 >= gameObjectName.length()) {
      Log.w("FreeFire", "invalid gameObjectName!");
      return;
    }
    if (methodName == null || 0 >= methodName.length()) {
      Log.w("FreeFire", "invalid method!");
      return;
    }
    UnityPlayer.UnitySendMessage(gameObjectName, methodName, message);
  }

  /**
   * Removes the API 31+ splash exit listener so it is not called after finish or on resume. Any
   * failure, including a null splash screen object, is ignored.
   */
  private void _ClearSplashScreenListener() {
    if (Build.VERSION.SDK_INT >= 31) {
      try {
        SplashScreen splashScreen = this.getSplashScreen();
        if (splashScreen == null) return;
        splashScreen.clearOnExitAnimationListener();
        return;
      }
      catch (Throwable throwable) {
        // empty catch block
      }
    }
  }

  /**
   * The pre-draw listener removes itself on the first pre-draw and returns true, so that frame
   * still draws. The exit listener removes the splash view at once rather than animating it. A
   * failure inside remove is swallowed.
   */
  private void _SplashScreen_31() {
    View view = this.getWindow().getDecorView();
    view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
    {

      @Override
      public boolean onPreDraw() {
        view.getViewTreeObserver().removeOnPreDrawListener(this);
        return true;
      }
    });
    this.getSplashScreen().setOnExitAnimationListener(new SplashScreen.OnExitAnimationListener()
    {

      @Override
      public void onSplashScreenExit(@NonNull SplashScreenView splashScreenView) {
        try {
          splashScreenView.remove();
          return;
        }
        catch (Throwable throwable) {
          return;
        }
      }
    });
  }

  /**
   * Intentionally empty. Below API 31 onCreate calls this instead of the API 31 splash handling.
   */
  private void _SplashScreen_Legacy() {
  }

  /**
   * Uses Activity.getDisplay from API 30 and falls back to the window manager's default display on
   * older releases.
   */
  private Display getActivityDisplay() {
    if (Build.VERSION.SDK_INT >= 30) {
      return this.getDisplay();
    }
    return this.getWindowManager().getDefaultDisplay();
  }

  /**
   * Reads a string from the application's manifest meta-data. It returns an empty string when the
   * package lookup fails or no meta-data bundle exists. A missing key inside an existing bundle
   * yields null, which is why onCreate checks for null as well.
   */
  private String getMetaDataString(String key) {
    try {
      return getPackageManager().getApplicationInfo(getPackageName(),
        PackageManager.GET_META_DATA).metaData.getString(key);
    } catch (PackageManager.NameNotFoundException | NullPointerException e) {
      return "";
    }
  }

  /**
   * Records how the activity was opened into FFAPI statics, for both the launch intent (onCreate)
   * and later intents (onNewIntent). OpenedByUrl is only overwritten when the intent has data, so
   * an earlier URL stays in place. OpenedByNotifyType becomes -1 when the extra is absent.
   * OpenedWithParams is cleared on every call.
   */
  private void handleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    if (intent.hasExtra("google.message_id")) {
      String messageId = intent.getStringExtra("google.message_id");
      if (messageId != null) {
          messageId.length();
      }
    }
    if (intent.getData() != null) {
      FFAPI.OpenedByUrl = intent.getData().toString();
    }
    FFAPI.OpenedByNotifyType = intent.getIntExtra("FreeFireNotifyType", -1);
    FFAPI.OpenedWithParams.clear();
    BaseBundle extras = intent.getExtras();
    if (extras == null || extras.keySet() == null) return;
    // Each extra becomes one string entry. Strings are stored as they are, and other values are
    // serialized with Gson. For example, an int array extra {1, 2} is stored as "[1,2]". A value
    // Gson cannot serialize is skipped without affecting the remaining keys.
    Gson gson = new Gson();

    for(String key : extras.keySet()) {
      if (key == null) {
        continue;
      }
      Object value = extras.get(key);
      if (value == null) {
        continue;
      }
      if (value instanceof String) {
        String stringValue = (String)value;
        FFAPI.OpenedWithParams.put(key, stringValue);
        continue;
      }
      if (value.getClass().isPrimitive()) {
        FFAPI.OpenedWithParams.put(key, value.toString());
        continue;
      }
      try {
        String json = gson.toJson(value);
        FFAPI.OpenedWithParams.put(key, json);
      }
      catch (Throwable ignore) {
      }
    }
  }

  /**
   * Installs the AndroidX splash screen. onCreate calls this before super.onCreate, the point the
   * AndroidX library requires. A failure is logged and startup continues without it.
   */
  private void handleSplashScreen() {
    try {
      androidx.core.splashscreen.SplashScreen.installSplashScreen(this);
    }
    catch (Throwable throwable) {
      Log.w("FFMainActivity", "handleSplashScreen", throwable);
    }
  }

  /**
   * A null URI, as sent by the API 34 capture callback, reaches Unity as an empty string rather
   * than null.
   */
  private void onTakenScreenshot(Uri uri) {
    String uriString = "";
    if (uri != null) {
      uriString = uri.toString();
    }
    FFMainActivity.FFSendToUnity(FFAPI.UnitySendMessageGameObjectName, "onTakenScreenshot", uriString);
  }

  /**
   * Intentionally empty. It is called from onCreate, onNewIntent, onResume, onStart and
   * onAttachedToWindow.
   */
  private void overrideAnimationsAndTransitions() {
  }

  /**
   * Called from onAttachedToWindow, once the decor view exists. Below API 30 it stores the legacy
   * flags and installs a listener that puts them back. From API 30 it lets content draw under the
   * system bars, hides them, and lets a swipe show them briefly. Any exception leaves the window
   * as it was.
   */
  private void setSystemUiVisibility() {
    try {
      if (Build.VERSION.SDK_INT < 30) {
        FFMainActivity.SYSTEM_UI_VISIBILITY = 0x1706; // 0x706 | 0x1000 [IMMERSIVE_STICKY]

        View decorView = this.getWindow().getDecorView();
        this.getWindow().getDecorView().setSystemUiVisibility(FFMainActivity.SYSTEM_UI_VISIBILITY);
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
        {

          @Override
          public void onSystemUiVisibilityChange(int visibility) {
            // re-apply when the fullscreen flag was cleared
            if ((visibility & 4) == 0) {
              FFMainActivity.this.getWindow().getDecorView().setSystemUiVisibility(FFMainActivity.SYSTEM_UI_VISIBILITY);
            }
          }
        });

      } else if (Build.VERSION.SDK_INT >= 30) {
        this.getWindow().setDecorFitsSystemWindows(false);
        this.getWindow().getInsetsController().hide(WindowInsets.Type.systemBars());
        this.getWindow().getInsetsController().setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      }
      return;
    }
    catch (Throwable throwable) {
      return;
    }
  }

  /**
   * Called from onStop. It clears the field after unregistering, so a later onStart can register a
   * fresh observer. If unregistering throws, the field keeps its observer and the error is only
   * logged.
   */
  private void unwatchScreenshot() {
    try {
      if (this._ScreenshotContentObserver != null) {
        this.getContentResolver().unregisterContentObserver(this._ScreenshotContentObserver);
        this._ScreenshotContentObserver = null;
      }
      return;
    }
    catch (Throwable throwable) {
      Log.w("FreeFire", "unwatchScreenshot", throwable);
      return;
    }
  }

  /**
   * Always true. onCreate and onNewIntent use it to choose the Firebase message-forwarding path.
   */
  private boolean usingFCM() {
    return true;
  }

  /**
   * Registers a receiver for the sticky battery-change broadcast, and each broadcast is passed to
   * FFAPI.updateBattery. The null check makes a second call a no-op. A registration exception is
   * ignored but the field stays set, so registration is not retried.
   */
  private void watchBattery() {
    if (this.watcherOfBattery == null) {
      try {
        this.watcherOfBattery = new BroadcastReceiver()
        {
          @Override
          public void onReceive(Context context, Intent intent) {
            FFAPI.updateBattery(intent);
          }
        };
        this.registerReceiver(this.watcherOfBattery, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
      }
      catch (Exception ignore) {
      }
    }
  }

  /**
   * Watches the external images collection and its descendants, with callbacks run on the main
   * looper. Only a change to a single item under that collection is reported. For example, a URI
   * ending in /images/media/42 qualifies, while the collection URI itself does not.
   */
  private void watchScreenshot() {
    try {
      if (this._ScreenshotContentObserver == null) {

        this._ScreenshotContentObserver = new ContentObserver(new Handler(getMainLooper())) {
          private void processScreenshotUri(@NonNull Uri uri) {
            try {
              if ( uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())
                && !uri.toString().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())
              ) {
                // If the item's type is null or empty, it still counts. A non-image type such as
                // video/mp4 causes a return before Unity is told.
                String mimeType = FFMainActivity.this.getContentResolver().getType(uri);
                // images and entries without a known type count as screenshots
                if (mimeType != null && !mimeType.startsWith("image/") && mimeType.length() > 0) {
                  return;
                }
                FFMainActivity.this.onTakenScreenshot(uri);
              }
            }
            catch (Throwable throwable) {
              Log.w("FreeFire", "processScreenshotUri", throwable);
            }
          }

          @Override
          public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            if (selfChange) return;

            if (uri == null) {
              return;
            }

            this.processScreenshotUri(uri);
          }

          @Override
          public void onChange(boolean selfChange, Uri uri, int flags) {
            if (Build.VERSION.SDK_INT >= 30) {
              super.onChange(selfChange, uri, flags);
            }

            if (selfChange) {
              return;
            }
            // only react to inserts
            if ((flags&4) == 0) {
              return;
            }
            if (uri == null) {
              return;
            }

            this.processScreenshotUri(uri);
          }
        };
        this.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, this._ScreenshotContentObserver);
      }
      return;
    }
    catch (Throwable throwable) {
      Log.w("FreeFire", "watchScreenshot", throwable);
      return;
    }
  }

  /**
   * Listens for Wi-Fi signal-strength, network-state and enable-state broadcasts, each passed to
   * FFNetworkAPI.updateWifi. Like watchBattery, it registers at most once and ignores registration
   * failures.
   */
  private void watchWifi() {
    if (this.watcherOfWifi == null) {
      try {
        this.watcherOfWifi = new BroadcastReceiver()
        {
          @Override
          public void onReceive(Context context, Intent intent) {
            FFNetworkAPI.updateWifi(intent);
          }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.wifi.RSSI_CHANGED");
        intentFilter.addAction("android.net.wifi.STATE_CHANGE");
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        this.registerReceiver(this.watcherOfWifi, intentFilter);
      }
      catch (Exception ignore) {
      }
    }
  }

  /**
   * Clears the splash exit listener before the activity finishes.
   */
  @Override
  public void finish() {
    this._ClearSplashScreenListener();
    super.finish();
  }

  /**
   * Matches the display's current refresh rate against each supported mode within 0.001 Hz. The
   * loop does not break, so when several modes share the rate, for example at different
   * resolutions, the last one listed wins. The result is 0 when nothing matches or below API 23.
   */
  public int getCurrentDisplayModeId() {
    float refreshRate = this.getCurrentRefreshRate();
    Display display = this.getActivityDisplay();
    int modeId = 0;
    if (Build.VERSION.SDK_INT >= 23) {
        modeId = 0;
        for (Display.Mode mode : display.getSupportedModes()) {
            if (Math.abs(refreshRate - mode.getRefreshRate()) < 0.001f) {
                modeId = mode.getModeId();
            }
        }
    }
    return modeId;
  }

  /**
   * Returns 0 when no display is available.
   */
  public float getCurrentRefreshRate() {
    Display display = this.getActivityDisplay();
    if (display != null) {
      return display.getRefreshRate();
    }
    return 0.0f;
  }

  @NonNull
  @Override
  public Lifecycle getLifecycle() {
    return this.lifecycleRegistry;
  }

  /**
   * Below API 23 the answer is always 1, with no display query.
   */
  public int getSupportedModeCount() {
    Display display = this.getActivityDisplay();
    if (Build.VERSION.SDK_INT >= 23) {
      return display.getSupportedModes().length;
    }
    return 1;
  }

  /**
   * Collects the distinct whole-number rates of modes that share the active mode's physical
   * resolution. Fractional rates are truncated, so 59.94 becomes 59. The result is sorted, then
   * the active rate is swapped to the front. For example, modes at 60, 90 and 120 with 90 active
   * sort to [60,90,120] and swap to [90,60,120]. The result is null below API 23, on any
   * exception, or when the count of distinct rates is below 2 or above 8.
   */
  public int[] getSupportedRefreshRates() {
    try {
      Display display = this.getActivityDisplay();
      if (Build.VERSION.SDK_INT >= 23) {
          Display.Mode[] availableModes = display.getSupportedModes();
          Display.Mode activeMode = display.getMode();
          int activeRefresh = (int)activeMode.getRefreshRate();
          LinkedHashSet<Integer> rates = new LinkedHashSet<>();
          for (Display.Mode mode : availableModes) {
              if (mode.getPhysicalWidth() != activeMode.getPhysicalWidth() ||
                      mode.getPhysicalHeight() != activeMode.getPhysicalHeight())
                  continue;
              rates.add((int)mode.getRefreshRate());
          }
          if (rates.size() >= 2 && rates.size() <= 8) {
              int[] result = new int[rates.size()];
              int index = 0;
              for (Integer rate : rates) {
                  result[index++] = rate;
              }
              Arrays.sort(result);
              // move the active refresh rate to the front
              if (result[0] != activeRefresh) {
                  for (int j = 0; j < result.length; ++j) {
                      if (result[j] != activeRefresh) continue;
                      int temp = result[0];
                      result[0] = result[j];
                      result[j] = temp;
                      break;
                  }
              }
              return result;
          }
      }
    }
    catch (Exception ignore) {
    }
    return null;
  }

  /**
   * Returns 0 before the root view has been laid out.
   */
  public int getViewHeight() {
    return this.getWindow().getDecorView().getRootView().getHeight();
  }

  public int getViewWidth() {
    return this.getWindow().getDecorView().getRootView().getWidth();
  }

  /**
   * Below API 26 the result is always false.
   */
  public boolean hasPointerCapture() {
    if (Build.VERSION.SDK_INT >= 26) {
      return this.getWindow().getDecorView().getRootView().hasPointerCapture();
    }
    return false;
  }

  /**
   * Request code 4658 goes only to PaymentResultHandler and skips everything else, including
   * super. Any other result is passed in order to FFAPI, SdkUnity, WebViewManager and finally the
   * Unity base class.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode != 4658) {
      FFAPI.onActivityResult(requestCode, resultCode, data);
      SdkUnity.onActivityResult(this, requestCode, resultCode, data);
      WebViewManager.onActivityResult(requestCode, resultCode, data);
      super.onActivityResult(requestCode, resultCode, data);
    } else {
      PaymentResultHandler.handleActivityResult(data);
    }
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    this.overrideAnimationsAndTransitions();
    this.setSystemUiVisibility();
  }

  /**
   * While WebViewManager shows a custom view, back presses are dropped so the activity is not
   * closed underneath it.
   */
  @Override
  public void onBackPressed() {
    if (WebViewManager.isShowingCustomView()) return;
    super.onBackPressed();
  }

  /**
   * Sends the new dp sizes and density to Unity as JSON, for example {"densityDpi":420,...}, after
   * the base class has handled the change.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    Gson gson = new Gson();
    ActivityConfiguration activityConfiguration = new ActivityConfiguration();
    activityConfiguration.screenWidthDp = newConfig.screenWidthDp;
    activityConfiguration.screenHeightDp = newConfig.screenHeightDp;
    activityConfiguration.smallestScreenWidthDp = newConfig.smallestScreenWidthDp;
    activityConfiguration.densityDpi = newConfig.densityDpi;
    String json = gson.toJson(activityConfiguration);
    FFMainActivity.FFSendToUnity(FFAPI.UnitySendMessageGameObjectName, "onMainActivityConfigurationChanged", json);
  }

  /**
   * Step order matters. FFAPI is told first, then any player already on the field is quit and
   * cleared, then the AndroidX splash screen is installed, all before super.onCreate. After that
   * the lifecycle event is sent, the splash variant is chosen by API level, the manifest flag is
   * read, the web view and SDK are attached, the receivers start, and finally the launch intent is
   * parsed.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.v("FFMainActivity", "+ onCreate");
    FFAPI.onMainActivityCreate(this);
    if (this.usingFCM() && this.mUnityPlayer != null) {
      this.mUnityPlayer.quit();
      this.mUnityPlayer = null;
    }
    this.handleSplashScreen();
    super.onCreate(savedInstanceState);
    this.overrideAnimationsAndTransitions();
    this.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    View view = this.getWindow().getDecorView().getRootView();
    view.setFocusable(true);
    if (Build.VERSION.SDK_INT >= 31) {
      this._SplashScreen_31();
    } else {
      this._SplashScreen_Legacy();
    }
    // The flag is set only when the "HwAcc" meta-data equals "on", ignoring case. The same value
    // is used as flag and mask, so other window flags are left unchanged.
    String hwAccStr = this.getMetaDataString("HwAcc");
    if (hwAccStr != null && hwAccStr.equalsIgnoreCase("on")) {
      this.getWindow().setFlags(0x1000000, 0x1000000);
    }
    WebViewManager.onActivityCreate(this);
    WebViewManager.setUnityMessenger(UnityMessenger.getInstance());
    SdkUnity.setActivity(this);
    FFAPI.MetaDataGarenaAppId = AccountUtils.resolveAppId(this);
    this.watchBattery();
    this.watchWifi();
    this.handleIntent(this.getIntent());
    Log.v("FFMainActivity", "- onCreate");
  }

  /**
   * Sets the destroying flag first so that messages triggered during teardown are dropped. The web
   * view and receivers are released before FFAPI and the lifecycle observers are told, and the
   * Unity base class runs last.
   */
  @Override
  protected void onDestroy() {
    _FFDestroying = true;
    WebViewManager.onActivityDestroy(this);
    if (this.watcherOfBattery != null) {
      try {
        this.unregisterReceiver(this.watcherOfBattery);
        this.watcherOfBattery = null;
      }
      catch (Exception exception) {
        Log.i("FreeFire", "@FFMainActivity.onDestroy(): battery: " + exception.getMessage(), exception);
      }
    }
    if (this.watcherOfWifi != null) {
      try {
        this.unregisterReceiver(this.watcherOfWifi);
        this.watcherOfWifi = null;
      }
      catch (Exception exception) {
        Log.i("FreeFire", "@FFMainActivity.onDestroy(): wifi: " + exception.getMessage(), exception);
      }
    }
    FFAPI.onMainActivityDestroy();
    this.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
    super.onDestroy();
  }

  /**
   * For the two listed key codes, while WebViewManager shows a custom view, the event is reported
   * as handled and Unity never receives it. onKeyUp uses the same rule so down and up events stay
   * paired.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == 4 || keyCode == 0x6F) {
      if (WebViewManager.isShowingCustomView()) return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (keyCode == 4 || keyCode == 0x6F) {
      if (WebViewManager.isShowingCustomView()) return true;
    }
    return super.onKeyUp(keyCode, event);
  }

  /**
   * The base class handles low memory only when FFAPI allows it. Otherwise the callback is
   * ignored.
   */
  @Override
  public void onLowMemory() {
    if (FFAPI.getCanHandleLowMemory()) {
      super.onLowMemory();
    }
  }

  /**
   * Under the Firebase path, the new intent's extras and data are copied into a receive-action
   * intent and queued on MessageForwardingService. A failure there is logged and does not stop
   * handleIntent from updating the launch parameters.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    this.overrideAnimationsAndTransitions();
    if (this.usingFCM()) {
      try {
        Intent forwardingService = new Intent(this, MessageForwardingService.class);
        forwardingService.setAction("com.google.android.c2dm.intent.RECEIVE");
        forwardingService.putExtras(intent);
        forwardingService.setData(intent.getData());
        MessageForwardingService.enqueueWork(this, forwardingService);
      } catch (java.lang.Throwable throwable) {
        Log.e("FFMainActivity", "MsgFwdSvc.enqueueWork: "+throwable.getMessage(), throwable);
      }
    }
    this.handleIntent(intent);
  }

  @Override
  protected void onPause() {
    super.onPause();
    WebViewManager.onActivityPause(this);
    FFAPI.onMainActivityPause();
    this.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
  }

  /**
   * Pairs each permission name with the grant result at the same index, so both arrays must be the
   * same length. The code and results go to Unity as one JSON message, after the base class and
   * WebViewManager have seen them.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    WebViewManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    RequestPermissionResult requestPermissionResult = new RequestPermissionResult();
    requestPermissionResult.RequestCode = requestCode;
    int n = 0;
    while (n < permissions.length) {
      requestPermissionResult.Results.put(permissions[n], grantResults[n]);
      ++n;
    }
    Gson gson = new Gson();
    String json = gson.toJson(requestPermissionResult);
    FFMainActivity.FFSendToUnity(FFAPI.UnitySendMessageGameObjectName, "onRequestPermissionsResult", json);
  }

  /**
   * FFAPI and the splash listener clearing run before super.onResume. The web view and lifecycle
   * observers are told afterwards.
   */
  @Override
  protected void onResume() {
    Log.v("FFMainActivity", "+ onResume");
    FFAPI.onMainActivityResume();
    this._ClearSplashScreenListener();
    super.onResume();
    this.overrideAnimationsAndTransitions();
    WebViewManager.onActivityResume(this);
    this.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    Log.v("FFMainActivity", "- onResume");
  }

  /**
   * Screenshot watching starts here and stops in onStop, so screenshots are reported only while
   * the activity is visible.
   */
  @Override
  protected void onStart() {
    Log.v("FFMainActivity", "+ onStart");
    super.onStart();
    this.overrideAnimationsAndTransitions();
    this.watchScreenshot();
    WebViewManager.onActivityStart(this);
    this.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
    Log.v("FFMainActivity", "- onStart");
  }

  @Override
  protected void onStop() {
    super.onStop();
    this.unwatchScreenshot();
    WebViewManager.onActivityStop(this);
    this.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
  }

  /**
   * Same gate as onLowMemory. Trim levels reach the base class only when FFAPI allows it.
   */
  @Override
  public void onTrimMemory(int level) {
    if (FFAPI.getCanHandleLowMemory()) {
      super.onTrimMemory(level);
    }
  }

  /**
   * While WebViewManager asks for focus changes to be ignored, the Unity base class does not see
   * them.
   */
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    if (!WebViewManager.ignoreActivityWindowFocusChanged()) {
      super.onWindowFocusChanged(hasFocus);
    }
  }

  /**
   * Attaches the shared listener to Unity's GL view on API 26+. Captured mouse events then go to
   * AndroidMouse and count as handled. Nothing happens on older releases.
   */
  public void registerCapturedPointerListener() {
    if (Build.VERSION.SDK_INT >= 26) {
      if (this._CapturedPointerListener == null) {
        this._CapturedPointerListener = new CapturedPointerListener();
      }
      this.mUnityPlayer.GLView().setOnCapturedPointerListener(this._CapturedPointerListener);
    }
  }

  /**
   * The listener is created once and reattached on each call. Generic motion events from the Unity
   * player are forwarded to AndroidMouse.
   */
  public void registerGenericMotionEventListener() {
    if (this._GenericMotionEventListener == null) {
      this._GenericMotionEventListener = new UnityPlayer.IGenericMotionEventListener()
      {

        public void onGenericMotionEvent(MotionEvent event) {
          AndroidMouse.onGenericMotionEvent(event);
        }
      };
    }
    this.mUnityPlayer.SetGenericMotionEventListener((UnityPlayer.IGenericMotionEventListener)this._GenericMotionEventListener);
  }

  public void releasePointerCapture() {
    if (Build.VERSION.SDK_INT >= 26) {
      this.getWindow().getDecorView().getRootView().releasePointerCapture();
    }
  }

  /**
   * The root view asks for focus first and then for pointer capture. Below API 26 nothing happens.
   */
  public void requestPointerCapture() {
    if (Build.VERSION.SDK_INT >= 26) {
      this.getWindow().getDecorView().getRootView().requestFocus();
      this.getWindow().getDecorView().getRootView().requestPointerCapture();
    }
  }

  /**
   * From API 30 the rate is passed to the GL surface as a frame-rate hint, and true is returned
   * without checking modes. On API 23 to 29 it picks the first mode with the active physical size
   * whose rate is within 0.01 Hz. For example, with 1080x2400 at 60 active, a request for 120
   * picks the 1080x2400 120 Hz mode. The chosen id is set as preferred through WindowDisplayModes
   * and applied on the UI thread.
   */
  public boolean setRefreshRate(float refreshRateHz) {
    try {
      Surface surface = this.mUnityPlayer.GLView().getHolder().getSurface();
      if (Build.VERSION.SDK_INT >= 30) {
        surface.setFrameRate(refreshRateHz, 0);
        return true;
      }
      if (Build.VERSION.SDK_INT >= 23) {
        Display.Mode mode;
        WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
        Display display = this.getActivityDisplay();
        if (display == null) {
          return false;
        }
        int modeId = 0;
        Display.Mode activeMode = display.getMode();
        Display.Mode[] alternativeModes = display.getSupportedModes();
        int n = alternativeModes.length;
        int index = 0;
        do {
          if (index >= n) break;
          mode = alternativeModes[index];
          if (mode.getPhysicalWidth() == activeMode.getPhysicalWidth() && mode.getPhysicalHeight() == activeMode.getPhysicalHeight() && Math.abs(refreshRateHz - mode.getRefreshRate()) < 0.01) {
            modeId = mode.getModeId();
            break;
          }
          index++;
        } while (true);
        // A mode id of 0 is treated as "no matching mode found", and the call reports failure
        // without touching the window.
        if (modeId == 0) {
          return false;
        }
        WindowDisplayModes.setPreferredDisplayModeId(layoutParams, modeId);
        this.runOnUiThread(new Runnable(){
          @Override
          public void run() {
            FFMainActivity.this.getWindow().setAttributes(layoutParams);
          }
        });
        return true;
      }
    }
    catch (Exception exception) {
      return false;
    }
    return false;
  }

  /**
   * From API 34 the system reports screenshots of this activity, without a URI.
   */
  public void setUseScreenCaptureCallback(boolean value) {
    // Calling with true when a callback is already registered, or with false when none is, does
    // nothing. Each captured screenshot makes onTakenScreenshot send an empty URI string to Unity.
    if (Build.VERSION.SDK_INT < 34) return;
    if (value && this._ScreenCaptureCallback == null) {
      this._ScreenCaptureCallback = (ScreenCaptureCallback)() -> this.onTakenScreenshot(null);
      this.registerScreenCaptureCallback(this.getMainExecutor(), (ScreenCaptureCallback)this._ScreenCaptureCallback);
    } else if (!value && this._ScreenCaptureCallback != null) {
      this.unregisterScreenCaptureCallback((ScreenCaptureCallback)this._ScreenCaptureCallback);
      this._ScreenCaptureCallback = null;
    }
  }

  /**
   * Clears the listener on the GL view. The cached instance is kept for the next registration.
   */
  public void unregisterCapturedPointerListener() {
    if (Build.VERSION.SDK_INT >= 26) {
      this.mUnityPlayer.GLView().setOnCapturedPointerListener(null);
    }
  }

  /**
   * Detaches whatever generic motion listener the player holds. The cached instance is kept and
   * reused by registerGenericMotionEventListener.
   */
  public void unregisterGenericMotionEventListener() {
    this.mUnityPlayer.SetGenericMotionEventListener(null);
  }

  /**
   * Gson payload for onMainActivityConfigurationChanged. Each serialized name matches its field
   * name.
   */
  private class ActivityConfiguration {
    @SerializedName("densityDpi")
    public int densityDpi;
    @SerializedName("screenHeightDp")
    public int screenHeightDp;
    @SerializedName("screenWidthDp")
    public int screenWidthDp;
    @SerializedName("smallestScreenWidthDp")
    public int smallestScreenWidthDp;
  }

  /**
   * Forwards each captured pointer event to AndroidMouse and returns true, so the view does no
   * further handling of the event.
   */
  private class CapturedPointerListener implements View.OnCapturedPointerListener {

    @Override
    public boolean onCapturedPointer(View view, MotionEvent event) {
        AndroidMouse.onCapturedPointer(event);
        return true;
    }
  }
}
