/*
 * Callbacks for audio encoding progress and completion, extended by VideoSettingsListener.
 */
package app.callback;

public interface AudioEncodeListener {
    void onAudioEncodeProgress(int progress);
    void onAudioEncodeComplete();
}
