/*
 * Lets a Unity game set the device wallpaper in the background: setWallpaper checks support,
 * permission, the callback and its arguments, then hands WorkManager scheduling to a private
 * executor and returns at once. Results arrive later through the static IWallpaperMgrCallback set
 * by setCallback, which onSetWallpaper also forwards to. setCallback must run before setWallpaper,
 * or the call returns "no callback".
 */
package com.ixtefen.opsysext.media;

import android.app.Activity;
import android.app.WallpaperManager;
import android.os.Build;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@SuppressWarnings({"UnusedDeclaration", "ConstantConditions"})
public class WallpaperMgr {
	public static boolean isSetWallpaperAllowed() {
		// isSupported already requires API 23 and a current activity, so the API 24 check and
		// getInstance run only when both hold.
		if (!isSupported()) return false;

		// WallpaperManager.isSetWallpaperAllowed() needs API level 24
		if (Build.VERSION.SDK_INT < 24) return false;

		return WallpaperManager.getInstance(UnityPlayer.currentActivity).isSetWallpaperAllowed();
	}

	public static boolean isSupported() {
		if (Build.VERSION.SDK_INT < 23) return false;

		Activity activity = UnityPlayer.currentActivity;
		if (activity == null) return false;

		return WallpaperManager.getInstance(activity).isWallpaperSupported();
	}

	public static void onSetWallpaper(long id, String resource, String errorMsg) {
		if (_Callback != null) {
			_Callback.onSetWallpaper(id, resource, errorMsg);
		}
	}

	public static void setCallback(IWallpaperMgrCallback callback) {
		_Callback = callback;
	}

	public static String setWallpaper(long id, String resource, int target) {
		if (!isSupported()) return "not supported";
		if (!isSetWallpaperAllowed()) return "not allowed";
		if (_Callback == null) return "no callback";

		if (resource == null || resource.isEmpty()) {
			return "invalid parameter: resource";
		}

		// Accepts only FLAG_SYSTEM, FLAG_LOCK or both ORed together; any other value, including 0,
		// is rejected.
		if (!(target == WallpaperManager.FLAG_SYSTEM || target == WallpaperManager.FLAG_LOCK || target == (WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK))) {
			return "invalid parameter: target = " + target;
		}

		// The checks above run on the caller's thread; the task reads the activity again because
		// it may have become null since, and from here on failures reach the game only through the
		// callback.
		_Executor.execute(() -> {
			if (UnityPlayer.currentActivity == null) {
				if (_Callback != null) {
					_Callback.onSetWallpaper(id, resource, "UnityPlayer.currentActivity is null");
				}
				return;
			}

			try {
				Data data = new Data.Builder()
					.putInt("work_type", 1)
					.putLong("id", id)
					.putString("resource", resource)
					.putInt("target", target)
					.build();
				OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(WallpaperWorker.class).setInputData(data).build();
				// Keyed by id with REPLACE, so a second request for the same id replaces any
				// pending work for that id instead of queueing beside it.
				String uniqueName = "WallPaperMgr.setWallpaper_" + id;
				WorkManager.getInstance(UnityPlayer.currentActivity).enqueueUniqueWork(
					uniqueName,
					ExistingWorkPolicy.REPLACE,
					workRequest);
				Log.d(_LOG_TAG, "Wallpaper work enqueued: " + uniqueName);
			} catch (Throwable e) {
				if (_Callback != null) {
					_Callback.onSetWallpaper(id, resource, e.getMessage());
				}
			}
		});

		// NOTE: treat scheduling success as success
		return "";
	}

	private static final String _LOG_TAG = "WallpaperMgr";

	private static IWallpaperMgrCallback _Callback = null;

	// With a core size of 0 and an unbounded queue, ThreadPoolExecutor starts one worker and adds
	// more only when the queue rejects a task, so tasks run one at a time on a thread that exits
	// after 10 idle seconds.
	private static final ThreadPoolExecutor _Executor = new ThreadPoolExecutor(
		0,
		4,
		10, TimeUnit.SECONDS,
		new LinkedBlockingQueue<>());
}
