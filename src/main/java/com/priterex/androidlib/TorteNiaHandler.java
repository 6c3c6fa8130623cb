/*
 * Bridges a Unity game to Android screen recording, audio encoding, media storage and video
 * playback, and sends every result back to one ReplayKitCallback listener. A single lazily created
 * instance records video through either a RecorderController, after a screen-capture permission
 * request, or an EncoderBridge, which starts directly. Microphone audio goes to a separate
 * AacEncoder. A recording finishes in two halves: the video file arrives through
 * onRecordingAvailable, and, when real audio is being encoded, onAudioEncodeComplete follows. Only
 * when both have arrived does a background task mux them into the path given to stopRecording and
 * report "path|bytes|seconds". State lives in plain fields shared by the caller's thread and
 * worker threads.
 */
package com.priterex.androidlib;

import listener.MuxListener;
import listener.PermissionCallback;
import app.callback.PermissionResultListener;
import callback.PrepareRecordingCallback;
import events.RecordingEventListener;
import callback.ReplayKitCallback;
import events.ScreenRecorderCallback;
import listener.VideoPlayerListener;
import callback.VideoSettingsListener;

import app.capture.AacEncoder;
import config.AudioSource2;
import app.capture.ScreenCaptureFragment;

import app.recorder.RecorderProfile;

import video.VideoPlayer;

import com.priterex.androidlib.internal.RecorderController;

import media.util.AndroidUtils;
import media.util.MediaStoreUtils;
import media.util.MuxerHelper;

import tortenia.UnityTorteNiaListener;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Receives the recorder, muxer, audio-encoder and video-player callbacks and forwards them to one
 * TorteNiaListener. It also owns the recording paths, the mux step, gallery saving and playback.
 */
public class TorteNiaHandler implements VideoSettingsListener, RecordingEventListener, MuxListener, VideoPlayerListener, ScreenRecorderCallback {
    /**
     * Log tag used by every log line in this class.
     */
    private static final String TAG = TorteNiaHandler.class.getSimpleName();

    /**
     * mContext and mActivity both hold the Unity current activity taken at construction. Later
     * code casts mContext to Activity, so it must be one.
     */
    private Context mContext;
    private Activity mActivity;
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static TorteNiaHandler INSTANCE = null;
    private RecorderController screenRecorderController;
    private EncoderBridge encoderBridge;
    /**
     * Receives every forwarded event. Each forwarding method checks it for null first, so events
     * with no listener are dropped.
     */
    private ReplayKitCallback mListener;
    private String mRecordingServiceMessage;
    private ScreenCaptureFragment screenRecorderPermissionFragment;
    /**
     * Callers waiting on one screen-capture permission request. The first entry starts the
     * request, and notifyPrepareRecordingListeners answers all of them and empties the list.
     */
    private ArrayList<PrepareRecordingCallback> prepareListeners = new ArrayList<PrepareRecordingCallback>();
    private boolean mMicrophoneEnabled;
    private boolean mPrioritiseAppAudioWhenUsingMicrophone;
    /**
     * mRecordingPath is the raw video file: set on start, replaced by onRecordingAvailable, and
     * nulled on failure or discard. mAudioPath is set only when the AacEncoder started.
     * mSandboxVideoPath is the mux output from stopRecording and is cleared once the mux task
     * reports.
     */
    private String mRecordingPath, mAudioPath, mSandboxVideoPath;

    // ========== EncoderBridge 模式标志位 ==========
    private boolean useEncoderBridge;
    /**
     * True from a successful encoderBridge.start until stopRecording. isRecording reads it, so it
     * blocks a second start in this mode.
     */
    private boolean encoderBridgeRecording;
    // ==============================================

    private VideoPlayer mVideoPlayer;

    /**
     * Bit rate passed to MuxerHelper. It is set through the VideoSettingsListener setter, or from
     * the RecorderProfile in EncoderBridge mode.
     */
    private int mVideoBitRate;

    /**
     * Frame rate passed to MuxerHelper, set in the same two ways as the bit rate.
     */
    private float mVideoFrameRate;
    /**
     * Set when the video file is ready. Together with isAudioEncodeComplete it gates
     * SendRecordingAvailableCallback, and onRecordingStarted resets both flags.
     */
    private boolean isRecordingAvailable = false;
    /**
     * Set when the AacEncoder reports it has finished. Without real audio this flag is not
     * consulted.
     */
    private boolean isAudioEncodeComplete = false;
    private AacEncoder audioEncode;
    /**
     * True while startRecording waits for the permission result, so a second start in that window
     * is ignored.
     */
    private boolean startRecordingRequestProcessing;

    /**
     * mContext must be assigned before the RecorderController and EncoderBridge are built, because
     * both receive it. The controller gets this instance twice, once as settings listener and once
     * as recording event listener.
     */
    private TorteNiaHandler() {
        setListener(new UnityTorteNiaListener());
        mContext = UnityPlayer.currentActivity;
        mActivity = (Activity) mContext;
        screenRecorderController = new RecorderController(mContext, this, this);
        encoderBridge = new EncoderBridge(mActivity);
    }

    /**
     * Fires the mux only once both halves are in. For example, with the microphone on,
     * onRecordingAvailable arrives first and returns here. Later onAudioEncodeComplete sets its
     * flag, calls again, and the mux starts. With no real audio, only the video flag matters.
     */
    private void SendRecordingAvailableCallback() {
        if (!isRecordingAvailable) {
            return;
        }
        if (isRealRecordAudio() && !isAudioEncodeComplete) {
            return;
        }
        stopRecordingToSandbox();
    }

    /**
     * Runs the no-argument discardRecording on a fresh thread, so deleting files and updating the
     * media store stay off the caller's thread.
     */
    private void discardRecordingAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                discardRecording();
            }
        }).start();
    }

    /**
     * Builds the instance on the first call, which needs UnityPlayer.currentActivity already set.
     * Every later call returns that same object.
     */
    public static TorteNiaHandler getInstance() {
        if(INSTANCE == null) {
            INSTANCE = new TorteNiaHandler();
        }
        return INSTANCE;
    }

    public void setListener(ReplayKitCallback listener) {
        mListener = listener;
    }

    /**
     * Always returns true, so the callers that test it always take their available branch.
     */
    public static boolean isRecordingApiAvailable() {
        return true;
    }

    @Override
    public void onInitialiseSuccess() {
        if (mListener != null) {
            mListener.onInitialiseSuccess();
        }
    }

    @Override
    public void onInitialiseFailed(String errorCode) {
        if (mListener != null) {
            mListener.onInitialiseFailed(errorCode);
        }
    }

    /**
     * The flags are reset after notifying, so a new recording waits for new video and audio
     * signals rather than reusing the last ones.
     */
    @Override
    public void onRecordingStarted() {
        Log.d(TAG, "On recording started.");
        if (mListener != null) {
            mListener.onRecordingStarted();
        }
        isRecordingAvailable = false;
        isAudioEncodeComplete = false;
    }

    @Override
    public void onRecordingStopped() {
        Log.d(TAG, "On recording stopped.");
        if (mListener != null) {
            mListener.onRecordingStopped();
        }
    }

    /**
     * Nulling the path makes isPreviewAvailable false and makes preview and share skip the failed
     * file.
     */
    @Override
    public void onRecordingFailed(String errorMessage) {
        Log.d(TAG, "onRecordingFailed : " + errorMessage);
        mRecordingPath = null;
        if (mListener != null) {
            mListener.onRecordingFailed(errorMessage);
        }
    }

    /**
     * The argument is the "path|bytes|seconds" string from getSandboxVideoInfo, or just the path
     * if its metadata could not be read.
     */
    public void onRealRecordingAvailable(String sandboxVideoInfo) {
        Log.d(TAG, "onRealRecordingAvailable : " + sandboxVideoInfo);
        if (mListener != null) {
            mListener.onRecordingAvailable(sandboxVideoInfo);
        }
    }

    /**
     * Stores the finished video path and tries to complete. In EncoderBridge mode stopRecording
     * calls this itself with the path given at start.
     */
    @Override
    public void onRecordingAvailable(String path) {
        Log.d(TAG, "onRecordingAvailable : " + path);
        mRecordingPath = path;
        isRecordingAvailable = true;
        SendRecordingAvailableCallback();
    }

    /**
     * A path is kept from start until failure or discard.
     */
    public boolean isPreviewAvailable() {
        return mRecordingPath != null;
    }

    @Override
    public void onMuxerProgress(final int progress) {
        if (mListener != null) {
            mListener.onMuxerProgress(progress);
        }
    }

    @Override
    public void onMuxerStart() {
        Log.d(TAG, "On Muxer Start");
        if (mListener != null) {
            mListener.onMuxerStart();
        }
    }

    @Override
    public void onMuxerEnd() {
        Log.d(TAG, "On Muxer End");
        if (mListener != null) {
            mListener.onMuxerEnd();
        }
    }

    @Override
    public void onPrepareRecordingSuccess(){
        Log.d(TAG, "On prepare recording success");
        if(mListener != null) {
            mListener.onPrepareRecordingSuccess();
        }
    }

    @Override
    public void onPreviewSaveSuccess(String savePath) {
        Log.d(TAG, "On preview save success: " + savePath);
        if (mListener != null) {
            mListener.onPreviewSaveSuccess(savePath);
        }
    }

    @Override
    public void onPreviewSaveFailed(String reason) {
        Log.d(TAG, "On preview save failed : " + reason);
        if (mListener != null) {
            mListener.onPreviewSaveFailed(reason);
        }
    }

    /**
     * Call this to stop recording
     */
    public void stopRecording(String outputPath) {
        // The audio encoder is stopped and dropped before the video. After this, writeAudioData
        // and writeAudioPauseTime do nothing. outputPath is saved as the mux target that
        // stopRecordingToSandbox reads later.
        Log.d(TAG, "Stop Recording");
        if(isRecordingApiAvailable()) {
            if(audioEncode!=null){
                audioEncode.stopEncoding();
                audioEncode = null;
            }
            mSandboxVideoPath = outputPath;

            // ========== EncoderBridge 模式：直接停止 ==========
            if (encoderBridgeRecording && encoderBridge != null) {
                // EncoderBridge mode stops synchronously and raises the stopped and available
                // events here, using the path stored at start, because the controller was never
                // started in this mode.
                encoderBridge.stop();
                encoderBridgeRecording = false;
                onRecordingStopped();
                onRecordingAvailable(mRecordingPath);
                return;
            }
            // ================================================

            if(screenRecorderController != null) {
                // In controller mode the stopped and available events arrive later through this
                // object's callbacks.
                screenRecorderController.stopRecording();
            }
        }
        else {
            if(mListener != null)
                mListener.onRecordingFailed("API_UNAVAILABLE");
        }
    }

    /**
     * Runs the mux and the reporting on a worker thread, because muxing reads and writes whole
     * files.
     */
    private void stopRecordingToSandbox(){
        Log.d(TAG, String.format("stopRecordingToSandbox  video-> %s  audio->%s   output->%s", mRecordingPath, mAudioPath, mSandboxVideoPath));

        final Runnable muxtask = new Runnable() {
            @Override
            public void run() {
                // isMuxSuccess stays false when there is no real audio, when the mux returns
                // false, or when it throws. In each of those cases the raw video path is reported
                // instead of the sandbox path. For example, with the microphone off, the path
                // reported is mRecordingPath unchanged.
                boolean isMuxSuccess = false;
                if(isRealRecordAudio()){
                    try {
                        isMuxSuccess = MuxerHelper.muxVideoAudio(mRecordingPath,mAudioPath,mSandboxVideoPath,
                                mVideoBitRate, mVideoFrameRate,TorteNiaHandler.this);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                String filePah = mSandboxVideoPath;
                if(!isMuxSuccess){
                    filePah = mRecordingPath;
                }
                // If both the sandbox path and the recording path are empty, the recording is
                // reported as failed rather than sending an empty result.
                if (AndroidUtils.isEmpty(filePah)) {
                    onRecordingFailed("FILEPATH_FAILED");
                    return;
                }
                String realRecordingAvailable = getSandboxVideoInfo(filePah);
                onRealRecordingAvailable(realRecordingAvailable);
                // Cleared so that the next recording needs a new output path from stopRecording.
                mSandboxVideoPath = null;
            }
        };
        // Each call creates a new cached thread pool for this single task.
        Executors.newCachedThreadPool().execute(muxtask);
    }

    /**
     * Audio counts only when the microphone flag is on and setAudio managed to start the encoder,
     * which is the point where mAudioPath is set.
     */
    private boolean isRealRecordAudio(){
        return mMicrophoneEnabled && !AndroidUtils.isEmpty(mAudioPath);
    }

    /**
     * Builds "path|bytes|seconds". The longest track duration, in microseconds, is divided down to
     * whole seconds, dropping any fraction, with a floor of 1. For example, 2,500,000 µs gives 2,
     * and 400,000 µs gives 0, which becomes 1. On any exception it returns the bare path.
     */
    private String getSandboxVideoInfo(String sandboxVideoPath){

        try {
            MediaExtractor mediaExtractor = new MediaExtractor();
            mediaExtractor.setDataSource(sandboxVideoPath);
            long videoDurationUs = 0L;
            for (int i = 0;i < mediaExtractor.getTrackCount();i++){
                MediaFormat mediaFormat = mediaExtractor.getTrackFormat(i);
                // Tracks without a duration key are skipped, so a file where no track has one ends
                // up at the floor of 1 second.
                if(mediaFormat.containsKey(MediaFormat.KEY_DURATION)){
                    long durationUs = mediaFormat.getLong(MediaFormat.KEY_DURATION);
                    if(durationUs > videoDurationUs){
                        videoDurationUs = durationUs;
                    }
                }
            }
            long videoDuration = videoDurationUs / 1000000L;
            if (videoDuration <= 0) {
                videoDuration = 1;
            }
            File file = new File(sandboxVideoPath);
            // File.length returns 0 for a missing file, so the size field can be 0 even when
            // extraction succeeded.
            long length = file.length();
            String filePath = "" + sandboxVideoPath + "|" + length + "|"
                    + videoDuration;
            Log.d(TAG, String.format("getSandboxVideoInfo success filePath->%s", filePath));
            return  filePath;

        }catch (Exception e){
            Log.d(TAG, String.format("getSandboxVideoInfo failed filePath = %s", sandboxVideoPath));
            e.printStackTrace();
        }
        return  sandboxVideoPath;
    }

    /**
     * Returns true only if the file existed and delete was called; the result of delete itself is
     * not checked. An empty path, a missing file or an exception all give false.
     */
    public boolean discardRecording(String filePath){
        if(!isRecordingApiAvailable()) {
            return false;
        }
        try {
            if(!AndroidUtils.isEmpty(filePath)) {
                File f_recording = new File(filePath);
                if(f_recording.exists()) {
                    f_recording.delete();
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Paths under the external storage root are removed through AndroidUtils.removeFromMediaStore,
     * and other paths are deleted directly. mRecordingPath is always nulled, but mAudioPath is
     * nulled only if its file existed. Returns true whenever the API check passes.
     */
    public boolean discardRecording(){
        if(isRecordingApiAvailable()) {
            if(!AndroidUtils.isEmpty(mRecordingPath)) {
                File f_recording = new File(mRecordingPath);
                if (mRecordingPath.contains(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                    AndroidUtils.removeFromMediaStore(mContext, f_recording);
                } else if(f_recording.exists()) {
                    f_recording.delete();
                }
                mRecordingPath = null;
            }
            if(!AndroidUtils.isEmpty(mAudioPath)) {
                File f_audio = new File(mAudioPath);
                if(f_audio.exists()) {
                    f_audio.delete();
                    mAudioPath = null;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true if replay kti is recording
     *
     * @return
     */
    public boolean isRecording() {
        // True in EncoderBridge mode, or while the controller reports its service bound.
        return encoderBridgeRecording || (screenRecorderController != null && screenRecorderController.isServiceBound());
    }

    /**
     * 设置是否使用 EncoderBridge 模式录制
     *
     * @param use true=EncoderBridge, false=屏幕录制控制器
     */
    public void setUseEncoderBridge(boolean use) {
        // Sets the default mode for the startRecording overloads that take no flag. The overload
        // with an explicit flag overwrites this field.
        useEncoderBridge = use;
    }

    /**
     * Merges concurrent prepares into one request. For example, if two calls arrive before the
     * result, the second sees a list size of 2, opens no second fragment, and both listeners get
     * the same answer.
     */
    private void prepareRecordingInternal(final PrepareRecordingCallback prepareListener) {
        prepareListeners.add(prepareListener);
        if (prepareListeners.size() == 1) {
            PermissionResultListener permCallback = new PermissionResultListener() {
                @Override
                public void onDenied(String errorMessage) {
                    notifyPrepareRecordingListeners(null, errorMessage);
                }

                @Override
                public void onGranted(Intent intent) {
                    notifyPrepareRecordingListeners(intent, null);
                }
            };
            requestScreenRecordingPermissionFragment(permCallback);
        }
    }

    /**
     * Success is forwarded as onPrepareRecordingSuccess, and failure is forwarded as a recording
     * failure with the same message.
     */
    public void prepareRecording() {
        prepareRecordingInternal(new PrepareRecordingCallback() {
            @Override
            public void onPrepareSuccess(Intent data) {
                Log.d(TAG, "Prepare recording successful");
                onPrepareRecordingSuccess();
            }

            @Override
            public void onPrepareFailed(String errorMessage) {
                Log.e(TAG, "Prepare recording failed with error : " + errorMessage);
                onRecordingFailed(errorMessage);
            }
        });
    }

    /**
     * Call this to set the status
     *
     * @param enabled
     */
    public void setMicrophoneStatus(boolean enabled) {
        // Affects isRealRecordAudio, and supplies isEnableMic for the startRecording overloads
        // that lack it.
        mMicrophoneEnabled = enabled;
    }

    /**
     * Call this to set whether to record microphone audio or app audio based on the choice
     * set in microphone.
     * If true, app audio.
     * If false, microphone audio.
     *
     * @param value
     */
    public void setIsAppAudioPriorityOverMicrophone(boolean value) {
        // Stored and passed to the controller's startRecording at the next start in controller
        // mode.
        mPrioritiseAppAudioWhenUsingMicrophone = value;
    }

    /**
     * Not implemented on Android
     */
    public void setRecordingUIVisibility(boolean shouldDisplay) {
        // Only logs an error; no UI changes.
        Log.e(TAG, "Not yet implemented on Android");
    }

    /**
     * Call this to show camera at the given location
     */
    public boolean showCameraPreviewAt(int x, int y) {
        // Always false; no camera preview is shown.
        return false;
    }

    public void hideCameraPreview() {
    }

    /**
     * Any non-empty message marks every waiting listener as failed; otherwise each receives the
     * permission Intent. The list is cleared afterwards, so the next prepare opens a new request.
     */
    private void notifyPrepareRecordingListeners(Intent data, String errorMessage) {
        Log.d(TAG, "Notifying prepare recording listeners..." + errorMessage);
        if (prepareListeners.size() > 0) {
            for (PrepareRecordingCallback prepareListener : prepareListeners) {
                if (errorMessage != null && errorMessage != "") {
                    prepareListener.onPrepareFailed(errorMessage);
                } else {
                    prepareListener.onPrepareSuccess(data);
                }
            }
        }
        prepareListeners.clear();
    }

    /**
     * Request screen capture permission.
     * Must be called before start recording.
     */
    private void requestScreenRecordingPermissionFragment(final PermissionResultListener callback) {
        // The fragment is added over the activity's content view. Its callback is set before the
        // commit, because FragmentTransaction.commit runs the add later, on the main thread.
        screenRecorderPermissionFragment = new ScreenCaptureFragment();
        FragmentManager fm = ((Activity) mContext).getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(android.R.id.content, screenRecorderPermissionFragment);
        screenRecorderPermissionFragment.setCallback(callback);
        ft.commit();
    }

    @Override
    public void setVideoBitRate(int mBitRate){
        mVideoBitRate = mBitRate;
    }

    @Override
    public void setVideoFrameRate(float FrameRate){
        mVideoFrameRate = FrameRate;
    }

    /**
     * The dataBit argument is passed to setChannels, and the log line labels it channels.
     * isFloatingEncode selects the sample width passed to startEncoding: 32 if true, 16 if false.
     * mAudioPath is set only on success, which switches on writeAudioData and the audio mux.
     */
    public void setAudio(String filePath,int sampleRate,int dataBit,boolean isFloatingEncode){

        Log.d(TAG, String.format("setAudio: filePath %s , sampleRate %d , channels %d , encode is floating %b ",
                filePath, sampleRate, dataBit, isFloatingEncode));

        //第三部，创建音频编码器，再把数据合成视频
        int dataBit0 = isFloatingEncode? 32: 16;
        audioEncode = new AacEncoder();//设置音频
        audioEncode.setOutputPath(filePath);
        audioEncode.setChannels( dataBit);
        audioEncode.setSampleRate( sampleRate);
        boolean audioOK = audioEncode.startEncoding(dataBit0, this);
        if(audioOK) {
            mAudioPath = filePath;
        }
        else {
            mAudioPath = null;
        }
    }

    /**
     * Samples are dropped when audio is off, was never set up, or has already been stopped.
     * Encoder exceptions are logged and swallowed.
     */
    public void writeAudioData(float[] audioData,int len){
        if(audioData!=null && isRealRecordAudio() && audioEncode!=null){
            try {
                audioEncode.writeSamples(audioData,len);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes len to fillPauseAudio under the same conditions as writeAudioData; its unit is
     * whatever AacEncoder expects.
     */
    public void writeAudioPauseTime(long len){
        if(isRealRecordAudio() && audioEncode!=null){
            try {
                audioEncode.fillPauseAudio(len);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAudioEncodeProgress(int progress) {
        if(mListener != null){
            mListener.onAudioEncodeProgress(progress);
        }
    }

    @Override
    public void onAudioEncodeComplete() {
        Log.d(TAG, "On AudioEncode stopped.");
        isAudioEncodeComplete = true;
        SendRecordingAvailableCallback();
    }

    @Override
    public void onDiscardVideo(String filePath) {
        if (mListener != null) {
            mListener.onDiscardVideo(filePath);
        }
    }

    /**
     * An empty path reports "" at once. On API 29+ the file is found as a MediaStore URI and
     * deleted through the ContentResolver, and the path is reported even if no URI was found.
     * Below 29, read and write storage permission is requested first, and a denial reports "".
     */
    public void discardvideo(final String filePath){
        Log.d(TAG, String.format("discardvideo filePath = %s",filePath));
        if(AndroidUtils.isEmpty(filePath)){
            onDiscardVideo("");
            return;
        }

        if(Build.VERSION.SDK_INT >= 29){
            Uri uri = MediaStoreUtils.findVideoUri(filePath,mContext);
            if (uri != null) {
                Log.d(TAG, String.format("discardvideo input = %s  uri = %s",filePath,uri.getPath()));
                mContext.getContentResolver().delete(uri, null, null);
            }
            onDiscardVideo(filePath);
        }
        else {
            final Context context = mContext;
            ArrayList<String> permissionList = new ArrayList<String>();
            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            AndroidUtils.scanFiles(mContext, permissionList, "Need external read and write permission to discard video", new PermissionCallback() {
                @Override
                public void onPermissionDenied() {
                    onDiscardVideo("");
                }
                @Override
                public void onPermissionGranted() {
                    AndroidUtils.removeFromMediaStore(context,new File(filePath));
                    onDiscardVideo(filePath);
                }
            });
        }
    }

    @Override
    public void onThumbnail(String input, String output) {
        if (mListener != null) {
            mListener.onThumbnail(input, output);
        }
    }

    /**
     * A missing input reports "" as output. Any existing output file is deleted and replaced with
     * a PNG; PNG ignores the quality value of 100. Any failure reports "" rather than a partial
     * path.
     */
    public void getThumbnail(final String input, final  int kind, final  String output){
        Log.d(TAG, String.format("getThumbnail->input = %s,output = %s",input,output));
        if(!isExistVideo(input)){
            onThumbnail(input,"");
            return;
        }
        // The frame is scaled to the screen size on API 29+. The older ThumbnailUtils branch uses
        // kind instead.
        Size ScreenSize = AndroidUtils.getScreenSize(mContext);
        if(Build.VERSION.SDK_INT >= 29){
            Uri uri = MediaStoreUtils.findVideoUri(input,mContext);
            Bitmap bitmap = null;
            try {
                //创建MediaMetadataRetriever对象
                MediaMetadataRetriever media = new MediaMetadataRetriever();
                //绑定数据源
                media.setDataSource(mContext, uri);
                //获取第一帧的图片
                bitmap = media.getScaledFrameAtTime(1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC,ScreenSize.getWidth(),ScreenSize.getHeight());
                media.release();
            } catch (Exception e) {
                // If the URI lookup or frame extraction throws, bitmap stays null and the else
                // branch reports "".
                e.printStackTrace();
            }
            if(bitmap != null){
                File f_thumbnail = new File(output);
                if (f_thumbnail.exists()) {
                    f_thumbnail.delete();
                }
                try {
                    FileOutputStream fileStream = new FileOutputStream(f_thumbnail);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileStream);
                    fileStream.flush();
                    fileStream.close();
                    onThumbnail(input,output);
                } catch (Exception e) {
                    e.printStackTrace();
                    onThumbnail(input,"");
                }
            } else {
                onThumbnail(input,"");
            }
        }
        else {
            AndroidUtils.scanSingleFile(mContext, Manifest.permission.READ_EXTERNAL_STORAGE, "Need external read permission to get thumbnail", new PermissionCallback() {
                @Override
                public void onPermissionDenied() {
                    onThumbnail(input,"");
                }

                @Override
                public void onPermissionGranted() {
                    // Below API 29 the thumbnail is read straight from the file path once read
                    // permission is granted.
                    Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(input, kind);
                    if (thumbnail != null) {
                        File f_thumbnail = new File(output);
                        if (f_thumbnail.exists()) {
                            f_thumbnail.delete();
                        }
                        try {
                            FileOutputStream fileStream = new FileOutputStream(f_thumbnail);
                            thumbnail.compress(Bitmap.CompressFormat.PNG, 100, fileStream);
                            fileStream.flush();
                            fileStream.close();
                            onThumbnail(input,output);
                        } catch (Exception e) {
                            e.printStackTrace();
                            onThumbnail(input,"");
                        }
                    } else {
                        onThumbnail(input,"");
                    }
                }
            });
        }
    }

    /**
     * Returns "" if AndroidUtils.getHardwareName throws.
     */
    public String getDeviceHardWare(){
        try {
            return AndroidUtils.getHardwareName();
        }catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void onVideoInfo(String filePath, long size, long duration) {
        if (mListener != null) {
            mListener.onVideoInfo(filePath, size, duration);
        }
    }

    /**
     * Reports bytes and whole seconds using the same rule as getSandboxVideoInfo: the longest
     * track, at least 1 second. A missing file or any exception reports 0 and 0. On API 29+ the
     * extractor reads through the MediaStore URI, but the size still comes from the plain path.
     */
    public void getVideoInfo(final String input){
        Log.d(TAG, String.format("getVideoInfo->%s", input));
        if(!isExistVideo(input)){
            onVideoInfo(input, 0, 0);
            return;
        }
        if(Build.VERSION.SDK_INT >= 29){
            try {
                Uri uri = MediaStoreUtils.findVideoUri(input, mContext);
                MediaExtractor extractor = new MediaExtractor();
                extractor.setDataSource(mContext, uri, null);
                long tempDuration = 0;
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    // This branch reads the duration key without checking that it exists, so a
                    // track lacking it ends in the catch below, which reports 0 and 0.
                    long videoDuration = extractor.getTrackFormat(i).getLong(MediaFormat.KEY_DURATION);
                    if(videoDuration > tempDuration){
                        tempDuration = videoDuration;
                    }
                }
                long duration = tempDuration / 1000000L;
                if (duration <= 0) {
                    duration = 1;
                }
                long length = new File(input).length();
                Log.d(TAG, String.format("getVideoInfo duration = %d,size = %d", duration, length));
                onVideoInfo(input,length,duration);
            }catch (Exception e){
                e.printStackTrace();
                onVideoInfo(input, 0, 0);
            }
        }
        else {
            AndroidUtils.scanSingleFile(mContext, Manifest.permission.READ_EXTERNAL_STORAGE, "Need external read permission to get video info", new PermissionCallback() {
                @Override
                public void onPermissionDenied() {
                    onVideoInfo(input, 0, 0);
                }

                @Override
                public void onPermissionGranted() {
                    try {
                        MediaExtractor extractor = new MediaExtractor();
                        extractor.setDataSource(input);
                        long tempDuration = 0;
                        for (int i = 0; i < extractor.getTrackCount(); i++) {
                            MediaFormat format = extractor.getTrackFormat(i);
                            // Tracks without a duration key are skipped here, unlike the API 29+
                            // branch above.
                            if (format.containsKey(MediaFormat.KEY_DURATION)) {
                                long videoDuration = format.getLong(MediaFormat.KEY_DURATION);
                                if(videoDuration > tempDuration){
                                    tempDuration = videoDuration;
                                }
                            }
                        }
                        long duration = tempDuration / 1000000L;
                        if (duration <= 0) {
                            duration = 1;
                        }
                        long length = new File(input).length();
                        Log.d(TAG, String.format("getVideoInfo duration = %d,size = %d", duration, length));
                        onVideoInfo(input,length,duration);
                    }catch (Exception e){
                        e.printStackTrace();
                        onVideoInfo(input, 0, 0);
                    }
                }
            });

        }
    }

    @Override
    public void OnVideoStared(String path) {
        if (mListener != null) {
            mListener.OnVideoStared(path);
        }
    }

    @Override
    public void OnVideoPrepared(String path) {
        if (mListener != null) {
            mListener.OnVideoPrepared(path);
        }
    }

    @Override
    public void OnVideoSeekComplete(String path) {
        if (mListener != null) {
            mListener.OnVideoSeekComplete(path);
        }
    }

    @Override
    public void OnVideoCompletion(String path) {
        if (mListener != null) {
            mListener.OnVideoCompletion(path);
        }
    }

    /**
     * 播放一个视频
     * @param filePath 视频地址
     * @param isAutoLooping 是否自动播放
     * @return 尝试播放的视频，是否准备OK
     */
    public boolean playVideo(String filePath,int left,int top,int width,boolean isAutoLooping){
        // Only one player exists at a time, so any current one is closed first. A true result
        // means the play call did not throw; readiness is reported later through OnVideoPrepared.
        // API 29+ plays by MediaStore URI, and older versions by path.
        if(mVideoPlayer != null){
            mVideoPlayer.close();
            mVideoPlayer = null;
        }

        mVideoPlayer = new VideoPlayer(mContext,this);
        try {
            mVideoPlayer.setLooping(isAutoLooping);
            if(Build.VERSION.SDK_INT >= 29){
                Uri uri = MediaStoreUtils.findVideoUri(filePath,mContext);
                mVideoPlayer.playUri(uri,left,top,width);
            }
            else {
                mVideoPlayer.playPath(filePath,left,top,width);
            }
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取当前播放状态
     * @return
     */
    public int getVideoState(){
        if(mVideoPlayer == null){
            // Returns the ordinal of VideoPlayer.PlayerState, so callers depend on that enum's
            // order. With no player the result is the IDLE ordinal.
            return VideoPlayer.PlayerState.IDLE.ordinal();
        }
        return mVideoPlayer.getState().ordinal();
    }

    /**
     * 获取视频时长
     * @return
     */
    public int getVideoDuration(){
        if(mVideoPlayer == null){
            return 0;
        }
        // Returns whatever the player's getDuration gives; with no player the result is 0.
        return mVideoPlayer.getDuration();
    }

    /**
     * 获取视频当前的播放进度
     * @return
     */
    public int getVideoPosition(){
        if(mVideoPlayer == null){
            return 0;
        }
        return mVideoPlayer.getCurrentPosition();
    }

    /**
     * 是否正在播放视频
     * @return
     */
    public boolean isVideoPlaying(){
        if(mVideoPlayer == null){
            return false;
        }
        try {
            // Player exceptions are logged and reported as not playing.
            return mVideoPlayer.isPlaying();
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 播放视频到指定的进度
     * @param position
     * @return
     */
    public boolean seekToVideo(int position){
        if(mVideoPlayer == null){
            return false;
        }

        try {
             // A true result means seekTo did not throw; completion is reported through
             // OnVideoSeekComplete.
             mVideoPlayer.seekTo(position);
             return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 播放视频
     * @return
     */
    public boolean startVideo(){
        if(mVideoPlayer == null){
            return false;
        }
        try {
            // The playback controls below all return false when there is no player or the call
            // throws.
            mVideoPlayer.start();
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 暂停播放
     * @return
     */
    public boolean pauseVideo(){
        if(mVideoPlayer == null){
            return false;
        }
        try {
            mVideoPlayer.pause();
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 停止播放
     * @return
     */
    public boolean stopVideo(){
        if(mVideoPlayer == null){
            return false;
        }
        try {
            mVideoPlayer.stop();
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 更新视频纹理
     */
    public void updateVideoTexture(){
        if(mVideoPlayer == null){
            return ;
        }
        // Called by the caller to copy the latest frame into the player's output. It does nothing
        // when there is no player.
        mVideoPlayer.updateFrame();
    }

    /**
     * 视频需要逐帧更新（视频有没有更新？）
     * @return
     */
    public boolean isVideoUpdateFrame() {
       if(mVideoPlayer == null){
            return false;
       }
       // Returns the player's isReady flag, and false when there is no player.
       return mVideoPlayer.isReady();
    }

    /**
     * Call this to release the video player
     */
    public void closeVideo(){
        if(mVideoPlayer == null){
            return ;
        }

        // Nulling the field lets the state getters return their idle defaults afterwards.
        mVideoPlayer.close();
        mVideoPlayer = null;
    }

    /**
     * Call this to share the generated recording
     *
     * @param caption
     * @param suffix
     */
    public void sharePreviewRecording(String caption, String suffix) {
        // Sharing is skipped when there is no recording path or it is empty.
        if(mRecordingPath!=null && !mRecordingPath.equals("")){
            AndroidUtils.shareVideo(mContext,mRecordingPath,caption,suffix);
        }
    }

    /**
     * Nothing is set up here; success is reported at once.
     */
    public void initialise() {
        Log.d(TAG,"initialise");
        onInitialiseSuccess();
    }

    /**
     * Call this to preview a generated recording
     *
     * @return
     */
    public boolean previewRecording() {
        if(isRecordingApiAvailable()) {
            if (mRecordingPath != null) {
                final Context context = mContext;
                final File recordingFile = new File(mRecordingPath);
                // A FileProvider content URI with a read grant lets the external viewer open the
                // file. The authority comes from AndroidUtils and must match the provider in the
                // manifest.
                final Uri uri = FileProvider.getUriForFile(mContext,
                    AndroidUtils.getFileProviderAuthority(mContext), recordingFile);
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "video/mp4");
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, false);
                Runnable previewTask = new Runnable() {
                    @Override
                    public void run() {
                        context.startActivity(intent);
                    }
                };
                ((Activity) context).runOnUiThread(previewTask);
                // True means the intent was posted to the UI thread, not that any activity handled
                // it.
                return true;
            } else {
                Log.e(TAG, "No recording found!");
            }
        }
        return false;
    }

    /**
     * Checks only that the path exists and, on older versions, read permission, then sends the
     * path back through onPreviewVideo; no player is started. The version test is strictly greater
     * than 29, so API 29 itself takes the permission branch.
     */
    public void previewvideo(final String filePath){
        Log.d(TAG, String.format("previewvideo filepath = %s", filePath));
        if(AndroidUtils.isEmpty(filePath)){
            onPreviewVideo("");
            return;
        }

        if(!isExistVideo(filePath)){
            onPreviewVideo("");
            return;
        }

        if(Build.VERSION.SDK_INT > 29){
            onPreviewVideo(filePath);
        }
        else {
            AndroidUtils.scanSingleFile(mContext, Manifest.permission.READ_EXTERNAL_STORAGE, "Need external read and write permission to preview video", new PermissionCallback() {
                @Override
                public void onPermissionDenied() {
                    Log.d(TAG, String.format("previewvideo  onPermissionDeny = %s", Manifest.permission.READ_EXTERNAL_STORAGE));
                    onPreviewVideo("");
                }
                @Override
                public void onPermissionGranted() {
                    Log.d(TAG, String.format("previewvideo  onPermissionGrant = %s", Manifest.permission.READ_EXTERNAL_STORAGE));
                    onPreviewVideo(filePath);
                }
            });
        }
    }

    @Override
    public void onPreviewVideo(String filePath) {
        if (mListener != null) {
            mListener.onPreviewVideo(filePath);
        }
    }

    /**
     * An empty name becomes the current time in milliseconds. The copy runs on a worker thread,
     * and the sandbox file is deleted after a successful save.
     */
    public void savePreviewRecordingToGallery(String inputName, String sandboxPath){
        Log.d(TAG, String.format("savePreviewRecordingToGallery  name-> %s  sandboxPath->%s", inputName, sandboxPath));

        final String fileName  = AndroidUtils.isEmpty(inputName) ? ""+System.currentTimeMillis(): inputName;
        final Context context = mContext;

        final Runnable saveTask = new Runnable() {
            @Override
            public void run() {
                if (AndroidUtils.isEmpty(sandboxPath)) {
                    onPreviewSaveFailed( "FILEPATH_FAILED");
                    return;
                }
                if (Build.VERSION.SDK_INT >= 29) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Video.Media.TITLE, fileName);
                    values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
                    values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                    // IS_PENDING = 1 hides the new row from other apps until the copy is finished
                    // and the flag is set back to 0.
                    values.put(MediaStore.Video.Media.IS_PENDING, 1);
                    values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/" + AndroidUtils.getAppName(mContext));
                    ContentResolver resolver = mContext.getContentResolver();
                    Uri uri = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);

                    try {
                        File inputFile = new File(sandboxPath);

                        FileInputStream fis = new FileInputStream(inputFile);
                        OutputStream os = resolver.openOutputStream(uri);
                        byte[] buffer = new byte[2048];
                        int length = 0;
                        // read returns -1 at end of file, which ends the loop.
                        while ((length = fis.read(buffer)) > 0) {
                            os.write(buffer, 0, length);
                        }
                        os.close();
                        fis.close();

                        Log.d(TAG, "savePreviewRecordingToGallery  Uri->" + uri.toString());

                        values.clear();
                        values.put(MediaStore.Video.Media.IS_PENDING, 0);
                        mContext.getContentResolver().update(uri, values, null, null);

                        // Reports the file-system path that MediaStoreUtils resolves for the new
                        // row, not the content URI.
                        onPreviewSaveSuccess(MediaStoreUtils.getDataPath(mContext,uri));

                        inputFile.delete();
                    } catch (Exception e) {
                        values.clear();
                        values.put(MediaStore.Video.Media.IS_PENDING, 0);
                        // On failure the row is unmarked as pending and kept rather than deleted,
                        // and the sandbox file is left in place.
                        mContext.getContentResolver().update(uri, values, null, null);
                        onPreviewSaveFailed( "UNKNOWN");
                        e.printStackTrace();
                    }
                }
                else {
                    AndroidUtils.scanSingleFile(context, Manifest.permission.WRITE_EXTERNAL_STORAGE, "Need external storage access for saving video to gallery", new PermissionCallback() {
                        @Override
                        public void onPermissionDenied() {
                            showMessage("Need external storage permission for saving video to gallery : STORAGE_PERMISSION_UNAVAILABLE");
                            onPreviewSaveFailed("STORAGE_PERMISSION_UNAVAILABLE");
                        }

                        @Override
                        public void onPermissionGranted() {
                            // Get recordings save location
                            String recordSaveDir = AndroidUtils.getRecordDir(context, true);
                            // The save directory comes from AndroidUtils.getRecordDir. It is
                            // created if missing, and the file is named fileName plus ".mp4".
                            new File(recordSaveDir).mkdirs();
                            File inputFile = new File(sandboxPath);
                            File outputFile = new File(recordSaveDir + "/"
                                    + fileName + ".mp4");
                            AndroidUtils.copyFile(inputFile, outputFile);
                            // The media scanner is notified so the copy appears in the gallery.
                            AndroidUtils.notifyMediaScanner(context, outputFile.getAbsolutePath());

                            onPreviewSaveSuccess(outputFile.getAbsolutePath());

                            inputFile.delete();
                        }
                    });
                }
            }
        };
        Executors.newCachedThreadPool().execute(saveTask);
    }

    /**
     * Call this to start recording
     *
     * @param videoPath
     * @param microphone
     * @param isHighQuality
     */
    public void startRecording(final String videoPath,int microphone,boolean isHighQuality){
        // These overloads fill in mMicrophoneEnabled, the default service message and the stored
        // useEncoderBridge flag, then reach the six-argument version.
        startRecording(videoPath,mMicrophoneEnabled,microphone,isHighQuality,"Recording is in progress");
    }

    public void startRecording(final String videoPath, int microphone, boolean isHighQuality, boolean useEncoderBridge){
        startRecording(videoPath,mMicrophoneEnabled,microphone,isHighQuality, "Recording is in progress", useEncoderBridge);
    }

    public void startRecording(final String videoPath, boolean isEnableMic, int microphone, boolean isHighQuality){
        startRecording(videoPath, isEnableMic, microphone, isHighQuality, "Recording is in progress");
    }

    public void startRecording(final String videoPath, boolean isEnableMic, int microphone, boolean isHighQuality, String recordingServiceMessage) {
        startRecording(videoPath, isEnableMic, microphone, isHighQuality, recordingServiceMessage, useEncoderBridge);
    }

    public void startRecording(final String videoPath, boolean isEnableMic, int microphone, boolean isHighQuality, String recordingServiceMessage, boolean useEncoderBridge) {

        // Rejects a start while recording, and also while an earlier start is still waiting for
        // permission.
        if(isRecording()) {
            Log.d(TAG, "Already recording in progress!");
            return;
        }

        if(startRecordingRequestProcessing) {
            Log.d(TAG, "Already recording in progress!");
            return;
        } else {
            if(!startRecordingRequestProcessing)
                startRecordingRequestProcessing = true;
        }

        // The path is stored before the permission step because both recording modes, and the stop
        // path in EncoderBridge mode, read it from this field.
        mRecordingPath = videoPath;
        // Overwrites the stored mode, so later overloads without a flag reuse this choice.
        this.useEncoderBridge = useEncoderBridge;

        // ========== EncoderBridge 模式：跳过权限请求 ==========
        if (useEncoderBridge) {
            Log.d(TAG, "[Start Recording] useEncoderBridge=true, skip permission request");
            // EncoderBridge mode needs no capture Intent, so the pending flag is cleared at once
            // and null is passed.
            startRecordingRequestProcessing = false;
            startRecordingInternal(isEnableMic, microphone, isHighQuality, null, recordingServiceMessage);
            return;
        }
        // =====================================================

            PrepareRecordingCallback prepareRecordingCallback = new PrepareRecordingCallback() {
                @Override
                public void onPrepareSuccess(Intent data) {
                    Log.d(TAG, "[Start Recording] onPrepareSuccess");
                    // The pending flag is cleared on both success and failure, so a later start is
                    // possible either way.
                    startRecordingRequestProcessing = false;
                    startRecordingInternal(isEnableMic, microphone, isHighQuality, data, recordingServiceMessage);
                }

                @Override
                public void onPrepareFailed(String errorMessage) {
                        Log.e(TAG, "Failed while preparing for recording : " + errorMessage);
                    startRecordingRequestProcessing = false;
                    onRecordingFailed(errorMessage);
                }
            };
            // Joins any pending prepare, and opens the permission fragment only if none is already
            // open.
            prepareRecordingInternal(prepareRecordingCallback);
    }

    /**
     * Runs after permission in controller mode, or straight from startRecording in EncoderBridge
     * mode.
     */
    private void startRecordingInternal(boolean isEnableMic, int microphone, boolean isHighQuality, Intent data, String recordingServiceMessage) {
        Log.d(TAG, "Start Recording (useEncoderBridge=" + useEncoderBridge + ")");

        if(!isRecordingApiAvailable()) {
            onRecordingFailed("API_UNAVAILABLE");
            return;
        }

        // ========== EncoderBridge 模式 ==========
        if (useEncoderBridge) {
            try {
                // microphone indexes AudioSource2.values() by ordinal. An index out of range
                // throws and is reported as UNKNOWN. The profile's bit rate and frame rate are
                // stored so the later mux uses the same values.
                RecorderProfile recorderProfile = RecorderProfile.getRecorderProfile(mContext,
                        AudioSource2.values()[microphone], isHighQuality);
                mRecordingServiceMessage = recordingServiceMessage;
                mVideoBitRate = recorderProfile.bitRate;
                mVideoFrameRate = recorderProfile.frameRate;

                encoderBridge.start(
                        recorderProfile.width,
                        recorderProfile.height,
                        recorderProfile.bitRate,
                        recorderProfile.frameRate,
                        mRecordingPath
                );
                encoderBridgeRecording = true;
                onRecordingStarted();
                return;
            } catch (Exception e) {
                Log.e(TAG, "Failed to start EncoderBridge recording", e);
                onRecordingFailed("UNKNOWN");
                return;
            }
        }
        // =========================================

        // ========== 屏幕录制控制器模式 ==========
        mRecordingServiceMessage = recordingServiceMessage;
        // Controller mode passes the permission Intent. The start, failure and available events
        // come back through this object's callbacks.
        screenRecorderController.startRecording(mRecordingPath, isEnableMic, microphone, data,
                mPrioritiseAppAudioWhenUsingMicrophone, isHighQuality, recordingServiceMessage);
    }

    /**
     * Only logs the message as a warning; the activity local is not used.
     */
    public void showMessage(String message) {
        Log.w(TAG, message);
        final Activity activity = (Activity) mContext;
    }

    public String getRecordingPath(){
        return mRecordingPath;
    }

    /**
     * 判断一个文件是否存在
     * @param path
     * @return
     */
    public static boolean isExistVideo(String path){
        // Null or empty paths give false, and so do any exceptions from the file check.
        if(AndroidUtils.isEmpty(path)) return false;
        try{
            File file = new File(path);
            return file.exists();
        }catch (Exception e){
        }
        return false;
    }
}
