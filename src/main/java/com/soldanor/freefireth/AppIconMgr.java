/*
 * Changes the app's home-screen icon by switching which launcher component is enabled, either at
 * once or at a set time through WorkManager, and mirrors the chosen icon in the recent-apps task
 * description. init must run first: it stores the logging flag and disables LauncherActivity, and
 * it enables the default launcher when no icon is stored. changeAppIcon calls _changeAppIcon
 * directly, while changeAppIconAt enqueues AppIconChangeWorker, which later calls the same method
 * with the application context. The shared state is one SharedPreferences file holding the current
 * icon name and the log flag. The public entry points take their context from FFAPI.MainActivity.
 */
package com.soldanor.freefireth;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.soldanor.freefireth.variant.FreeFireBuildVariant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class AppIconMgr {
	private static final String SHARED_PREFS_NAME = "AppIconMgr";
	private static final String SHARED_PREFS_KEY_CURRENT_APP_ICON = "current_app_icon";
	private static final String SHARED_PREFS_KEY_LOG = "log";

	private static final String WORK_TAG_CHANGE_APP_ICON = "ChangeAppIcon";

	public static final String EXTRA_UUID = "uuid";
	public static final String EXTRA_NAME = "app_icon";

	/**
	 * Set only by init, which also copies it into preferences; log reads the stored preference
	 * rather than this field, so a worker running without init still follows it.
	 */
	private static boolean _Log;
	private static final String LOG_TAG = "AppIconMgr";

	/**
	 * Called from init; it works on the component states the PackageManager keeps across restarts.
	 */
	private static void _ReplaceMainLauncher(Context context) {
		final PackageManager packageManager = context.getPackageManager();
		final ComponentName componentName = new ComponentName(context, LauncherActivity.class.getCanonicalName());
		final int currentState = packageManager.getComponentEnabledSetting(componentName);
		log(context, componentName.getClassName() + " state: " + currentState);
		
		// Only a default or enabled state is changed, so an already disabled component is left as
		// it is and repeated init calls do no extra writes.
		if (currentState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || currentState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
			log(context, componentName.getClassName() + " disabling...");
			packageManager.setComponentEnabledSetting(
					componentName,
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			log(context, componentName.getClassName() + " disabled.");
		}
		
		// enable the default launcher when no custom icon has been chosen
		String currentAppIconName = getCurrentAppIconName(context);

		// An empty stored name means no custom icon was chosen, because getCurrentAppIconName
		// returns "" when nothing is saved.
		if (currentAppIconName == null || currentAppIconName.length() <= 0) {
			String defaultAppIconName = getDefaultAppIconName();
			log(context, defaultAppIconName + " enabling...");
			packageManager.setComponentEnabledSetting(
					new ComponentName(context, getDefaultAppIconName()),
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			log(context, defaultAppIconName + " enabled.");
		}
		updateTaskDescription(context);
	}

	/**
	 * Null becomes "", which getComponentName maps to the default launcher, so passing null
	 * restores the default icon.
	 */
	public static boolean changeAppIcon(String appIconName) {
		if (appIconName == null) {
			appIconName = "";
		}
		log(FFAPI.MainActivity, "changeAppIcon " + appIconName + " NOW!");
		return _changeAppIcon(FFAPI.MainActivity, appIconName);
	}

	public static boolean changeAppIconAt(String appIconName, long dueTime) {
		if (appIconName == null) {
			appIconName = "";
		}
		log(FFAPI.MainActivity, String.format("changeAppIcon: [%s] at %d -> %s", appIconName, dueTime, _format(dueTime)));

		final FFMainActivity mainActivity = FFAPI.MainActivity;

		try {
			// The same UUID becomes the WorkRequest id and is passed in the input data, so the
			// worker can log which request it is running.
			final UUID workId = UUID.randomUUID();
			final Data inputData = new Data
					.Builder()
					.putString(EXTRA_NAME, appIconName)
					.putString(EXTRA_UUID, workId.toString())
					.build();

			log(FFAPI.MainActivity, "arranging work with uuid " + workId.toString());

			// The delay is relative to now: for example, a dueTime of now plus 60000 ms gives a
			// 60000 ms initial delay.
			final OneTimeWorkRequest appIconChangeRequest =
					new OneTimeWorkRequest.Builder(AppIconChangeWorker.class)
							.setInputData(inputData)
							.setInitialDelay(dueTime - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
							.setId(workId)
							.addTag(WORK_TAG_CHANGE_APP_ICON)
							.setConstraints(AppIconChangeWorker.getConstraints())
							.build();

			// Each call enqueues a separate request under the shared tag, and
			// unscheduleAllPendingChanges cancels every request carrying that tag.
			WorkManager.getInstance(mainActivity).enqueue(appIconChangeRequest);

			return true;
		} catch (Throwable ex) {
			// Any failure while building or enqueuing the request is logged and reported as false.
			log(FFAPI.MainActivity, "changeAppIconAt", ex);
			return false;
		}
	}

	public static void unscheduleAllPendingChanges() {
		WorkManager.getInstance(FFAPI.MainActivity).cancelAllWorkByTag(WORK_TAG_CHANGE_APP_ICON);
	}

	public static String getCurrentAppIconName() {
		return getCurrentAppIconName(FFAPI.MainActivity);
	}

	public static void init(boolean log) {
		_Log = log;
		// commit writes synchronously, so the flag is stored before _ReplaceMainLauncher starts
		// calling log.
		FFAPI.MainActivity.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(SHARED_PREFS_KEY_LOG, _Log).commit();
		_ReplaceMainLauncher(FFAPI.MainActivity);
	}

	/**
	 * Compares component names, not raw icon names, so "" and the default launcher name count as
	 * the same target and lead to no change.
	 */
	private static boolean _changeAppIcon(Context context, String appIconName) {
		final PackageManager packageManager = context.getPackageManager();
		String currentComponent = getComponentName(getCurrentAppIconName(context));
		String nextComponent = getComponentName(appIconName);

		log(context, "_changeAppIcon: " + currentComponent + " -> " + nextComponent);

		// When the target equals the current component, nothing is touched and true is returned.
		if (!nextComponent.equals(currentComponent)) {
			String curAction = "_changeAppIcon enable";
			try {
				// The new component is enabled before the old one is reset, so at each step at
				// least one launcher component stays enabled.
				packageManager.setComponentEnabledSetting(
						new ComponentName(FreeFireBuildVariant.GetPackageName(), nextComponent),
						PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

				// curAction records which of the two steps threw, so the log shows where the
				// switch stopped.
				curAction = "_changeAppIcon disable";
				packageManager.setComponentEnabledSetting(
						new ComponentName(FreeFireBuildVariant.GetPackageName(), currentComponent),
						PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);

				final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
				// The new name is saved only after both PackageManager calls succeed, so a failure
				// leaves the stored name pointing at the old icon.
				sharedPrefs.edit().putString(SHARED_PREFS_KEY_CURRENT_APP_ICON, appIconName).commit();
			} catch (Throwable ex) {
				log(context, curAction, ex);
				return false;
			}
			// This only has an effect for an Activity context; the worker passes the application
			// context, so a scheduled change leaves the task description as it is.
			updateTaskDescription(context);
		}
		return true;
	}

	private static String getCurrentAppIconName(Context context) {
		final SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		String curIconName = sharedPrefs.getString(SHARED_PREFS_KEY_CURRENT_APP_ICON, "");
		return curIconName;
	}

	private static String getDefaultAppIconName() {
		return "com.soldanor.freefireth.FFMainLauncher";
	}

	/**
	 * For example, "IconB" becomes the package of FFMainActivity plus ".IconB", while null or ""
	 * gives the default launcher name.
	 */
	private static String getComponentName(String appIconName) {
		String componentName = null;
		if (appIconName == null || appIconName.length() <= 0) {
			componentName = getDefaultAppIconName();
		} else {
			componentName = FFMainActivity.class.getPackage().getName() + "." + appIconName;
		}
		Log.i(LOG_TAG, "getComponentName for: " + appIconName + ": " + componentName);
		return componentName;
	}

	/**
	 * Returns the drawable's own bitmap when it already has one; otherwise it renders the drawable
	 * into a new ARGB_8888 bitmap of its intrinsic size.
	 */
	private static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// fall back to a 1x1 bitmap when the drawable has no intrinsic size
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 1,
				drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 1, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Reads the stored icon name and looks up a drawable of that name, with "app_icon" used when
	 * none is stored, then sets that drawable and the activity title on the task.
	 */
	public static void updateTaskDescription(Context context) {
		try {
			if (context != null && context instanceof Activity) {
				Activity activity = (Activity) context;
				final String appIconName = getCurrentAppIconName(context);

				Bitmap image = null;
				ActivityManager.TaskDescription taskDescription = null;
				// Below API 33 the description takes a decoded Bitmap; from API 33 on, the builder
				// takes the resource id instead.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
					String name = appIconName;
					if (name == null || name.length() <= 0) {
						name = "app_icon";
					}

					Log.v(LOG_TAG, "updateTaskDescription: " + name);

					final CharSequence title = activity.getTitle();
					String taskDesc = title.toString();
					int resId = 0;
					if (name.length() > 0) {
						resId = FFAPI.R(context, "drawable", name);
					}
					log(context, String.format("updateTaskDescription: title: %s, resId: %d", taskDesc, resId));
					// If no drawable has this name, the method returns without setting any task
					// description.
					if (resId <= 0) {
						return;
					}
					image = BitmapFactory.decodeResource(context.getResources(), resId);
					if (image == null || image.getByteCount() <= 0) {
						log(context, "BitmapFactory.decodeResource: " + ((image != null) ? image.getByteCount() : "null"));
						return;
					}
					log(context, String.format("BitmapFactory.decodeResource: %s, %d ", image.getClass().getName(), image.getByteCount()));
					// A PNG copy is written to the app's external files directory; a write error
					// is only printed, and the description is still set.
					File imgFile = new File(context.getExternalFilesDir(null), "task_icon.png");
					try (FileOutputStream out = new FileOutputStream(imgFile)) {
						image.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.flush();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
					log(context, String.format("Bitmap saved to: %s", imgFile.getAbsolutePath()));
					taskDescription = new ActivityManager.TaskDescription(taskDesc, image, Color.BLACK);
				} else {
					String title = activity.getTitle().toString();
					int resourceId = 0;
					String name = appIconName;
					if (name == null || name.length() <= 0) {
						name = "app_icon";
					}

					Log.v(LOG_TAG, "updateTaskDescription: " + name);
					
					// name is never empty here because of the "app_icon" fallback, so the lookup
					// always runs; its result goes to setIcon unchanged.
					if (name.length() > 0) {
						resourceId = FFAPI.R(context, "drawable", name);
					}

					taskDescription = new ActivityManager.TaskDescription.Builder().setLabel(title).setIcon(resourceId).setPrimaryColor(Color.BLACK).build();
				}

				if (taskDescription != null) {
					activity.setTaskDescription(taskDescription);
				}
			}
		} catch (Throwable ex) {
			// Every error, including a null title, is logged instead of being passed to the
			// caller.
			log(context, "updateTaskDescription task desc", ex);
		}
	}

	public static void log(Context activity, String text) {
		log(activity, text, null);
	}

	/**
	 * Always writes to logcat first; the file log follows only when the stored flag is true, and
	 * that flag is read again on each call.
	 */
	public static void log(Context context, String text, Throwable ex) {
		if (ex == null) {
			Log.v(LOG_TAG, text);
		} else {
			Log.w(LOG_TAG, text, ex);
		}

		SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		boolean log = sharedPreferences.getBoolean(SHARED_PREFS_KEY_LOG, false);
		if (!log) {
			return;
		}

		if (ex != null) {
			Log.w(LOG_TAG, text, ex);
		} else {
			Log.i(LOG_TAG, text);
		}
		// The file lives in the app's external files directory; if it cannot be created, the entry
		// stays only in logcat.
		File logFile = new File(context.getExternalFilesDir(null), "AppIconMgr.log");
		if (!logFile.exists()) {
			try {
				logFile.createNewFile();
			} catch (IOException e) {
				Log.e(LOG_TAG, "logFile.createNewFile", e);
				return;
			}
		}
		// The stream opens in append mode, so entries build up across calls and runs; each entry
		// is one timestamped line, with stack frames tab-indented below it when an exception is
		// given.
		try (FileOutputStream stream = new FileOutputStream(logFile, true); OutputStreamWriter writer = new OutputStreamWriter(stream)) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			String currentDateAndTime = sdf.format(new Date());
			if (ex == null) {
				writer.write("[" + currentDateAndTime + "] " + text + "\n");
			} else {
				writer.write("[" + currentDateAndTime + "] " + text + ": " + ex.getMessage() + "\n");
				for (StackTraceElement element : ex.getStackTrace()) {
					writer.write("\t" + element.toString() + "\n");
				}
			}
			writer.flush();
		} catch (IOException ioex) {
			Log.e(LOG_TAG, "log writing exception", ioex);
		}
	}

	private static SimpleDateFormat _SimpleDateFormat;

	/**
	 * The formatter is built on first use and kept afterwards; it is used only to make the
	 * scheduled time readable in log text.
	 */
	private static String _format(long dateTime) {
		if (_SimpleDateFormat == null) {
			_SimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			_SimpleDateFormat.setTimeZone(TimeZone.getDefault());
		}
		return _SimpleDateFormat.format(new Date(dateTime));
	}

	/**
	 * Runs a scheduled icon change from WorkManager using the name stored in its input data.
	 */
	public static class AppIconChangeWorker extends Worker {
		public AppIconChangeWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
			super(appContext, workerParams);
		}

		/**
		 * Requires no network and turns off the battery, charging, storage and idle requirements,
		 * so the only gate left is the initial delay.
		 */
		public static Constraints getConstraints() {
			final Constraints.Builder builder = new
					Constraints.Builder()
					.setRequiredNetworkType(NetworkType.NOT_REQUIRED)
					.setRequiresBatteryNotLow(false)
					.setRequiresCharging(false)
					.setRequiresStorageNotLow(false);
			// setRequiresDeviceIdle is only available from API 23 (M), hence the version check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				builder.setRequiresDeviceIdle(false);
			}
			return builder.build();
		}

		@NonNull
		@Override
		public ListenableWorker.Result doWork() {
			final Data inputData = getInputData();
			final Context context = getApplicationContext();

			// Without input data there is no icon name, so the work is reported as failed.
			if (inputData == null) {
				AppIconMgr.log(context, "AppIconChangeWorker.doWork called without input data.");
				return ListenableWorker.Result.failure();
			}

			final String uuid = inputData.getString(AppIconMgr.EXTRA_UUID);
			final String appIconName = inputData.getString(AppIconMgr.EXTRA_NAME);
			AppIconMgr.log(context, String.format("uuid: %s, app icon: %s", uuid, appIconName));
			AppIconMgr.log(context, "working on " + appIconName);
			// The boolean from _changeAppIcon is not checked; the worker reports success in either
			// case.
			AppIconMgr._changeAppIcon(context, appIconName);
			return ListenableWorker.Result.success();
		}
	}
}
