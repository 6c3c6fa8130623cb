/*
 * Told when recording starts, stops, fails with a message, or yields a file.
 */
package events;

public interface RecordingEventListener {
    void onRecordingStarted();
    void onRecordingStopped();
    void onRecordingFailed(String errorMessage);
    void onRecordingAvailable(String path);
}
