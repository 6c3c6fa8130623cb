/*
 * Records the activity's window into an MP4 without a screen-capture grant. start configures a
 * MediaRecorder with a surface video source and registers this object as a Choreographer frame
 * callback on the UI thread. Each doFrame draws the decor view into the recorder's input surface
 * and posts itself again. stop clears recorder under the same lock as doFrame, so a frame in
 * progress finishes before release, and the next callback sees null and stops posting.
 */
package com.priterex.androidlib;

import android.app.Activity;
import android.graphics.Canvas;
import android.media.MediaRecorder;
import android.view.Choreographer;
import android.view.Surface;
import android.view.View;

import media.util.AndroidUtils;

import java.io.IOException;

/**
 * Records the activity's own window, without a screen-capture grant: each frame the window is drawn
 * into the input surface of a MediaRecorder writing an MP4.
 */
public class EncoderBridge implements Choreographer.FrameCallback {
    private final Activity activity;
    private MediaRecorder recorder;
    private Surface surface;
    private int width, height;

    public EncoderBridge(Activity activity) {
        this.activity = activity;
    }

    public void start(int width, int height, int bitRate, int frameRate, String path) throws IOException {
        // Kept for doFrame, which scales the view's size to the video size.
        this.width = width;
        this.height = height;
        AndroidUtils.ensureParentDir(path);
        recorder = new MediaRecorder();
        // MediaRecorder needs this order: source before output format, and format before encoder,
        // size and prepare; getSurface is valid only after prepare.
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(path);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setVideoEncodingBitRate(bitRate);
        recorder.setVideoFrameRate(frameRate);
        recorder.setVideoSize(width, height);
        recorder.prepare();
        surface = recorder.getSurface();
        recorder.start();
        // Choreographer.getInstance is per thread, so posting from the UI thread ties the
        // callbacks to the main looper's frames.
        activity.runOnUiThread(() -> Choreographer.getInstance().postFrameCallback(this));
    }

    @Override
    public synchronized void doFrame(long frameTimeNanos) {
        // After stop the callback returns without posting again, which ends the loop.
        if (recorder == null) return;
        View view = activity.getWindow().getDecorView();
        // Before layout the decor view has zero size; that frame is skipped, but the callback
        // still posts again.
        if (surface != null && view.getWidth() > 0 && view.getHeight() > 0) {
            Canvas canvas = surface.lockCanvas(null);
            // Stretches the view to the video size; e.g. a 1080x2400 view recorded at 540x1200 is
            // scaled by 0.5 on both axes, and differing aspect ratios are not preserved.
            canvas.scale((float) width / view.getWidth(), (float) height / view.getHeight());
            view.draw(canvas);
            surface.unlockCanvasAndPost(canvas);
        }
        // Choreographer callbacks fire only once, so the loop continues only by posting again
        // every frame.
        Choreographer.getInstance().postFrameCallback(this);
    }

    public synchronized void stop() {
        if (recorder == null) return;
        MediaRecorder r = recorder;
        // Cleared first under the lock, so a later doFrame or a second stop returns early.
        recorder = null;
        try {
            r.stop();
        } catch (RuntimeException e) {
            e.printStackTrace(); // no frame reached the recorder
        }
        // Release runs even when stop threw, so the recorder's resources are freed either way.
        r.release();
        surface = null;
    }
}
