/*
 * Sets up the hardware, codecs and system answers that the screen-recording code expects, using
 * Robolectric's media shadows. install must run first: it pauses the choreographer so frames
 * follow the looper clock, registers the camera and the AAC encoder, and creates the media store
 * provider that media() later fills. media() registers a file with the extractor, and for video
 * also with the media store, the metadata retriever and the player, under the data sources the app
 * reads. answerCapture then plays the result of the capture request, binding the recording service
 * and handing over the token that granted() builds.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.net.Uri;
import android.os.Binder;
import android.os.IInterface;
import android.util.Size;

import com.priterex.androidlib.internal.ScreenRecordingService;
import com.unity3d.player.UnityPlayer;

import app.capture.ScreenCaptureFragment;
import media.MediaStoreStandIn;
import media.util.AndroidUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;

/**
 * For the recorder script, plays the device and the user where a script line cannot: a camera with its camcorder
 * profile, an AAC encoder, the media store, the recording service bound, what the codecs read from a video file
 * (Robolectric's recorder writes no frames), and the user's answer to the screen-capture grant (a projection token).
 */
public final class MediaDevice {
    /**
     * Created by install; media() adds videos to it, so it must not be called first.
     */
    private static MediaStoreStandIn mediaStore;

    /** Sets up the device's parts; returns the app's recordings folder. */
    public static String install() {
        // With the choreographer paused, frame callbacks run only as the looper clock advances,
        // one every 16 ms.
        ShadowChoreographer.setPaused(true); // frames come with the clock, one a display's frame, as on a device
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        camera();
        // Registered under the "media" authority, so the app's MediaStore calls reach this
        // provider.
        mediaStore = Robolectric.buildContentProvider(MediaStoreStandIn.class).create("media").get();
        // The same folder that file() resolves names in; mkdirs does nothing when it already
        // exists.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "TorteNia");
        dir.mkdirs();
        return dir.getPath();
    }

    /** A back camera with its camcorder profiles: 480p and 720p, and the lowest and highest of them, which every device has. */
    public static void camera() {
        // A default CameraInfo has facing 0, Camera.CameraInfo.CAMERA_FACING_BACK, and is
        // registered as camera id 0.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // Each row is quality, width, height and video bit rate; LOW repeats the 480p values and
        // HIGH the 720p values.
        int[][] profiles = {{CamcorderProfile.QUALITY_LOW, 720, 480, 1200000}, {CamcorderProfile.QUALITY_480P, 720, 480, 1200000},
                {CamcorderProfile.QUALITY_720P, 1280, 720, 1500000}, {CamcorderProfile.QUALITY_HIGH, 1280, 720, 1500000}};
        for (int[] p : profiles) {
            // Arguments in order: duration, quality, file format, video codec, video bit rate,
            // frame rate 30, width, height, then AAC audio at 128000 bps, 44100 Hz, two channels.
            ShadowCamcorderProfile.addProfile(0, p[0], ShadowCamcorderProfile.createProfile(30, p[0], MediaRecorder.OutputFormat.MPEG_4,
                    MediaRecorder.VideoEncoder.H264, p[3], 30, p[1], p[2], MediaRecorder.AudioEncoder.AAC, 128000, 44100, 2));
        }
        // Input and output buffers of 32768 bytes; the processor copies each input buffer straight
        // to the output, so encoded audio is the input bytes unchanged.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(32768, 32768, (in, out) -> out.put(in)));
    }

    /** A file's path in the recordings folder. */
    public static String file(String name) {
        // Gives only a path; nothing is created or checked.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "TorteNia/" + name).getPath();
    }

    /** What the codecs read from this file, as a device would: a track of this mime type lasting ms (a video also in the media store). */
    public static void media(String path, String mime, int ms) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        // MediaFormat durations are in microseconds; the long literal keeps the product from
        // overflowing an int for long files.
        format.setLong(MediaFormat.KEY_DURATION, ms * 1000L);
        // Registered for the plain path with a sample buffer of zeros, 2048 bytes for audio and
        // 4096 for other types.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, new byte[mime.startsWith("audio") ? 2048 : 4096]);
        // Audio tracks are only read back by path, so the other registrations are for video only.
        if (mime.startsWith("audio")) return;
        Activity activity = UnityPlayer.currentActivity;
        // The video becomes a media store entry, and its content URI is the key for the readers
        // below.
        Uri uri = mediaStore.add(path);
        Size size = AndroidUtils.getScreenSize(activity);
        // One frame at time 1000, sized to the screen, so a thumbnail request at that time gets a
        // bitmap of the screen's size.
        ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(activity, uri), 1000, size.getWidth(), size.getHeight(),
                Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888));
        // A second extractor track under the content URI with null headers, the data source the
        // app uses when it opens the URI; its sample data is empty.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(activity, uri, null), format, new byte[0]);
        // The player reports ms as the duration and prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, uri), new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    /** The user answers the system's screen-capture dialog: allowed hands back a projection token, else it is cancelled. */
    public static void answerCapture(boolean allow) {
        Activity activity = UnityPlayer.currentActivity;
        // The service is created before the result is delivered so that the bind made in response
        // connects at once with the service's binder.
        if (allow) { // the recording service, as the system creates it for the app's bind
            ScreenRecordingService service = Robolectric.buildService(ScreenRecordingService.class).create().get();
            shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(activity, ScreenRecordingService.class), service.onBind(null));
        }
        // Every ScreenCaptureFragment attached to the current activity receives the answer.
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            // The result is sent with 1111 as its request code; a refusal carries no data intent.
            if (f instanceof ScreenCaptureFragment) f.onActivityResult(1111, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, allow ? granted() : null);
        }
    }

    /** What the system's permission activity hands back when the user allows the capture: a projection token. */
    public static Intent granted() {
        // A one-element array lets the binder return the proxy, which is built after the binder.
        IInterface[] projection = new IInterface[1];
        // queryLocalInterface returns the proxy, so turning the binder back into an interface
        // gives the proxy in-process rather than a remote stub.
        Binder token = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return projection[0];
            }
        };
        // Every call on the proxy gets a canned answer: asBinder returns the token, boolean
        // methods return true, int methods return 0, and everything else returns null.
        projection[0] = (IInterface) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (p, m, a) -> m.getName().equals("asBinder") ? token : m.getReturnType() == boolean.class ? (Object) true
                        : m.getReturnType() == int.class ? (Object) 0 : null);
        // The token travels under the extra key that MediaProjectionManager reads the projection
        // from.
        return new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
    }
}
