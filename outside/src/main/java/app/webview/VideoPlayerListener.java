/*
 * Media player listener tied to a chrome client: when playback completes it closes the client's
 * custom view, prepare does nothing, and errors are left unhandled.
 */
package app.webview;

import android.media.MediaPlayer;

public final class VideoPlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public final BaseChromeClient owner;

    public VideoPlayerListener(BaseChromeClient owner) {
        this.owner = owner;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        owner.onHideCustomView();
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false leaves the error unhandled, so the player goes on to call onCompletion,
        // which also hides the custom view.
        return false;
    }
}
