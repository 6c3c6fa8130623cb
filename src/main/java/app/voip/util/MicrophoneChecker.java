package app.voip.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;

import androidx.core.content.ContextCompat;

import java.io.IOException;

import com.zalsabex.sdk.helper.Logger;

/**
 * Detects whether the microphone is available and permitted.
 */
public abstract class MicrophoneChecker {
	/**
	 * Returns false if the platform has no system microphone.
	 */
	public static boolean hasMicrophoneFeature(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
	}

	/**
	 * True iff the RECORD_AUDIO permission is currently granted.
	 */
	public static boolean hasRecordPermission(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
			== PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Returns true when the microphone exists, the RECORD_AUDIO permission is
	 * granted, and a recorder can actually be constructed and prepared.
	 * Exceptions while setting up the recorder are logged and yield false.
	 */
	public static boolean isMicrophoneAvailable(Context context) {
		// Cheapest checks first; a recorder is built only when the feature and the permission are
		// both present.
		if (!hasMicrophoneFeature(context)) {
			Logger.forTag("MicrophoneStatusChecker").info("Device has no microphone");
			return false;
		}
		if (!hasRecordPermission(context)) {
			Logger.forTag("MicrophoneStatusChecker").info("No RECORD_AUDIO permission");
			return false;
		}
		MediaRecorder recorder = null;
		try {
			recorder = new MediaRecorder();
			// MediaRecorder requires this order: source, then output format, then encoder.
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			// Output goes to /dev/null, so preparing creates no file.
			recorder.setOutputFile("/dev/null");
			recorder.prepare();
			return true;
		} catch (IOException error) {
			Logger.forTag("MicrophoneStatusChecker").error(error);
			return false;
		} catch (Exception error) {
			Logger.forTag("MicrophoneStatusChecker").error(error);
			return false;
		} finally {
			// Runs after return true as well, so the check never keeps the recorder. A failure
			// here is logged without changing the result.
			if (recorder != null) {
				try {
					recorder.release();
				} catch (Exception error) {
					Logger.forTag("MicrophoneStatusChecker").error(error);
				}
			}
		}
	}
}
