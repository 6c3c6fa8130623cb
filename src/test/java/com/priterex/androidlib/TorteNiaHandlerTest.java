/*
 * Checks TorteNiaHandler's screen recording, muxing, video file handling, sharing and playback,
 * with results read from the TorteNiaInternal lines it sends to UnityPlayer.messages. setUp clears
 * the handler's static INSTANCE by reflection so each test starts with a fresh singleton, and
 * creates a TorteNia folder under the app's files directory. Recording and muxing are not finished
 * when their calls return, so run() polls in real time while advancing the main looper until an
 * expected message shows up. Media content the device would read is registered up front with the
 * extractor, retriever and player shadows, keyed by the same path or Uri the handler opens.
 */
package com.priterex.androidlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Size;

import com.priterex.androidlib.internal.ScreenRecordingService;
import com.unity3d.player.UnityPlayer;

import host.MediaDevice;
import host.UnityHost;
import media.MediaStoreStandIn;
import media.util.AndroidUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TorteNiaHandlerTest {
    private Activity activity;
    private TorteNiaHandler handler;
    private MediaStoreStandIn mediaStore;
    private File dir;

    @Before
    public void setUp() throws Exception {
        activity = UnityHost.launch();
        // INSTANCE is cleared before getInstance so that no recording or player state from an
        // earlier test carries over.
        Field instance = TorteNiaHandler.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        handler = TorteNiaHandler.getInstance();
        // The provider is registered under the authority media; its add() returns the Uri for a
        // file path, which tests then use as the key for the media shadows.
        mediaStore = Robolectric.buildContentProvider(MediaStoreStandIn.class).create("media").get();
        dir = new File(activity.getFilesDir(), "TorteNia");
        dir.mkdirs();
        UnityPlayer.messages.clear();
    }

    /**
     * Each round sleeps 20 ms of real time and idles 20 ms of looper time, for up to ms
     * milliseconds; with until set, it returns as soon as any message contains it, and with null
     * it always waits the full time.
     */
    private void run(long ms, String until) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Reads the list under its lock, as sent() does, while the recording may still be
            // adding to it.
            synchronized (UnityPlayer.messages) {
                if (until != null && String.join("\n", UnityPlayer.messages).contains(until)) return;
            }
        }
    }

    private String sent(String method) {
        synchronized (UnityPlayer.messages) {
            // The prefix TorteNiaInternal| is 17 characters long, so the search for '|' from index
            // 17 finds the one after the method name; TorteNiaInternal|OnX|a|b gives a|b. Only the
            // first match is returned, or null if there is none.
            for (String m : UnityPlayer.messages) if (m.startsWith("TorteNiaInternal|" + method + "|")) return m.substring(m.indexOf('|', 17) + 1);
        }
        return null;
    }

    private File file(String name, int bytes) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Writes that many zero bytes, so the file's length equals the count.
            out.write(new byte[bytes]);
        }
        return f;
    }

    private static MediaFormat format(String mime, long durationUs) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        format.setLong(MediaFormat.KEY_DURATION, durationUs);
        return format;
    }

    private ShadowActivity.IntentForResult askedForCapture() {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The capture request is expected with request code 1111 and an activity whose class name
        // contains MediaProjectionPermission.
        assertEquals(1111, request.requestCode);
        assertTrue(request.intent.getComponent().getClassName().contains("MediaProjectionPermission"));
        return request;
    }

    @Test
    public void recordsTheAppsOwnWindowThroughTheEncoderBridgeWithoutAGrant() throws Exception {
        MediaDevice.camera();
        String video = dir + "/e.mp4";
        // With the extra true argument, recording starts at once: OnTorteNiaRecordingStarted
        // arrives with an empty payload and no capture permission activity is started.
        handler.startRecording(video, 0, false, true);
        assertEquals("", sent("OnTorteNiaRecordingStarted"));
        assertTrue(handler.isRecording());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        handler.stopRecording(dir + "/e-out.mp4");
        run(2000, "OnTorteNiaRecordingAvailable");
        assertNotNull(sent("OnTorteNiaRecordingStopped"));
        // The available message begins with the video path and a '|', followed by its other
        // fields.
        assertTrue(sent("OnTorteNiaRecordingAvailable").startsWith(video + "|"));
        assertFalse(handler.isRecording());
    }

    @Test
    public void recordsAfterTheGrantAndMuxesTheAudioFedIn() throws Exception {
        MediaDevice.camera();
        // Binding ScreenRecordingService returns this service's binder, so the test can see the
        // foreground notification the service posts.
        ScreenRecordingService service = Robolectric.buildService(ScreenRecordingService.class).create().get();
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, ScreenRecordingService.class), service.onBind(null));

        String video = dir + "/r.mp4", audio = dir + "/r.aac", out = dir + "/out.mp4";
        handler.setMicrophoneStatus(true);
        handler.startRecording(video, 0, false);
        // The capture request is only started once the main looper is idled, and it is then
        // answered with RESULT_OK.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).receiveResult(askedForCapture().intent, Activity.RESULT_OK, MediaDevice.granted());
        run(3000, "OnTorteNiaRecordingStarted");
        assertNotNull(sent("OnTorteNiaRecordingStarted"));
        assertTrue(handler.isRecording());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        handler.setAudio(audio, 44100, 2, true);
        // Eight blocks of 2048 silent samples are fed in as the audio track.
        for (int i = 0; i < 8; i++) handler.writeAudioData(new float[2048], 2048);
        // what the recorder and the encoder wrote, as the device's extractor reads them
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video), format("video/avc", 2_500_000), new byte[4096]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(audio), format("audio/mp4a-latm", 2_000_000), new byte[2048]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(out), format("video/avc", 2_500_000), new byte[0]);
        handler.stopRecording(out);
        run(5000, "OnTorteNiaRecordingAvailable");

        assertNotNull(sent("OnTorteNiaRecordingStopped"));
        assertEquals("", sent("OnTorteNiaMuxerStart"));
        assertTrue(UnityPlayer.messages.contains("TorteNiaInternal|OnTorteNiaMuxerProgress|100"));
        // The payload is path, size in bytes and duration in whole seconds, so 2,500,000 µs gives
        // 2.
        assertEquals(out + "|" + new File(out).length() + "|2", sent("OnTorteNiaRecordingAvailable"));
        assertTrue(new File(out).exists());
        // The separate video and audio files are deleted once muxed into out.
        assertFalse(new File(audio).exists());
        assertFalse(new File(video).exists());
        assertFalse(handler.isRecording());
    }

    @Test
    public void aDeniedCaptureEndsInItsFailure() throws Exception {
        handler.startRecording(dir + "/r.mp4", 0, false);
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled capture request fails with SCREEN_RECORDING_PERMISSION_UNAVAILABLE and
        // leaves the handler not recording.
        shadowOf(activity).receiveResult(askedForCapture().intent, Activity.RESULT_CANCELED, null);
        run(200, null);
        assertEquals("SCREEN_RECORDING_PERMISSION_UNAVAILABLE", sent("OnTorteNiaRecordingFailed"));
        assertFalse(handler.isRecording());
    }

    @Test
    public void discardsAVideoAndItsMediaStoreEntry() throws Exception {
        File video = file("d.mp4", 10);
        mediaStore.add(video.getPath());
        // discardvideo deletes the file and its media store entry and reports the path;
        // discardRecording on the now missing file returns false.
        handler.discardvideo(video.getPath());
        assertEquals(video.getPath(), sent("OnTorteNiaDiscardVideoFinished"));
        assertFalse(video.exists());
        assertFalse(handler.discardRecording(video.getPath()));
        handler.discardvideo("");
        // Exactly two messages arrive in all, so the missing file and the empty path together add
        // only one after the first discard.
        assertEquals(2, UnityPlayer.messages.size());
    }

    @Test
    public void thumbnailAndInfoOfAVideo() throws Exception {
        File blank = file("b.mp4", 16);
        mediaStore.add(blank.getPath());
        // A 16-byte blank file yields no frame, so the thumbnail message carries the path and an
        // empty output.
        handler.getThumbnail(blank.getPath(), 1, dir + "/b.png");
        assertEquals(blank.getPath() + "|", sent("OnTorteNiaGetThumbnail"));
        UnityPlayer.messages.clear();

        File video = file("t.mp4", 2048);
        Uri uri = mediaStore.add(video.getPath());
        Size size = AndroidUtils.getScreenSize(activity);
        // A screen-sized frame is registered at time 1000 for the file's Uri, and a 3,400,000 µs
        // video track is registered for getVideoInfo.
        ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(activity, uri), 1000, size.getWidth(), size.getHeight(),
                Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(activity, uri, null), format("video/avc", 3_400_000), new byte[0]);

        String thumb = dir + "/t.png";
        handler.getThumbnail(video.getPath(), 1, thumb);
        assertEquals(video.getPath() + "|" + thumb, sent("OnTorteNiaGetThumbnail"));
        assertTrue(new File(thumb).length() > 0);
        handler.getVideoInfo(video.getPath());
        // Info is path, size and duration in whole seconds: 2048 bytes and 3,400,000 µs give
        // 2048|3, and a missing file gives 0|0.
        assertEquals(video.getPath() + "|2048|3", sent("OnTorteNiaGetVideoInfo"));
        handler.getVideoInfo(dir + "/missing.mp4");
        // sent() would return the first getVideoInfo line, so the third message since the clear is
        // read directly.
        assertEquals(dir + "/missing.mp4|0|0", UnityPlayer.messages.get(2).substring("TorteNiaInternal|OnTorteNiaGetVideoInfo|".length()));
    }

    @Test
    public void sharesAndPreviewsTheRecordingThroughTheFileProviderOnlyInsideTheAppsFolders() throws Exception {
        File video = file("s.mp4", 10);
        // onRecordingAvailable makes s.mp4 the current recording, which sharing and preview then
        // use.
        handler.onRecordingAvailable(video.getPath());
        run(300, "OnTorteNiaRecordingAvailable");
        handler.sharePreviewRecording("caption", "subject");
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file under files/TorteNia is shared through the provider's files path.
        assertEquals("content://com.soldanor.freefireadv.fileprovider/files/TorteNia/s.mp4", shared.toString());
        assertTrue(handler.previewRecording());
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(shared, view.getData());

        // A file outside the app's folders makes previewRecording throw IllegalArgumentException,
        // as FileProvider does for paths outside its roots.
        File outside = new File(Environment.getExternalStorageDirectory(), "x.mp4");
        handler.onRecordingAvailable(outside.getPath());
        try {
            handler.previewRecording();
            fail("a path outside the provider's folders got a Uri");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void savesARecordingToTheGallery() throws Exception {
        File video = file("g.mp4", 3000);
        // The file is moved into the gallery as clip.mp4 with its 3000 bytes intact, leaving no
        // original; an empty path fails with FILEPATH_FAILED.
        handler.savePreviewRecordingToGallery("clip", video.getPath());
        run(2000, "OnTorteNiaPreviewSave");
        File saved = new File(sent("OnTorteNiaPreviewSaveSuccess"));
        assertEquals("clip.mp4", saved.getName());
        assertEquals(3000, Files.size(saved.toPath()));
        assertFalse(video.exists());
        handler.savePreviewRecordingToGallery("clip", "");
        run(2000, "OnTorteNiaPreviewSaveFailed");
        assertEquals("FILEPATH_FAILED", sent("OnTorteNiaPreviewSaveFailed"));
    }

    @Test
    public void playsSeeksPausesAndClosesAVideo() throws Exception {
        File video = file("p.mp4", 10);
        Uri uri = mediaStore.add(video.getPath());
        // The player shadow gives the video's Uri a 3000 ms duration, which getVideoDuration
        // reports.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, uri), new ShadowMediaPlayer.MediaInfo(3000, 0));
        assertTrue(handler.playVideo(video.getPath(), 5, 320, 240, false));
        run(200, "OnVideoStared");
        assertEquals(video.getPath(), sent("OnVideoPrepared"));
        assertEquals(video.getPath(), sent("OnVideoStared"));
        assertEquals(3000, handler.getVideoDuration());
        assertTrue(handler.startVideo());
        assertTrue(handler.isVideoPlaying());
        // Seeking keeps playback going and reports OnVideoSeekComplete with the path.
        assertTrue(handler.seekToVideo(1000));
        run(200, "OnVideoSeekComplete");
        assertEquals(video.getPath(), sent("OnVideoSeekComplete"));
        assertTrue(handler.isVideoPlaying());
        assertTrue(handler.pauseVideo());
        assertFalse(handler.isVideoPlaying());
        // After closeVideo the state reads 0, and startVideo returns false.
        handler.closeVideo();
        assertEquals(0, handler.getVideoState());
        assertFalse(handler.startVideo());
    }

    @Test
    public void aLoopingVideoPlaysOnPastItsEnd() throws Exception {
        File video = file("l.mp4", 10);
        Uri uri = mediaStore.add(video.getPath());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        assertTrue(handler.playVideo(video.getPath(), 5, 320, 240, true));
        run(200, "OnVideoStared");
        assertTrue(handler.startVideo());
        // 1500 ms of looper time runs past the 1000 ms duration, yet with looping on no completion
        // is sent and the video is still playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(sent("OnVideoCompletion"));
        assertTrue(handler.isVideoPlaying());
    }
}
