package com.priterex.androidlib.internal;

import app.recorder.RecorderProfile;

import events.RecordingEventListener;
import events.ScreenRecorderCallback;
import events.TaskListener;

import media.AudioDumpController;
import config.AudioSource2;

import media.util.AndroidUtils;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.soldanor.freefireth.NotificationChannels;

import java.io.IOException;

/**
 * Bound foreground service. Capture starts only after the host activity resumes following the
 * permission dialog, or after a 1500 ms fallback.
 */
public class ScreenRecordingService extends Service {

   private final String TAG = ScreenRecordingService.class.getSimpleName();
   private final String CHANNEL_ID = "Screen Recording Service Channel Id";
   private final String CHANNEL_NAME = "Screen Recording Service Channel";
   private final int NOTIFICATION_ID = 1;

   private Application.ActivityLifecycleCallbacks activityCallbacks;
   private Runnable resumeWatchRunnable;

   /**
    * Set while a capture is pending; the capture runnable checks and clears it, so it runs at most
    * once per schedule.
    */
   private boolean captureScheduled;

   private RecordingBinder recordingBinder = new RecordingBinder();
   private MediaProjection mediaProjection;
   private MediaRecorder mediaRecorder;
   private VirtualDisplay virtualDisplay;
   private ProjectionCallback projectionCallback;
   private RecordingEventListener listener;
   private TaskListener taskListener;
   private ScreenRecorderCallback settings;
   private String notificationTitle;

   /**
    * Becomes true only after mediaRecorder.start() succeeds; the failure path uses it to decide
    * whether stop() is needed.
    */
   boolean recordingActive = false;
   private String outputPath;

   /**
    * Lifecycle callbacks and the delayed capture runnables all run on the main thread through this
    * handler.
    */
   private final Handler mainHandler = new Handler(Looper.getMainLooper());

   public class RecordingBinder extends Binder {

      public ScreenRecordingService getService() {
         return ScreenRecordingService.this;
      }
   }

   private void stopRecorder() {
      // Cleared first so a pending capture cannot start after the recording was asked to stop.
      captureScheduled = false;
      unregisterCallbacks();
      if (mediaRecorder != null) {
         try {
            // stop() can throw, for example when the recorder never started; the exception is only
            // logged.
            mediaRecorder.stop();
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }
   }

   /**
    * May run repeatedly; both fields are nulled, so later calls do nothing.
    */
   private void unregisterCallbacks() {
      if (activityCallbacks != null) {
         try {
            getApplication().unregisterActivityLifecycleCallbacks(activityCallbacks);
         } catch (Throwable ignore) {}
         activityCallbacks = null;
      }
      if (resumeWatchRunnable != null) {
         mainHandler.removeCallbacks(resumeWatchRunnable);
         resumeWatchRunnable = null;
      }
   }

   private void cleanup() {
      Log.d(TAG, "Screen recording cleanup");
      captureScheduled = false;
      unregisterCallbacks();
      // The display and projection are released only inside this branch, that is, only while a
      // recorder exists.
      if (mediaRecorder != null) {
         mediaRecorder.reset();
         mediaRecorder.release();
         mediaRecorder = null;
         if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
         }
         if (mediaProjection != null) {
            // Unregister before stop(), so stopping does not trigger onStop and run cleanup a
            // second time.
            mediaProjection.unregisterCallback(projectionCallback);
            mediaProjection.stop();
            mediaProjection = null;
         }
      }

      if (taskListener != null){
         taskListener.onTaskEnded();
      }

      // Passing true also removes the recording notification.
      stopForeground(true);
      stopSelf();
   }

   private class ProjectionCallback extends MediaProjection.Callback {

      /**
       * Called when the projection ends, whether from stop() or from outside, and tears everything
       * down.
       */
      @Override
      public void onStop() {
         Log.d(TAG, "Media recorder stopped");
         cleanup();
      }
   }

   private Notification createNotification() {
      NotificationChannel notificationChannel =
              NotificationChannels.create(CHANNEL_ID, CHANNEL_NAME,
                      NotificationManager.IMPORTANCE_MIN);
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      // Without a NotificationManager this returns null, and that null goes to startForeground.
      if (notificationManager == null) {
         return null;
      }
      notificationManager.createNotificationChannel(notificationChannel);

      // The icon is looked up by name at runtime; the id is 0 when no such resource exists.
      int id = getResources().getIdentifier("tortenia_service_icon", "raw", getPackageName());
      Log.d("Icon id : ", id+"");

      Notification.Builder builder = AudioDumpController.newNotificationBuilder(this, CHANNEL_ID)
              .setCategory(Notification.CATEGORY_SERVICE)
              .setSmallIcon(id)
              .setContentTitle(notificationTitle);
      return builder.build();
   }

   private void handleRecordingFailure(String errCode) {
      // stop() is attempted only if start() succeeded; the listener is told before resources are
      // released.
      if (recordingActive) {
         stopRecorder();
      }

      if (listener != null) {
         listener.onRecordingFailed(errCode);
      }

      cleanup();
   }

   /**
    * Defers display creation until the host activity resumes, plus a 200 ms grace period, or until
    * the 1500 ms fallback fires.
    */
   private void scheduleVirtualDisplay(final int width, final int height, final int dpi) {
      captureScheduled = true;
      final Application app = getApplication();

      final Runnable captureRunnable = new Runnable() {
         @Override
         public void run() {
            if (!captureScheduled) return;
            // Whichever path arrives first, resume or timeout, wins; clearing the flag and
            // callbacks turns the other into a no-op.
            captureScheduled = false;
            unregisterCallbacks();

            try {
               // cleanup may have released these while the capture was waiting.
               if (mediaProjection == null || mediaRecorder == null) {
                  Log.w(TAG, "Skip VirtualDisplay setup: projection or recorder already released.");
                  return;
               }

               // The display feeds the recorder's surface, so it is created before start().
               setupVirtualDisplay(width, height, dpi);
               mediaRecorder.start();
               recordingActive = true;

               if (listener != null) listener.onRecordingStarted();
               if (taskListener != null) taskListener.onTaskStarted();
            } catch (Exception e) {
               e.printStackTrace();
               // Reports the failure and releases the recorder, display and projection.
               handleRecordingFailure("UNKNOWN");
            }
         }
      };

      activityCallbacks = new Application.ActivityLifecycleCallbacks() {
         @Override public void onActivityResumed(Activity activity) {
            String activityName = activity.getClass().getName();

            // skip MediaProjection permission activities
            if (activityName.contains("MediaProjectionPermission")) {
               return;
            }

            Log.d(TAG, "Detected host activity resumed: " + activityName
                    + ", will create VirtualDisplay after grace period.");

            // Each resume restarts the 200 ms delay, so only the last resume in a burst triggers
            // capture.
            mainHandler.removeCallbacks(captureRunnable);
            mainHandler.postDelayed(captureRunnable, 200);
         }

         // 其他空方法
         @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
         @Override public void onActivityStarted(Activity activity) {}
         @Override public void onActivityPaused(Activity activity) {}
         @Override public void onActivityStopped(Activity activity) {}
         @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
         @Override public void onActivityDestroyed(Activity activity) {}
      };
      app.registerActivityLifecycleCallbacks(activityCallbacks);

      // fallback：如果 1.5 秒内没有 resumed 回调进来，就直接执行 captureRunnable
      resumeWatchRunnable = new Runnable() {
         @Override
         public void run() {
            Log.w(TAG, "Resume watch timed out after 1500ms; creating VirtualDisplay anyway.");
            captureRunnable.run();
         }
      };

      // If a resume-triggered capture runs first, unregisterCallbacks removes this fallback.
      mainHandler.postDelayed(resumeWatchRunnable, 1500);
   }

   private void setupMediaProjection(int resultCode, Intent data) {
      Log.d(TAG, "Setup media projection");
      projectionCallback = new ProjectionCallback();
      MediaProjectionManager mediaProjectionManager =
              (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
      mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
      // Callbacks are delivered on the main thread, the same thread as cleanup's other callers on
      // that thread.
      mediaProjection.registerCallback(projectionCallback, new Handler(Looper.getMainLooper()));
   }

   /**
    * Throws IOException from prepare(); the caller reports any failure as "UNKNOWN".
    */
   private void setupMediaRecorder(RecorderProfile params, String outputFilePath, boolean audioEnabled, boolean micAudio) throws IOException {
      Log.d(TAG, "Setup media recorder");

      mediaRecorder = new MediaRecorder();
      mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
         @Override
         public void onInfo(MediaRecorder mr, int what, int extra) {
            Log.e("ScreenRecorderFragment", "onInfo - what : "+what+" extra : "+extra);
            if (what == 800) //MAX_DURATION_REACHED
               stopRecording();
         }
      });
      mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
         @Override
         public void onError(MediaRecorder mr, int what, int extra) {
            Log.e("ScreenRecorderFragment", "onError - what : "+what+" extra : "+extra);
            handleRecordingFailure("UNKNOWN");
         }
      });

      // The parent directory must exist before the recorder opens the output file.
      AndroidUtils.ensureParentDir(outputFilePath);

      // Remembered so stopRecording and getOutputPath can report where the file went.
      outputPath = outputFilePath;
      mediaRecorder.setOutputFile(outputFilePath);
      if (audioEnabled) {
         // The microphone uses CAMCORDER; otherwise VOICE_RECOGNITION is selected.
         mediaRecorder.setAudioSource(micAudio ? MediaRecorder.AudioSource.CAMCORDER : MediaRecorder.AudioSource.VOICE_RECOGNITION);
      }

      // Video comes from the recorder's input surface, which the virtual display draws into.
      mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
      mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      mediaRecorder.setVideoEncodingBitRate(params.bitRate);
      mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
      mediaRecorder.setVideoFrameRate(params.frameRate);
      mediaRecorder.setVideoSize(params.width, params.height);

      if (audioEnabled) {
         // Stereo AAC at 128 kbps with a 96 kHz sample rate.
         mediaRecorder.setAudioChannels(2);
         mediaRecorder.setAudioEncodingBitRate(128000);
         mediaRecorder.setAudioSamplingRate(96000);
         mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
      }


      // Must follow all setters; getSurface is valid only after prepare.
      mediaRecorder.prepare();
   }

   private void setupVirtualDisplay(int width, int height, int dpi) {
      Log.d(TAG, "Setup virtual display " + " width= " + width + "  height = " + height);

      // Size comes from the recorder profile, not the screen; only the dpi is taken from the
      // device.
      virtualDisplay = mediaProjection.createVirtualDisplay(
              "Screen Recording", width, height, dpi,
              DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR | DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION,
              mediaRecorder.getSurface(), null, null);
   }

   /**
    * Setup runs on a new thread. sourceIndex indexes AudioSource2.values(); an out-of-range index
    * throws and is reported as "UNKNOWN".
    */
   public void startRecording(int resultCode, Intent data,
                              final String outputFilePath, final boolean audioEnabled, final int sourceIndex,
                              final boolean micAudio, final boolean highQuality, String notificationTitle) {
      this.notificationTitle = notificationTitle;
      recordingActive = false;
      Runnable recordingRunnable = new Runnable() {
         @Override
         public void run() {
            try {
               RecorderProfile profile = RecorderProfile.getRecorderProfile(ScreenRecordingService.this, AudioSource2.values()[sourceIndex], highQuality);
               if (profile != null) {
                  // The caller's settings receive the profile's bitrate and frame rate before
                  // capture starts.
                  if (settings != null) {
                     settings.setVideoBitRate(profile.bitRate);
                     settings.setVideoFrameRate(profile.frameRate);
                  }

                  // A null projection makes registerCallback throw, and that ends in "UNKNOWN".
                  setupMediaProjection(resultCode, data);
                  // audio is always recorded off here, whatever audioEnabled says
                  setupMediaRecorder(profile, outputFilePath, false, micAudio);
                  int width = profile.width;
                  int height = profile.height;
                  int densityDpi = AndroidUtils.getScreenDpi(ScreenRecordingService.this);
                  // Called from the worker thread; the capture itself runs later on the main
                  // handler.
                  scheduleVirtualDisplay(width, height, densityDpi);
               } else if (listener != null) {
                  listener.onRecordingFailed("RECORD_PROFILE_UNAVAILABLE");
               }
            } catch (Exception ex) {
               ex.printStackTrace();
               if (listener != null) {
                  listener.onRecordingFailed("UNKNOWN");
               }
            }
         }
      };
      Thread recordingThread = new Thread(recordingRunnable);
      recordingThread.start();
   }

   /**
    * Runs on the main thread. The listener gets stopped and then available with the path, before
    * resources are released.
    */
   public void stopRecording() {
      Log.d(TAG, "Stop recording");
      Runnable stopRecordingRunnable = new Runnable() {
         @Override
         public void run() {
            stopRecorder();
            if (listener != null) {
               listener.onRecordingStopped();
               listener.onRecordingAvailable(outputPath);
            }

            cleanup();
         }
      };
      mainHandler.post(stopRecordingRunnable);
   }

   @Override
   public IBinder onBind(Intent intent) {
      return recordingBinder;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // On Q and above, the service enters the foreground with the media projection type as soon
      // as it is created.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
         startForeground(NOTIFICATION_ID, createNotification(),
                 ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
      }
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      Log.d(TAG, "Destroying service");
   }

   public String getOutputPath() {
      return outputPath;
   }

   /**
    * Must be called before startRecording, otherwise setup failures reach no listener.
    */
   public void attachListeners(RecordingEventListener listener, ScreenRecorderCallback settings, TaskListener taskListener) {
      this.listener = listener;
      this.settings = settings;
      this.taskListener = taskListener;
   }
}
