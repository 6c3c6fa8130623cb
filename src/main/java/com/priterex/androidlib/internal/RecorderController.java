package com.priterex.androidlib.internal;

import events.RecordingEventListener;
import events.ScreenRecorderCallback;
import events.TaskListener;

import media.util.AndroidUtils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * Starts and binds the recording service. Recording begins once the service connects, and the
 * service is unbound when its task ends.
 */
public class RecorderController implements TaskListener {

   private final String TAG = RecorderController.class.getSimpleName();

   private ScreenRecordingService screenRecordingService;
   private RecordingEventListener listener;
   private ScreenRecorderCallback settings;
   private Context context;

   private String outputPath;
   private boolean highQuality;
   private boolean audioEnabled;
   private int resultCode;
   private Intent resultData;
   private boolean micAudio;
   private String notificationTitle;

   public RecorderController(Context context, RecordingEventListener listener, ScreenRecorderCallback settingsUi) {
      this.context = context;
      this.listener = listener;
      this.settings = settingsUi;
   }

   private void bindRecordingService() {
      Log.d(TAG, "Binding recording service...");
      Intent intent = new Intent(context, ScreenRecordingService.class);
      context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
   }

   private void unbindRecordingService() {
      Log.d(TAG, "Unbinding recording service...");
      context.unbindService(serviceConnection);
      screenRecordingService = null;
   }

   private ServiceConnection serviceConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
         Log.d(TAG, "On recording service connected!");
         ScreenRecordingService.RecordingBinder binder = (ScreenRecordingService.RecordingBinder) iBinder;
         screenRecordingService = binder.getService();
         String path = outputPath;
         // A null or empty path becomes a millisecond-timestamp file in the record directory, e.g.
         // "<dir>/1234567890.mp4".
         if (path == null || path.equals("")) {
            String outDir = AndroidUtils.getRecordDir(context, false);
            path = outDir + "/" + System.currentTimeMillis() + ".mp4";
         }
         // Listeners are attached before starting, so even early setup failures are reported.
         screenRecordingService.attachListeners(listener, settings, RecorderController.this);

         // -1 is Activity.RESULT_OK; the stored int selects the recorder profile
         screenRecordingService.startRecording(
                 -1, RecorderController.this.resultData, path,
                 audioEnabled, RecorderController.this.resultCode, micAudio, highQuality, notificationTitle
         );
      }

      @Override
      public void onServiceDisconnected(ComponentName componentName) {
         Log.d(TAG, "On recording service disconnected!");
         screenRecordingService = null;
      }
   };

   @Override
   public void onTaskStarted() {
      Log.d(TAG, "Service Task Started!");
   }

   @Override
   public void onTaskEnded() {
      Log.d(TAG, "Service Task ended!");
      if (screenRecordingService != null) {
         // The path is read before unbinding, because unbinding nulls the service reference.
         outputPath = screenRecordingService.getOutputPath();
         Log.d(TAG, "Recording is available at path : " + outputPath);

         unbindRecordingService();
      }
   }

   public boolean isServiceBound() {
      return screenRecordingService != null;
   }

   public void startRecording(final String outputFilePath, boolean audioEnabled, int resultCode, final Intent data,
                              boolean micAudio, boolean highQuality, String notificationTitle) {
      outputPath = outputFilePath;

      // On Q and above, the service is also started as a foreground service, matching its
      // startForeground in onCreate.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
         Intent serviceIntent = new Intent(context, ScreenRecordingService.class);
         context.startForegroundService(serviceIntent);
      }
      // Stored for onServiceConnected, which reads these fields once binding completes.
      this.highQuality = highQuality;
      this.audioEnabled = audioEnabled;
      this.resultCode = resultCode;
      this.resultData = data;
      this.micAudio = micAudio;
      this.notificationTitle = notificationTitle;
      bindRecordingService();
   }

   public void stopRecording() {
      if (screenRecordingService != null) {
         screenRecordingService.stopRecording();
      } else {
         // With no bound service, the message text itself is passed as the failure code.
         Log.d(TAG, "Screen recording service is null. This means you don't have any active recording yet!");
         if (listener != null) {
            listener.onRecordingFailed("Screen recording service is null. This means you don't have any active recording yet!");
         }
      }
   }

}
