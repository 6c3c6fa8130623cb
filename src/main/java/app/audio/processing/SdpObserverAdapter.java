/*
 * No-op base for SdpObserver, so a subclass overrides only the SDP create or set callbacks it
 * needs; any result it does not handle, failures included, is dropped without notice.
 */
package app.audio.processing;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public abstract class SdpObserverAdapter implements SdpObserver {
    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        // no-op
    }

    @Override
    public void onCreateFailure(String error) {
        // no-op
    }

    @Override
    public void onSetSuccess() {
        // no-op
    }

    @Override
    public void onSetFailure(String error) {
        // no-op
    }
}
