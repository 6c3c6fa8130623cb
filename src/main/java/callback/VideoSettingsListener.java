/*
 * Initialisation, preview, file and thumbnail results, plus the audio encoding callbacks inherited
 * from AudioEncodeListener.
 */
package callback;

import app.callback.AudioEncodeListener;

/**
 * The file and setup results TorteNiaHandler receives besides the recorder, muxer and player ones.
 */
public interface VideoSettingsListener extends AudioEncodeListener {
    void onInitialiseSuccess();
    void onInitialiseFailed(String errorCode);
    void onPrepareRecordingSuccess();
    void onPreviewSaveSuccess(String savePath);
    void onPreviewSaveFailed(String reason);
    void onDiscardVideo(String filePath);
    void onThumbnail(String input, String output);
    /**
     * The argument order here is size before duration, the reverse of
     * ReplayKitCallback.onVideoInfo.
     */
    void onVideoInfo(String filePath, long size, long duration);
    void onPreviewVideo(String filePath);
}
