/*
 * Plays a video through Android's MediaPlayer into a SurfaceTexture built on a GL texture, and
 * hands that texture, with a texture id from the caller, to a TextureRenderer. The constructor
 * creates the MediaPlayer in IDLE, and playUri or playPath (accepted only from IDLE) attach the
 * surface, set the source and start asynchronous preparation. MediaPlayer and SurfaceTexture
 * callbacks update the PlayerState field and the prepared and frameAvailable flags, and report the
 * source path to the VideoPlayerListener. updateFrame latches the newest frame and draws it, and
 * close releases everything and leaves the state END.
 */
package video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;

import listener.VideoPlayerListener;

import app.media.VideoMediaUtils;
import media.util.GlUtils;

public class VideoPlayer
        implements
        SurfaceTexture.OnFrameAvailableListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener
{

    /**
     * The wrapper keeps its own state value: each public control method sets it before calling the
     * matching MediaPlayer method, and the callbacks set it too.
     */
    public enum PlayerState {
        IDLE, INITIALIZED, PREPARED, PREPARING, STARTED, STOPPED, PAUSED, PLAYBACKCOMPLETED, ERROR, END
    }

    private boolean autoPlay;
    private Context context;
    private String path;
    private Uri uri;
    private VideoPlayerListener listener;
    /**
     * Set true only in onPrepared; reset by initPlayer and close.
     */
    private boolean prepared;
    /**
     * Set by onFrameAvailable and cleared by updateFrame, so together with prepared it tells
     * isReady whether an unconsumed frame is waiting.
     */
    private boolean frameAvailable;
    private SurfaceTexture surfaceTexture;
    private MediaPlayer mediaPlayer;
    /**
     * Recorded by seekTo and read by onSeekComplete to decide whether playback resumes after the
     * seek.
     */
    private PlayerState stateBeforeSeek;
    private PlayerState state;
    private TextureRenderer textureRenderer;

    /**
     * The MediaPlayer exists from construction, so the null checks in other methods only fail
     * after close.
     */
    public VideoPlayer(Context con, VideoPlayerListener listener) {
        context = con;
        this.listener = listener;
        initPlayer();
    }

    //Create the MediaPlayer and register the listeners
    private void initPlayer(){
        Log.d("VideoPlayer", "init");
        this.state = PlayerState.IDLE;
        mediaPlayer = null;
        this.autoPlay = false;
        this.prepared = false;
        this.frameAvailable = false;

        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setOnInfoListener(this);
        this.mediaPlayer.setOnErrorListener(this);
        this.mediaPlayer.setOnPreparedListener(this);
        this.mediaPlayer.setOnCompletionListener(this);
        this.mediaPlayer.setOnSeekCompleteListener(this);
        // The stream type is set here while the player is still idle, before any data source is
        // attached.
        this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    //Release the VideoPlayer
    public void close() {
        Log.d("VideoPlayer", "Close");
        this.frameAvailable = false;
        this.prepared = false;

        // Cleared first so that every callback, which checks listener for null, stops notifying
        // once close has begun.
        listener = null;

        if (surfaceTexture != null) {
            // The frame listener is detached before release so no onFrameAvailable reaches this
            // object afterwards.
            this.surfaceTexture.setOnFrameAvailableListener(null);
            this.surfaceTexture.release();
            this.surfaceTexture = null;
        }

        if (mediaPlayer != null) {
            this.mediaPlayer.setOnPreparedListener(null);
            this.mediaPlayer.setOnErrorListener(null);
            this.mediaPlayer.setOnSeekCompleteListener(null);
            this.mediaPlayer.setOnCompletionListener(null);
            this.mediaPlayer.setOnInfoListener(null);

            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }

        // Nothing moves END back to IDLE, because initPlayer runs only from the constructor, so
        // playing again needs a new instance.
        this.state = PlayerState.END;
    }

    public void setAutoPlay(boolean value) {
        this.autoPlay = value;
    }

    /**
     * There is no null check here, so this must be called before close.
     */
    public void setLooping(boolean value) {
        this.mediaPlayer.setLooping(value);
    }

    public void playUri(Uri ur, int unityTextureId, int width, int height) throws IOException, IllegalStateException,
            SecurityException, IllegalArgumentException, RuntimeException
    {
        Log.d("VideoPlayer", "Play");
        // Rejects API levels below 22 before any resource is created.
        if(Build.VERSION.SDK_INT <  22){
            throw new RuntimeException("VERSION is Low");
        }
        if (this.mediaPlayer == null) {
            throw new RuntimeException("Media Player is not initialized");
        } else if (this.state == PlayerState.IDLE) {
            Log.d("VideoPlayer", "setVideoURI ->"+VideoMediaUtils.getDataPath(context,ur).toString()+"  unityTextureId : "+unityTextureId+"  width : "+width+" height ："+height);
            int textureId = GlUtils.createVideoTexture();
            surfaceTexture = new SurfaceTexture(textureId);
            surfaceTexture.setDefaultBufferSize(width,height);
            surfaceTexture.setOnFrameAvailableListener(this);

            textureRenderer = new TextureRenderer(width,height,unityTextureId,textureId);

            // Wrapping the SurfaceTexture in a Surface makes the decoder write frames into texture
            // textureId.
            Surface surface = new Surface(surfaceTexture);
            this.mediaPlayer.setSurface(surface);

            // path stays null on this route, and the callbacks use path == null to report the uri
            // resolved through VideoMediaUtils.getDataPath instead.
            uri = ur;
            this.mediaPlayer.setDataSource(context,uri);
            this.state = PlayerState.INITIALIZED;
            // Returns right away; preparation finishes later in onPrepared.
            this.prepare();
        } else {
            throw new IllegalStateException("FullscreenVideoView Invalid State: " + this.state);
        }
    }

    public void playPath(String pth, int unityTextureId, int width, int height) throws IOException, IllegalStateException,
            SecurityException, IllegalArgumentException, RuntimeException
    {
        Log.d("VideoPlayer", "Play");
        if(Build.VERSION.SDK_INT <  22){
            throw new RuntimeException("VERSION is Low");
        }
        if (this.mediaPlayer == null) {
            throw new RuntimeException("Media Player is not initialized");
        } else if (this.state == PlayerState.IDLE) {
            Log.d("VideoPlayer", "setVideoPath ->"+pth+"  unityTextureId : "+unityTextureId+"  width : "+width+" height ："+height);
            int textureId = GlUtils.createVideoTexture();
            surfaceTexture = new SurfaceTexture(textureId);
            surfaceTexture.setDefaultBufferSize(width,height);
            surfaceTexture.setOnFrameAvailableListener(this);

            textureRenderer = new TextureRenderer(width,height,unityTextureId,textureId);

            Surface surface = new Surface(surfaceTexture);
            this.mediaPlayer.setSurface(surface);
            // Setting path makes every listener callback report this string directly.
            path = pth;
            this.mediaPlayer.setDataSource(path);
            this.state = PlayerState.INITIALIZED;
            this.prepare();
        } else {
            throw new IllegalStateException("FullscreenVideoView Invalid State: " + this.state);
        }
    }

    public int getCurrentPosition() {
        if(mediaPlayer == null){
            throw new RuntimeException("Media Player is not initialized");
        }

        return (this.mediaPlayer.getCurrentPosition());
    }

    public int getDuration() {
        if(mediaPlayer == null){
            throw new RuntimeException("Media Player is not initialized");
        }

        return (this.mediaPlayer.getDuration());
    }

    public PlayerState getState() {
        return this.state;
    }

    public boolean isPlaying() throws IllegalStateException{
        if(mediaPlayer == null){
            throw new RuntimeException("Media Player is not initialized");
        }

        return (this.mediaPlayer.isPlaying());
    }

    /**
     * Becomes false after each updateFrame until the SurfaceTexture signals the next frame.
     */
    public boolean isReady() {
        return this.frameAvailable && this.prepared;
    }

    public void pause() throws IllegalStateException {
        Log.d("VideoPlayer", "pause");
        if(mediaPlayer == null){
            throw new RuntimeException("Media Player is not initialized");
        }

        this.state = PlayerState.PAUSED;
        this.mediaPlayer.pause();
    }

    protected void prepare() throws IllegalStateException {
        Log.d("VideoPlayer", "prepare");
        this.state = PlayerState.PREPARING;
        this.mediaPlayer.prepareAsync();
    }

    public void seekTo(int milliseconds) throws IllegalStateException {
        Log.d("VideoPlayer", "seekTo = " + milliseconds);
        if(mediaPlayer == null){
            throw new RuntimeException("Media Player is not initialized");
        }

        // Seeks only when the duration is known and the target lies within it, e.g. with a
        // duration of 60000, seekTo(70000) is ignored and no seek-complete callback follows.
        if (
                this.mediaPlayer.getDuration() > -1
                        && milliseconds <= this.mediaPlayer.getDuration()
                ) {
            // The prior state is saved before pause overwrites it with PAUSED for the length of
            // the seek.
            this.stateBeforeSeek = this.state;
            this.pause();
            this.mediaPlayer.seekTo(milliseconds);
        }
    }

    public void start() throws IllegalStateException {
        Log.d("VideoPlayer", "start");
        if(mediaPlayer == null){
            throw new RuntimeException("Media Player is not initialized");
        }

        this.state = PlayerState.STARTED;
        // Re-registers completion handling, since close is the only place that clears it.
        this.mediaPlayer.setOnCompletionListener(this);
        this.mediaPlayer.start();
    }

    public void stop() throws IllegalStateException {
        Log.d("VideoPlayer", "stop");
        if(mediaPlayer == null){
            throw new RuntimeException("Media Player is not initialized");
        }

        this.state = PlayerState.STOPPED;
        this.mediaPlayer.stop();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Ignores completion after an error or close; when looping, playback is restarted through
        // start, which sets STARTED again.
        if (mediaPlayer != null && this.state != PlayerState.ERROR) {
            Log.d("VideoPlayer", "onCompletion");
            if (this.mediaPlayer.isLooping() == false) {
                this.state = PlayerState.PLAYBACKCOMPLETED;
            } else {
                this.start();
            }
        }
        // The listener is told of completion even when looping or after an error.
        if(listener != null){
            listener.OnVideoCompletion((path == null)?VideoMediaUtils.getDataPath(context,uri):path);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d("VideoPlayer", "onError called - " + what + " - " + extra);
        // Returning false makes MediaPlayer go on to call onCompletion, which then skips the state
        // change because the state is ERROR.
        this.state = PlayerState.ERROR;
        return false;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture arg0) {
        // Only sets a flag; the texture is read later by updateFrame.
        this.frameAvailable = true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.d("VideoPlayer", "onInfo " + what);
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer arg0) {
        Log.d("VideoPlayer", "onPrepared called");
        this.prepared = true;
        // tryToPrepare sets PREPARED and, with autoPlay on, starts playback before the prepared
        // listener runs.
        this.tryToPrepare();

        if(listener != null){
            listener.OnVideoPrepared((path == null)?VideoMediaUtils.getDataPath(context,uri):path);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer arg0) {
        Log.d("VideoPlayer", "onSeekComplete");
        if (this.stateBeforeSeek != null) {
            // A seek from STARTED resumes playback; PLAYBACKCOMPLETED and PREPARED are restored;
            // any other prior state, such as PAUSED, keeps the PAUSED set by seekTo.
            switch (this.stateBeforeSeek) {
                case STARTED:
                    this.start();
                    break;
                case PLAYBACKCOMPLETED:
                    this.state = PlayerState.PLAYBACKCOMPLETED;
                    break;
                case PREPARED:
                    this.state = PlayerState.PREPARED;
                    break;
            }
        }
        if(listener != null){
            listener.OnVideoSeekComplete((path == null)?VideoMediaUtils.getDataPath(context,uri):path);
        }
    }

    protected void tryToPrepare() {
        Log.d("VideoPlayer", "tryToPrepare");
        if (this.prepared) {
            this.state = PlayerState.PREPARED;
            // Without autoPlay the player stays PREPARED until the caller invokes start.
            if (this.autoPlay) {
                this.start();
            }

            // OnVideoStared is sent whenever preparation succeeds, even when autoPlay is off and
            // nothing has started.
            if(listener != null){
                listener.OnVideoStared((path == null)?VideoMediaUtils.getDataPath(context,uri):path);
            }
        }
    }

    // Function to load a new frame from the video stream, has to be called from
    // the OpenGL rendering thread
    public void updateFrame() {
        // Cleared before latching so that a frame arriving during updateTexImage sets the flag
        // again and is not lost.
        this.frameAvailable = false;
        // updateTexImage latches the newest decoded frame into the texture created in playUri or
        // playPath, and the renderer then draws with it.
        this.surfaceTexture.updateTexImage();

        textureRenderer.draw();
    }
}
