// Stand-in for WebRTC's org.webrtc.audio.AudioDeviceModule: the audio device a factory records with.
package org.webrtc.audio;

public interface AudioDeviceModule {
    void release();
}
