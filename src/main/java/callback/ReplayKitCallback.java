/*
 * Recording lifecycle callbacks covering initialisation, recording, preview, saving, thumbnails,
 * encoding and muxing. Because the interface extends VideoPlayerListener, implementers also
 * receive player events.
 */
package callback;

import listener.VideoPlayerListener;

public interface ReplayKitCallback extends VideoPlayerListener {
    void onInitialiseSuccess();
    void onInitialiseFailed(String reason);
    void onPrepareRecordingSuccess();
    void onRecordingStarted();
    void onRecordingStopped();
    void onRecordingAvailable(String previewVideoPath);
    void onRecordingFailed(String message);
    void onDiscardVideo(String path);
    void onPreviewVideo(String previewVideoPath);
    void onPreviewSaveSuccess(String pathSaved);
    void onPreviewSaveFailed(String message);
    void onVideoInfo(String path, long duration, long size);
    void onThumbnail(String path, String thumbPath);
    void onAudioEncodeProgress(int progress);
    void onMuxerStart();
    void onMuxerProgress(int progress);
    void onMuxerEnd();
}
