/*
 * Callbacks that report local SDP create and set results, ICE restart SDP success, gathered ICE
 * candidates, ICE state changes, remote streams being added or removed, and speaking starting or
 * stopping.
 */
package app.audio.processing;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public interface PeerConnectionListener {

    void onLocalSdpCreateFailure(String str);

    void onLocalSdpSetFailure(String str);

    void onLocalSdpSetSuccess(SessionDescription sessionDescription);

    void onIceCandidate(IceCandidate iceCandidate);

    void onIceRestartSdpSetSuccess(SessionDescription sessionDescription);

    void onStatusChanged(PeerConnection.IceConnectionState iceConnectionState);

    void onAddRemoteStream(MediaStream mediaStream);

    void onRemoveRemoteStream();

    void onSpeakingStart();

    void onSpeakingStop();
}
