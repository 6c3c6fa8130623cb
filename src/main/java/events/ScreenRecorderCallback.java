/*
 * Receives a video bit rate as int and frame rate as float.
 */
package events;

public interface ScreenRecorderCallback {
    void setVideoBitRate(int bitRate);
    void setVideoFrameRate(float frameRate);
}
