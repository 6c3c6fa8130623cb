/*
 * Bridges Android's SpeechRecognizer to a Unity game object. Static setters record flags, and
 * getRecognizerIntent turns them into intent extras. startRecordingAndRecognizing and
 * stopRecordingAndRecognizing post work to the UI thread of FFAPI.MainActivity, which creates,
 * starts, stops and destroys one shared recognizer. RecognitionListenerImpl forwards recognizer
 * callbacks as named events with JSON payloads through sendToUnity. After final results with auto
 * restart, or after an error in the restart set, the listener marks itself restarted and _restart
 * builds a fresh recognizer with a new listener. checkRecognitionSupport and getLanguageDetails
 * also report their answers later as events.
 */
package com.soldanor.freefireth;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognitionSupport;
import android.speech.RecognitionSupportCallback;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Locale;

public class SpeechRecognition {
	static private final String LOG_TAG = "SpeechRecognition";

	/**
	 * Target object name for Unity messages; while it is null or empty, sendToUnity drops every
	 * event instead of queuing it.
	 */
	static private String _UnitySendMessageGameObjectName = null;

	/**
	 * Flags set by the public setters. The intent-related ones are only read by
	 * getRecognizerIntent, so they take effect at the next start or restart; _Debug and
	 * _ReportRmsChanged are read on each listener callback.
	 */
	static private boolean _Debug = false;
	static private boolean _AutoRestart = false;
	static private boolean _ReportPartialResults = false;
	static private boolean _ReportRmsChanged = false;
	static private boolean _PreferOffline = false;
	static private boolean _DictationMode = false;
	static private boolean _MaximizeStandby = false;
	static private boolean _LanguageDetection = false;
	/**
	 * Null means no explicit language, which sends getRecognizerIntent down the language-detection
	 * or default-locale path.
	 */
	static private String _Locale = null;

	/**
	 * Recognizer error codes that trigger a restart instead of ending the session;
	 * setRestartOnError keeps each code at most once.
	 */
	static private ArrayList<Integer> _RestartErrors = new ArrayList<Integer>();

	static private Gson gson = new Gson();

	/**
	 * The single live recognizer: _start creates it lazily and _stop nulls it, so a restart always
	 * gets a new instance and listener.
	 */
	static private SpeechRecognizer _SpeechRecognizer = null;
	/**
	 * Set when a start is posted; cleared by a stop, a non-restarting error, or final results
	 * without auto restart.
	 */
	static private boolean _IsRecordingAndRecognizing = false;

	/**
	 * Payload for OnGetLanguageDetails; Error is set only when sending the broadcast throws,
	 * otherwise Preferred and Supported come from the result extras.
	 */
	static private class GetLanguageDetailsResult {
		@SerializedName("Error")         public String Error;
		@SerializedName("Preferred")     public String Preferred;
		@SerializedName("Supported")     public String[] Supported;
	}

	/**
	 * Payload for OnCheckRecognitionSupport; Error holds the platform error code, and each
	 * language array stays null when the platform reports no list.
	 */
	static private class CheckRecognitionSupportResult {
		@SerializedName("Error")             public int Error;
		@SerializedName("InstalledOnDevice") public String[] InstalledOnDevice;
		@SerializedName("Online")            public String[] Online;
		@SerializedName("PendingOnDevice")   public String[] PendingOnDevice;
		@SerializedName("SupportedOnDevice") public String[] SupportedOnDevice;
	}

	/**
	 * Payload for OnEvent, carrying the raw event type and its Bundle as Gson serializes them.
	 */
	static private class SpeechRecognizerEvent {
		@SerializedName("EventParams") public Bundle EventParams;
		@SerializedName("EventType")   public int EventType;
	}

	/**
	 * Stops and destroys the current recognizer at once, then posts creation of a new one to the
	 * UI thread; the old listener keeps _restarted set, so its late callbacks are ignored.
	 */
	static private void _restart() {
		_stop();

		FFAPI.MainActivity.runOnUiThread(new Runnable() { public void run() {
			_start();
		}});
	}

	static private void _start() {
		try {
			// After _stop the field is null, so this branch runs again and attaches a fresh
			// listener whose _restarted starts false.
			if ( _SpeechRecognizer == null ) {
				_SpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(FFAPI.MainActivity);
				_SpeechRecognizer.setRecognitionListener(new RecognitionListenerImpl());
			}

			Intent recognizerIntent = getRecognizerIntent();

			_SpeechRecognizer.startListening(recognizerIntent);
		} catch ( Throwable ex ) {

		}
	}

	/**
	 * Stops listening, releases the recognizer and clears the field so the next _start builds a
	 * new one; exceptions are logged, not rethrown.
	 */
	static private void _stop() {
		try {
			_SpeechRecognizer.stopListening();
			_SpeechRecognizer.destroy();
			_SpeechRecognizer = null;
		} catch ( Throwable ex ) {
			Log.e(LOG_TAG, "@stopRecordingAndRecognizing", ex);
		}
	}

	/**
	 * Asks the platform which languages work online, on device, installed or pending, using a
	 * temporary recognizer made on the UI thread. Returns true once the check is posted; the
	 * answer arrives later as OnCheckRecognitionSupport.
	 */
	public static boolean checkRecognitionSupport() {
		if ( FFAPI.MainActivity == null )
			return false;		// Fail to check - The plugin was not initialized

		// SpeechRecognizer.checkRecognitionSupport exists only from API 33, so older devices get
		// false and no event.
		if ( Build.VERSION.SDK_INT >= 33 ) {
			FFAPI.MainActivity.runOnUiThread(new Runnable() { public void run() {
				final SpeechRecognizer tempSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(FFAPI.MainActivity);
				tempSpeechRecognizer.setRecognitionListener(new RecognitionListenerImpl());
				// Callbacks run on the activity's main executor; both paths destroy the temporary
				// recognizer before reporting, so it lives for a single check.
				tempSpeechRecognizer.checkRecognitionSupport(getRecognizerIntent(), FFAPI.MainActivity.getMainExecutor(), new RecognitionSupportCallback()
					{
					public void onError(int error) {
						Log.w(LOG_TAG, "checkRecognitionSupport.onError: " + error);

						CheckRecognitionSupportResult res = new CheckRecognitionSupportResult();
						res.Error = error;

						tempSpeechRecognizer.destroy();

						sendToUnity("OnCheckRecognitionSupport", gson.toJson(res));
					}

					public void onSupportResult(@NonNull RecognitionSupport recognitionSupport)
					{
						CheckRecognitionSupportResult res = new CheckRecognitionSupportResult();

						// Zero-length array only gives toArray the element type; a non-empty list
						// gets a newly allocated array of the right size.
						String[] temp = new String[0];

						if ( recognitionSupport.getOnlineLanguages() != null )
							res.Online = recognitionSupport.getOnlineLanguages().toArray(temp);

						if ( recognitionSupport.getSupportedOnDeviceLanguages() != null )
							res.SupportedOnDevice = recognitionSupport.getSupportedOnDeviceLanguages().toArray(temp);

						if ( recognitionSupport.getInstalledOnDeviceLanguages() != null )
							res.InstalledOnDevice = recognitionSupport.getInstalledOnDeviceLanguages().toArray(temp);

						if ( recognitionSupport.getPendingOnDeviceLanguages() != null )
							res.PendingOnDevice = recognitionSupport.getPendingOnDeviceLanguages().toArray(temp);

						tempSpeechRecognizer.destroy();

						sendToUnity("OnCheckRecognitionSupport", gson.toJson(res));
					}});
				}});

			return true;	// Checking for support - Check results will be delivered asynchronously
		} else {
			return false;	// Fail to check - checkRecognitionSupport not supported
		}
	}

	/**
	 * Sends an ordered ACTION_GET_LANGUAGE_DETAILS broadcast, optionally to one package, and
	 * reports preferred and supported languages as OnGetLanguageDetails. Returns false only when
	 * the activity is missing; a failed send still returns true and reports Error in the event.
	 */
	public static boolean getLanguageDetails(String preferCallingPackage) {
		if ( FFAPI.MainActivity == null )
			return false;		// Fail to get detail information - The plugin was not initialized

		// Create a new intent
		Intent detailsIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);

		// Specify the package
		if ( preferCallingPackage != null && preferCallingPackage.length() > 0 )
			detailsIntent.setPackage(preferCallingPackage);

		try {
			FFAPI.MainActivity.sendOrderedBroadcast(
				detailsIntent,
				null,
				new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						GetLanguageDetailsResult res = new GetLanguageDetailsResult();

						// With true, getResultExtras creates an empty Bundle when no receiver set
						// one, so missing data yields null Preferred and Supported.
						final Bundle extras = getResultExtras(true);

						if ( extras != null ) {
							res.Preferred = extras.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);

							final ArrayList<String> supportedLocales = extras.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);

							// The array is assigned inside the call, so toArray fills the same
							// array the result object holds.
							if ( supportedLocales != null )
								supportedLocales.toArray(res.Supported = new String[supportedLocales.size()]);
						}

						sendToUnity("OnGetLanguageDetails", gson.toJson(res));
					}
				},
				null,
				Activity.RESULT_OK,
				null,
				null);

			return true;	// Success getting details information - Details information will be delivered through "OnGetLanguageDetails" event
		} catch ( Exception ex ) {
			GetLanguageDetailsResult res = new GetLanguageDetailsResult();
			res.Error = ex.getMessage();

			sendToUnity("OnGetLanguageDetails", gson.toJson(res));

			return true;	// The error is delivered through "OnGetLanguageDetails" event
		}
	}

	/**
	 * Builds the ACTION_RECOGNIZE_SPEECH intent from the current flags; it is called on every
	 * start, every restart and each support check. Example: with no locale set and detection on,
	 * API 34 gets the detection extras and no EXTRA_LANGUAGE, while API 33 gets EXTRA_LANGUAGE
	 * from the default locale.
	 */
	static private Intent getRecognizerIntent() {
		Intent recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

		recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, FFAPI.MainActivity.getApplication().getPackageName());

		if ( _Debug ) {
			Log.v(LOG_TAG, String.format("getRecognizerIntent: dictation mode: %b", _DictationMode));
			Log.v(LOG_TAG, String.format("getRecognizerIntent: maximize standby: %b", _MaximizeStandby));
		}

		// Dictation mode is passed as a raw extra key string, not a RecognizerIntent constant.
		if ( _DictationMode )
			recognizerIntent.putExtra("android.speech.extra.DICTATION_MODE", true);

		// Keep listening as long as possible before the recognizer finalizes
		if ( _MaximizeStandby ) {
			recognizerIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, Integer.MAX_VALUE);
			recognizerIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, Integer.MAX_VALUE);
			recognizerIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, Integer.MAX_VALUE);
		}

		if ( _PreferOffline )
			recognizerIntent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);

		// Unlike the optional flags above, this extra is always put, with either true or false.
		recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, _ReportPartialResults);

		recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

		// An explicit locale from setLocale always wins, and language detection is then never
		// requested.
		String locale = _Locale;

		if ( locale == null ) {
			// Without an explicit locale, use language detection when available, else the default locale
			if ( Build.VERSION.SDK_INT >= 34 && _LanguageDetection ) {
				// The early return skips EXTRA_LANGUAGE, leaving the recognizer to detect and
				// switch languages; these extras need API 34.
				recognizerIntent.putExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_DETECTION, true);
				recognizerIntent.putExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_SWITCH, RecognizerIntent.LANGUAGE_SWITCH_BALANCED);

				return recognizerIntent;
			} else
				locale = Locale.getDefault().toString();
		}

		// Locale.toString joins parts with an underscore, as in "en_US", while a locale from
		// setLocale is sent exactly as given.
		recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale);

		return recognizerIntent;
	}

	/**
	 * False during a restart gap, after _stop has nulled the recognizer and before the posted
	 * _start creates the next one.
	 */
	static public boolean isRecordingAndRecognizing() {
		return _SpeechRecognizer != null && _IsRecordingAndRecognizing;
	}

	/**
	 * Used only when the next recognizer intent is built, not by a session already listening.
	 */
	static public void preferOffline(boolean offline) {
		_PreferOffline = offline;
	}

	static public void reportPartialResults(boolean report) {
		_ReportPartialResults = report;
	}

	/**
	 * Read on every onRmsChanged callback, so it applies to a running session right away.
	 */
	static public void reportRmsChanged(boolean report) {
		_ReportRmsChanged = report;
	}

	/**
	 * Forwards through FFMainActivity.FFSendToUnity only once a non-empty target name is set.
	 */
	static private void sendToUnity(String event, String data) {
		if ( _UnitySendMessageGameObjectName != null && _UnitySendMessageGameObjectName.length() > 0 )
			FFMainActivity.FFSendToUnity(_UnitySendMessageGameObjectName, event, data);
	}

	/**
	 * Checked in onResults: when true, each final result is followed by a new listening session.
	 */
	static public void setAutoRestart(boolean autoRestart) {
		_AutoRestart = autoRestart;
	}

	static public void setDebug(boolean debug) {
		_Debug = debug;
	}

	static public void setDictationMode(boolean value) {
		_DictationMode = value;
	}

	static public void setLanguageDetection(boolean value) {
		_LanguageDetection = value;
	}

	/**
	 * Stores a non-empty locale and returns true; null or empty input clears the locale and
	 * returns false.
	 */
	static public boolean setLocale(String locale) {
		if ( locale != null && locale.length() > 0 ) {
			_Locale = locale;

			return true;
		} else {
			_Locale = null;

			return false;
		}
	}

	static public void setMaximizeStandby(boolean value) {
		_MaximizeStandby = value;
	}

	/**
	 * Adds or removes one error code from the restart set and returns true only when the set
	 * changed; adding code 7 twice returns true, then false.
	 */
	static public boolean setRestartOnError(int error, boolean restart) {
		if ( restart ) {
			if ( !_RestartErrors.contains(error) ) {
				_RestartErrors.add(error);

				return true;
			} else
				return false;
		} else {
			if ( _RestartErrors.contains(error) ) {
				// Integer.valueOf selects remove(Object); remove(int) would treat the code as a
				// list index.
				_RestartErrors.remove(Integer.valueOf(error));

				return true;
			} else
				return false;
		}
	}

	static public void setUnitySendMessageGameObjectName(String unitySendMessageGameObjectName) {
		_UnitySendMessageGameObjectName = unitySendMessageGameObjectName;
	}

	/**
	 * Returns true as soon as the start is posted, and also when a session is already active.
	 * Returns false only when not initialized or when posting throws.
	 */
	static public boolean startRecordingAndRecognizing() {
		if ( FFAPI.MainActivity == null )
			return false;		// Fail to start recording and recognition - The plugin was not initialized

		if ( isRecordingAndRecognizing() )
			return true;		// Already started

		try {
			FFAPI.MainActivity.runOnUiThread(new Runnable() { public void run() {
				_IsRecordingAndRecognizing = true;

				_start();
			}});

			return true;		// Success - Start recording and recognition request accepted
		} catch ( Throwable ex ) {
			Log.e(LOG_TAG, "@startRecordingAndRecognizing", ex);

			return false;		// Fail to start recording and recognition - Unknown error
		}
	}

	/**
	 * Posts a stop to the UI thread and returns true; returns false when not initialized or when
	 * no recognizer exists.
	 */
	static public boolean stopRecordingAndRecognizing() {
		Activity activity = FFAPI.MainActivity;

		if ( activity == null )
			return false;		// Fail to stop recording and recognition - The plugin was not initialized

		if ( _SpeechRecognizer != null ) {
			activity.runOnUiThread(new Runnable() { public void run() {
				_stop();

				_IsRecordingAndRecognizing = false;
			}});

			return true;		// Success - Stop recording and recognition request accepted
		} else {
			return false;		// Fail to stop recording and recognition - Speech recognizer is null
		}
	}

	/**
	 * Asks the platform whether any recognition service is available for the activity's context.
	 */
	public static boolean supportSpeechRecognition() {
		return SpeechRecognizer.isRecognitionAvailable(FFAPI.MainActivity);
	}

	/**
	 * Handles callbacks for one recognizer. After it triggers a restart it sets _restarted and
	 * ignores later speech, result, event and error callbacks, since the replacement recognizer
	 * has its own listener. onRmsChanged and onLanguageDetection do not check the flag.
	 */
	static private class RecognitionListenerImpl implements RecognitionListener {
		private boolean _restarted = false;

		/**
		 * Debug-only verbose log tagged with this listener's hashCode, which tells the old and new
		 * listeners apart across restarts.
		 */
		private void Log(String s) {
			if ( _Debug )
				Log.v(LOG_TAG, String.format("@RecgonitionListnerImpl(%d) %s", hashCode(), s));
		}

		public void onBeginningOfSpeech() {
			if ( _restarted ) {
				Log("onBeginningOfSpeech: _restarted");

				return;
			}

			sendToUnity("OnSpeechStarted", "");
		}

		public void onBufferReceived(byte[] buffer)
		{
		}

		public void onEndOfSpeech() {
			if ( _restarted ) {
				Log("onEndOfSpeech: _restarted");

				return;
			}

			sendToUnity("OnSpeechStopped", "");

			// With auto restart, the restart waits for the final results so they still reach Unity.
		}

		public void onError(int error)
		{
			Log("onError: " + error);

			if ( _restarted ) {
				Log("onError: _restarted");

				return;
			}

			// The error code is sent as decimal text before deciding whether to restart.
			sendToUnity("OnError", "" + error);

			// A listed code restarts the session and leaves _IsRecordingAndRecognizing true; any
			// other code ends the session.
			if ( !_restarted && _RestartErrors.contains(error) ) {
				Log("onError: restarting");

				// Set before _restart so callbacks the old recognizer delivers during teardown are
				// ignored.
				_restarted = true;

				_restart();
			} else
				_IsRecordingAndRecognizing = false;
		}

		public void onEvent(int eventType, Bundle params) {
			if ( _restarted ) {
				Log("onEvent: _restarted");

				return;
			}

			SpeechRecognizerEvent speechRecognizerEvent = new SpeechRecognizerEvent();
			speechRecognizerEvent.EventType = eventType;
			speechRecognizerEvent.EventParams = params;

			// Gson serializes the Bundle passed in by the recognizer as it stands.
			String json = gson.toJson(speechRecognizerEvent);

			Log("onEvent: " + json);

			sendToUnity("OnEvent", json);
		}

		public void onLanguageDetection(@NonNull Bundle results) {
			ArrayList<String> topLocaleAlternatives = results.getStringArrayList(SpeechRecognizer.TOP_LOCALE_ALTERNATIVES);

			// Only the detected_language string is sent; if the key is missing, getString returns
			// null and that null is passed on.
			sendToUnity("OnLanguageDetection", results.getString("detected_language"));
		}

		public void onPartialResults(Bundle partialResults) {
			if ( _restarted ) {
				Log("onPartialResults: _restarted");

				return;
			}

			final ArrayList<String> results = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

			// A null list sends nothing here, while onResults still sends a payload with Results
			// left null.
			if ( results != null ) {
				RecognitionResults res = new RecognitionResults();
				results.toArray(res.Results = new String[results.size()]);

				sendToUnity("OnPartialResults", gson.toJson(res));
			}
		}

		public void onReadyForSpeech(Bundle params)
		{
			if ( _restarted ) {
				Log("onReadyForSpeech: _restarted");

				return;
			}

			// The readiness Bundle goes to Unity serialized as Gson renders it.
			sendToUnity("OnReadyForSpeech", gson.toJson(params));
		}

		public void onResults(Bundle results) {
			if ( _restarted ) {
				Log("onResults: _restarted");

				return;
			}

			final ArrayList<String> resultList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

			RecognitionResults recognitionResults = new RecognitionResults();

			// A null list leaves Results null, and Gson's default output then omits the field.
			if ( resultList != null )
				resultList.toArray(recognitionResults.Results = new String[resultList.size()]);

			String json = gson.toJson(recognitionResults);

			Log("onResults: " + json);

			sendToUnity("OnResults", json);

			// With auto restart, each final result is reported first and a new session follows;
			// without it, the session ends here.
			if ( _AutoRestart && !_restarted ) {
				Log("onResults: restarting");

				_restarted = true;

				_restart();
			} else
				_IsRecordingAndRecognizing = false;
		}

		/**
		 * Reports the level as decimal text, and only when _ReportRmsChanged is on.
		 */
		public void onRmsChanged(float rmsdB) {
			if ( _ReportRmsChanged )
				sendToUnity("OnRmsChanged", "" + rmsdB);
		}

		/**
		 * Payload for OnPartialResults and OnResults, holding the recognized strings in the
		 * recognizer's order.
		 */
		private static class RecognitionResults {
			@SerializedName("Results") public String[] Results;
		}
	}
}
