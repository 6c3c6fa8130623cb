/*
 * Reads the job's id, resource and work type from its input data and rejects any type but 1. It
 * then streams the file into WallpaperManager and reports every outcome through
 * WallpaperMgr.onSetWallpaper before returning.
 */
package com.ixtefen.opsysext.media;

import android.app.WallpaperManager;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Sets the wallpaper that WallpaperMgr.setWallpaper scheduled and reports through
 * WallpaperMgr.onSetWallpaper. Work type 1: resource is the path of an image file, target the
 * WallpaperManager flags.
 */
public class WallpaperWorker extends Worker {
	public WallpaperWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
		super(appContext, workerParams);
	}

	@NonNull
	@Override
	public ListenableWorker.Result doWork() {
		final Data inputData = getInputData();
		final long id = inputData.getLong("id", 0);
		final String resource = inputData.getString("resource");
		final int workType = inputData.getInt("work_type", 0);

		// A missing work_type reads as 0 and is rejected as unknown.
		if (workType != 1) {
			WallpaperMgr.onSetWallpaper(id, resource, "unknown work_type: " + workType);
			return ListenableWorker.Result.failure();
		}
		// A null resource makes the FileInputStream constructor throw, so it ends in the catch as
		// a failure; the stream is closed on every path.
		try (InputStream stream = new FileInputStream(resource)) {
			// A null crop hint uses the whole image, and target defaults to FLAG_SYSTEM when the
			// input has none.
			WallpaperManager.getInstance(getApplicationContext()).setStream(stream, null, true, inputData.getInt("target", WallpaperManager.FLAG_SYSTEM));
		} catch (Exception e) {
			// errorMsg is null when the exception has no message; both failure paths return
			// failure(), not retry().
			WallpaperMgr.onSetWallpaper(id, resource, e.getMessage());
			return ListenableWorker.Result.failure();
		}
		WallpaperMgr.onSetWallpaper(id, resource, "");
		return ListenableWorker.Result.success();
	}
}
