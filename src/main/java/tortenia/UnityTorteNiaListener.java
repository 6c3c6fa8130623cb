/*
 * Turns recorder and video-player callbacks into Unity messages. Each override picks a handler
 * name and a string payload, then send or dispatch delivers it through
 * UnityPlayer.UnitySendMessage. Null payloads become empty strings before delivery, but two
 * failure callbacks first substitute their own defaults. Callbacks with several values join them
 * with '|' into one string. Progress callbacks skip the debug log, and every other message is
 * logged under the tag field.
 */
package tortenia;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import callback.ReplayKitCallback;

/**
 * Forwards each recorder callback to the Unity object "TorteNiaInternal"; the method-name strings
 * must match handlers on that object.
 */
public class UnityTorteNiaListener implements ReplayKitCallback {
    /**
     * Used only as the Android log tag for both debug and error output.
     */
    private final String configure = "UnityTorteNiaListener";

    /**
     * Logged path used by every callback except the two progress ones.
     */
    private void send(String method, String message) {
        dispatch(method, message, true);
    }

    /**
     * A null message is replaced with an empty string, so neither the log line nor Unity gets
     * null. Delivery exceptions are caught and logged at error level even when isLog is false, so
     * a failed send never propagates back to the caller.
     */
    private void dispatch(String method, String message, boolean isLog) {
        if (message == null) {
            message = "";
        }
        if (isLog) Log.d(configure, "[Method : " + method + "] [Message : " + message + "]");
        try {
            UnityPlayer.UnitySendMessage("TorteNiaInternal", method, message);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(configure, "[Method : " + method + "] [Message : " + message + "]");
        }
    }

    @Override
    public void onInitialiseSuccess() {
        send("OnTorteNiaInitialiseSuccess", "");
    }

    @Override
    public void onInitialiseFailed(String reason) {
        if (reason == null) {
            reason = "";
        }
        send("OnTorteNiaInitialiseFailed", reason);
    }

    @Override
    public void onPrepareRecordingSuccess() {
        send("OnPrepareRecordingSuccess", "");
    }

    @Override
    public void onRecordingStarted() {
        send("OnTorteNiaRecordingStarted", "");

    }

    @Override
    public void onRecordingStopped() {
        send("OnTorteNiaRecordingStopped", "");
    }

    @Override
    public void onRecordingAvailable(String previewVideoPath) {
        send("OnTorteNiaRecordingAvailable", previewVideoPath);
    }

    @Override
    public void onRecordingFailed(String message) {
        if (message == null) {
            // A null message gets this readable default instead of the empty string dispatch would
            // supply.
            message = "Unknown Error";
        }
        send("OnTorteNiaRecordingFailed", message);
    }

    @Override
    public void onDiscardVideo(String path) {
        send("OnTorteNiaDiscardVideoFinished", path);
    }

    @Override
    public void onPreviewVideo(String previewVideoPath) {
        send("OnTorteNiaPreviewVideo", previewVideoPath);
    }

    @Override
    public void onPreviewSaveSuccess(String pathSaved) {
        send("OnTorteNiaPreviewSaveSuccess", pathSaved);
    }

    @Override
    public void onPreviewSaveFailed(String message) {
        send("OnTorteNiaPreviewSaveFailed", message);
    }

    @Override
    public void onVideoInfo(String path, long duration, long size) {
        // Payload is pipe-joined: path /a.mp4, duration 1500 and size 2048 give
        // "/a.mp4|1500|2048". A null path appears as the text "null", because string concatenation
        // is used.
        send("OnTorteNiaGetVideoInfo", path + "|" + duration + "|" + size);
    }

    @Override
    public void onThumbnail(String path, String thumbPath) {
        // Same '|' format: video path first, then thumbnail path.
        send("OnTorteNiaGetThumbnail", path + "|" + thumbPath);
    }

    @Override
    public void onAudioEncodeProgress(int progress) {
        // Sent without the debug log, as decimal text; for example, 42 becomes "42".
        dispatch("OnTorteNiaAudioEncodeProgress", Integer.toString(progress), false);
    }


    @Override
    public void onMuxerStart() {
        send("OnTorteNiaMuxerStart", "");
    }

    @Override
    public void onMuxerProgress(int progress) {
        // Uses the same unlogged progress path as audio encoding.
        dispatch("OnTorteNiaMuxerProgress", Integer.toString(progress), false);
    }

    @Override
    public void onMuxerEnd() {
        send("OnTorteNiaMuxerEnd", "");
    }

    /**
     * These four player events keep their callback names as handler names, without the OnTorteNia
     * prefix the recorder events use.
     */
    @Override
    public void OnVideoStared(String message) {
        send("OnVideoStared", message);
    }

    @Override
    public void OnVideoPrepared(String message) {
        send("OnVideoPrepared", message);
    }

    @Override
    public void OnVideoCompletion(String message) {
        send("OnVideoCompletion", message);
    }

    @Override
    public void OnVideoSeekComplete(String message) {
        send("OnVideoSeekComplete", message);
    }

}
