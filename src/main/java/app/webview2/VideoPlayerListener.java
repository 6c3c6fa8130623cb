/*
 * MediaPlayer listener that WebViewChromeClient attaches to a fullscreen VideoView. Playback
 * completion hides the custom view, and preparation needs no action.
 */
package app.webview2;

import android.media.MediaPlayer;

public final class VideoPlayerListener implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener
{
    public final WebViewChromeClient chromeClient;

    public VideoPlayerListener(WebViewChromeClient chromeClient)
    {
        this.chromeClient = chromeClient;
    }

    @Override
    public final void onCompletion(MediaPlayer mp)
    {
        chromeClient.onHideCustomView();
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra)
    {
        // Returning false makes MediaPlayer call onCompletion next, so an error also hides the
        // custom view.
        return false;
    }

    @Override
    public final void onPrepared(MediaPlayer mp)
    {
    }
}
