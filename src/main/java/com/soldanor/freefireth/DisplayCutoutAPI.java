/*
 * Finds how far the screen cutout (notch) intrudes, in pixels, for the activity held in
 * FFAPI.MainActivity. Six providers share one interface. One is a platform provider that reads the
 * window insets' DisplayCutout on API 28 and later. The other five are vendor providers that use
 * hidden classes, system properties, framework dimension resources or fixed sizes. The static
 * entry points walk the providers in array order, asking HasDisplayCutout before GetDisplayCutout,
 * and stop at the first non-empty result. Vendor providers report a single height and let
 * DisplayCutoutResult place it on the edge that matches the current rotation; diagnostics reach
 * FFAPI.nativeLog only after SetDebug(true).
 */
package com.soldanor.freefireth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Surface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@SuppressWarnings({"CommentedOutCode", "SameParameterValue"})
public class DisplayCutoutAPI {
	// Callers in this class treat a null result and an all-zero result alike as no cutout, and a
	// provider's HasDisplayCutout may use a different source than its GetDisplayCutout.
	public interface IDisplayCutoutProvider {
		DisplayCutoutResult GetDisplayCutout(Activity activity);
		boolean HasDisplayCutout(Activity activity);
		
		/**
		 * Per-edge insets in pixels; a fresh instance is all zero, so each OEM setter fills one
		 * edge and leaves the others at zero.
		 */
		public static class DisplayCutoutResult {
			public int top;
			public int bottom;
			public int left;
			public int right;
			public boolean HasDisplayCutout() {
				return top != 0 || bottom != 0 || left != 0 || right != 0;
			}
			/**
			 * Converts a height in dp to pixels using the display density, then places it like
			 * SetNotchFromOEM_PX. From API 31 the density comes from the resource configuration;
			 * below that it comes from the display's real metrics.
			 */
			public void SetNotchFromOEM_DP(Activity activity, int v) {
				Display display = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
					? activity.getDisplay()
					: activity.getWindowManager().getDefaultDisplay();
				
				int density;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					density = activity.getResources().getConfiguration().densityDpi;
				} else {
					DisplayMetrics displayMetrics = new DisplayMetrics();
					display.getRealMetrics(displayMetrics);
					density = displayMetrics.densityDpi;
				}
				// A zero density would turn every height into zero, so the result is left
				// unchanged instead.
				if (density == 0) return;
				
				// Integer scaling against the 160 dpi baseline, truncating: 80 dp at 480 dpi gives
				// 80 * 480 / 160 = 240 px, and at 420 dpi it gives 210 px.
				v = v * density / 160; // DisplayMetrics.DENSITY_DEFAULT
				// Rotation chooses the single edge that receives the value: ROTATION_0 sets top,
				// 90 sets left, 180 sets bottom and 270 sets right; any other value leaves all
				// fields unchanged.
				int rotation = display.getRotation();
				switch (rotation) {
					case Surface.ROTATION_0: {
						top = v;
						break;
					}
					case Surface.ROTATION_90: {
						left = v;
						break;
					}
					case Surface.ROTATION_180: {
						bottom = v;
						break;
					}
					case Surface.ROTATION_270: {
						right = v;
						break;
					}
				}
			}
			/**
			 * Same edge mapping as the dp variant, but the value is already in pixels, so no
			 * density lookup happens.
			 */
			public void SetNotchFromOEM_PX(Activity activity, int v) {
				Display display = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
					? activity.getDisplay()
					: activity.getWindowManager().getDefaultDisplay();
				int rotation = display.getRotation();
				switch (rotation) {
					case Surface.ROTATION_0: {
						top = v;
						break;
					}
					case Surface.ROTATION_90: {
						left = v;
						break;
					}
					case Surface.ROTATION_180: {
						bottom = v;
						break;
					}
					case Surface.ROTATION_270: {
						right = v;
						break;
					}
				}
			}
		}
	}
	// Reads the platform safe insets from the decor view's root window insets, which are null
	// while the view is not attached to a window. Any missing link in that chain yields null
	// rather than an empty result.
	public static class Android28DisplayCutoutProvider implements IDisplayCutoutProvider {
		@Override public DisplayCutoutResult GetDisplayCutout(Activity activity) {
			try {
				// API level 28 is where DisplayCutout first exists.
				if (Build.VERSION.SDK_INT < 28) return null;
				if (activity == null) return null;
				if (activity.getWindow() == null) return null;
				if (activity.getWindow().getDecorView() == null) return null;
				if (activity.getWindow().getDecorView().getRootWindowInsets() == null) return null;
				DisplayCutout displayCutout = activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
				if (displayCutout == null) return null;
				LogDebug("@Android28DisplayCutout.GetDisplayCutout(): safe inset top: " + displayCutout.getSafeInsetTop());
				LogDebug("@Android28DisplayCutout.GetDisplayCutout(): safe inset bottom: " + displayCutout.getSafeInsetBottom());
				LogDebug("@Android28DisplayCutout.GetDisplayCutout(): safe inset left: " + displayCutout.getSafeInsetLeft());
				LogDebug("@Android28DisplayCutout.GetDisplayCutout(): safe inset right: " + displayCutout.getSafeInsetRight());
				DisplayCutoutResult dcr = new DisplayCutoutResult();
				dcr.top = displayCutout.getSafeInsetTop();
				dcr.bottom = displayCutout.getSafeInsetBottom();
				dcr.left = displayCutout.getSafeInsetLeft();
				dcr.right = displayCutout.getSafeInsetRight();
				return dcr;
			} catch (Throwable t) {
				return null;
			}
		}
		/**
		 * Builds the full result and requires a non-zero edge, so a DisplayCutout with four zero
		 * insets counts as no cutout.
		 */
		@Override public boolean HasDisplayCutout(Activity activity) {
			DisplayCutoutResult dcr = GetDisplayCutout(activity);
			return dcr != null && dcr.HasDisplayCutout();
		}
	}
	// Calls static methods of a vendor utility class by reflection through the activity's class
	// loader; where that class is absent the lookups throw and are caught.
	public static class HuaweiDisplayCutoutProvider implements IDisplayCutoutProvider {
		@Override public DisplayCutoutResult GetDisplayCutout(Activity activity) {
			// Stays {0, 0} if reflection fails, so the result then has zero insets rather than
			// being null.
			int[] ret = new int[]{0, 0};
			try {
				ClassLoader cl = activity.getClassLoader();
				Class<?> klazz = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
				Method method = klazz.getMethod("getNotchSize");
				ret = (int[]) method.invoke(klazz);
			} catch (Throwable t) {
				try {
					LogDebug("@HuaweiDisplayCutout.GetDisplayCutout(): " + t.getMessage());
				} catch (Throwable ignored) {
					
				}
			}
			DisplayCutoutResult dcr = new DisplayCutoutResult();
			// Index 1 of the returned array is taken as the height in pixels.
			dcr.SetNotchFromOEM_PX(activity, ret[1]);
			return dcr;
		}
		@Override public boolean HasDisplayCutout(Activity activity) {
			try {
				ClassLoader cl = activity.getClassLoader();
				Class<?> klazz = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
				Method method = klazz.getMethod("hasNotchInScreen");
				return (boolean) method.invoke(klazz);
			} catch (Throwable t) {
				LogDebug("@HuaweiDisplayCutout.HasDisplayCutout(): " + t.getMessage());
			}
			return false;
		}
	}
	// Height comes from a framework dimension resource and presence from a system property.
	public static class XiaomiDisplayCutoutProvider implements IDisplayCutoutProvider {
		@Override public DisplayCutoutResult GetDisplayCutout(Activity activity) {
			int resourceId = activity.getResources().getIdentifier("notch_height", "dimen", "android");
			
			// getIdentifier returns 0 when no such resource exists, and then this provider returns
			// null.
			if (resourceId > 0) {
				int notchHeight = activity.getResources().getDimensionPixelSize(resourceId);
				DisplayCutoutResult dcr = new DisplayCutoutResult();
				dcr.SetNotchFromOEM_PX(activity, notchHeight);
				return dcr;
			}
			return null;
		}
		@Override public boolean HasDisplayCutout(Activity activity) {
			try {
				// Only a property value of exactly 1 counts; an absent property reads as the
				// default 0.
				return 1 == SystemPropertiesGetInt("ro.miui.notch", 0);
			} catch (Exception ex) {
				LogDebug("@XiaomiDisplayCutout.HasDisplayCutout(): " + ex.getMessage());
			}
			return false;
		}
	}
	// Presence needs both the system feature and a non-empty system property; the height is a
	// fixed 80 px and is not read from the device.
	public static class OppoDisplayCutoutProvider implements IDisplayCutoutProvider {
		@Override public DisplayCutoutResult GetDisplayCutout(Activity activity) {
			DisplayCutoutResult dcr = new DisplayCutoutResult();
			int notchHeight = 80;
			dcr.SetNotchFromOEM_PX(activity, notchHeight);
			return dcr;
		}
		@Override public boolean HasDisplayCutout(Activity activity) {
			try {
				PackageManager pm = activity.getPackageManager();
				if (pm.hasSystemFeature("com.oppo.feature.screen.heteromorphism")) {
					String s = SystemPropertiesGetString("ro.oppo.screen.heteromorphism", null);
					return s != null && s.length() > 0;
				}
			} catch (Exception ex) {
				LogDebug("@OppoDisplayCutout.HasDisplayCutout(): " + ex.getMessage());
			}
			return false;
		}
	}
	// Height is a fixed 80 dp, scaled by density; presence comes from a reflected feature query.
	public static class VivoDisplayCutoutProvider implements IDisplayCutoutProvider {
		@Override public DisplayCutoutResult GetDisplayCutout(Activity activity) {
			DisplayCutoutResult dcr = new DisplayCutoutResult();
			int notchHeight = 80;
			dcr.SetNotchFromOEM_DP(activity, notchHeight);
			return dcr;
		}
		@Override public boolean HasDisplayCutout(Activity activity) {
			try {
				ClassLoader cl = activity.getClassLoader();
				Class<?> klazz = cl.loadClass("android.util.FtFeature");
				if (klazz != null) {
					Method[] methods = klazz.getDeclaredMethods();
					// Invokes the first declared method whose name matches, ignoring case, with
					// the single int argument, and unboxes its boolean result.
					for (Method method : methods)
						if (method.getName().equalsIgnoreCase("isFeatureSupport"))
							return (boolean) method.invoke(klazz, 0x00000020);
				}
			} catch (Exception ex) {
				LogDebug("@VivoDisplayCutout.HasDisplayCutout(): " + ex.getMessage());
			}
			return false;
		}
	}
	// Height comes from a framework dimension resource and presence from a static boolean field
	// read by reflection.
	public static class MeizuDisplayCutoutProvider implements IDisplayCutoutProvider {
		@Override public DisplayCutoutResult GetDisplayCutout(Activity activity) {
			int resourceId = activity.getResources().getIdentifier("fringe_height", "dimen", "android");
			// Unlike the resource-based provider above, a missing resource gives a zero-height
			// result instead of null, which the dispatcher also treats as no cutout.
			int notchHeight = 0;
			if (resourceId > 0)
				notchHeight = activity.getResources().getDimensionPixelSize(resourceId);
			
			DisplayCutoutResult dcr = new DisplayCutoutResult();
			dcr.SetNotchFromOEM_PX(activity, notchHeight);
			return dcr;
		}
		@Override public boolean HasDisplayCutout(Activity activity) {
			boolean hasCutout = false;
			try {
				Class<?> klazz = Class.forName("flyme.config.FlymeFeature");
				Field field = klazz.getDeclaredField("IS_FRINGE_DEVICE");
				hasCutout = (boolean) field.get(null);
				if (hasCutout)
					Settings.Global.getInt(activity.getContentResolver(), "mz_fringe_hide", 0);
				return hasCutout;
			} catch (Throwable t) {
				try {
					LogDebug("@MeizuDisplayCutoutProvider.HasDisplayCutout(): " + t.getMessage());
				} catch (Throwable ignored) {
					
				}
			}
			// Reached only after a throw; hasCutout keeps whatever the field read produced before
			// it, and stays false if the throw came earlier.
			return hasCutout;
		}
	}
	
	// Order matters: the platform provider is asked first, and the static methods below return as
	// soon as a provider qualifies.
	private static final IDisplayCutoutProvider[] DisplayCutoutProviders = new IDisplayCutoutProvider[]{
		new Android28DisplayCutoutProvider(),
		new HuaweiDisplayCutoutProvider(),
		new XiaomiDisplayCutoutProvider(),
		new OppoDisplayCutoutProvider(),
		new VivoDisplayCutoutProvider(),
		new MeizuDisplayCutoutProvider(),
	};
	
	/**
	 * Checks whether any provider reports a display cutout.
	 *
	 * @return true if a display cutout was found
	 */
	public static boolean HasDisplayCutout() {
		// Returns false until FFAPI.MainActivity is set. Otherwise it returns true on the first
		// provider that reports presence, even if that provider's insets would turn out empty.
		if (FFAPI.MainActivity == null) return false;
		for (IDisplayCutoutProvider dtp : DisplayCutoutProviders) {
			if (dtp.HasDisplayCutout(FFAPI.MainActivity)) return true;
		}
		return false;
	}
	/**
	 * Retrieves the display cutout from the first provider that reports a non-empty one.
	 *
	 * @return DisplayCutoutResult, or null if none was found
	 */
	public static IDisplayCutoutProvider.DisplayCutoutResult GetDisplayCutout() {
		if (FFAPI.MainActivity == null) return null;
		// A provider is asked for insets only after it reports presence. If those insets are null
		// or all zero, the search moves on, so a later provider can still supply the result.
		for (IDisplayCutoutProvider dtp : DisplayCutoutProviders) {
			if (dtp.HasDisplayCutout(FFAPI.MainActivity)) {
				IDisplayCutoutProvider.DisplayCutoutResult dcr = dtp.GetDisplayCutout(FFAPI.MainActivity);
				if (dcr != null && dcr.HasDisplayCutout()) return dcr;
			}
		}
		return null;
	}
	
	// False by default, so LogDebug stays silent until SetDebug(true) is called.
	private static boolean _Debug;
	
	public static void SetDebug(boolean b) {
		_Debug = b;
	}
	
	public static void LogDebug(String message) {
		if (_Debug) FFAPI.nativeLog(message);
	}
	
	// SystemProperties is not part of the public SDK, so it is reached by reflection; any
	// exception falls back to def.
	@SuppressLint("PrivateApi")
	@SuppressWarnings("SameParameterValue")
	private static int SystemPropertiesGetInt(String key, int def) {
		try {
			Class<?> klazz = Class.forName("android.os.SystemProperties");
			Method method = klazz.getMethod("getInt", String.class, int.class);
			return (int) method.invoke(null, key, def);
		} catch (Exception ex) {
			LogDebug("@DisplayCutoutAPI.SystemPropertiesGetInt(): " + ex.getMessage());
		}
		return def;
	}
	// Same reflective lookup as SystemPropertiesGetInt, but for string properties; any exception
	// returns def.
	@SuppressWarnings("SameParameterValue")
	@SuppressLint("PrivateApi")
	private static String SystemPropertiesGetString(String key, String def) {
		try {
			Class<?> klazz = Class.forName("android.os.SystemProperties");
			Method method = klazz.getMethod("get", String.class, String.class);
			return (String) method.invoke(null, key, def);
		} catch (Exception ex) {
			LogDebug("@DisplayCutoutAPI.SystemPropertiesGetString(): " + ex.getMessage());
		}
		return def;
	}
}
