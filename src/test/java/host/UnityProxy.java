/*
 * Implements the album, wallpaper and voice-status callback interfaces so that every callback
 * prints one line to standard output and does nothing else. Static helpers build what a runner
 * script cannot write itself: PNG bytes for MediaMgr, a WorkManager whose work runs inline, haptic
 * calls bound to UnityPlayer.currentActivity, a PCM round trip through a voice changer, and a read
 * of Robolectric's shadow vibrator. The callback methods keep no state, and listenVoiceStatus
 * makes an instance the single process-wide voice listener.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Vibrator;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.FF.voiceengine.FFVoiceCallBackInterfaceVoiceStatusForUnity;
import com.FF.voiceengine.FFVoiceMagicVoiceChanger;
import com.FF.voiceengine.FFVoiceStatusDataForUnity;
import com.FF.voiceengine.IFFVoiceStatusCallback;
import com.ixtefen.opsysext.media.IMediaMgrCallback;
import com.ixtefen.opsysext.media.IWallpaperMgrCallback;
import com.ixtefen.opsysext.media.MediaMgr;
import com.renviren.haptic.FFHapticUtils;
import com.unity3d.player.UnityPlayer;

import org.robolectric.shadows.ShadowVibrator;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * For runner scripts: plays the callback objects that the game's C# hands in (AndroidJavaProxy), printing
 * each call as "Callback.method(args)", and what the runner cannot write itself: image bytes for the album,
 * a look at the vibrator.
 */
public class UnityProxy implements IMediaMgrCallback, IWallpaperMgrCallback, FFVoiceCallBackInterfaceVoiceStatusForUnity {
    /**
     * Arrays.deepToString also expands nested arrays such as names or sizes, and the regex swaps
     * its outer brackets for parentheses. For example, print("onSetWallpaper", 7L, "res", null)
     * prints "Callback.onSetWallpaper(7, res, null)".
     */
    private static void print(String method, Object... args) {
        System.out.println("Callback." + method + Arrays.deepToString(args).replaceFirst("^\\[(.*)]$", "($1)"));
    }

    /** Sets this as the voice-status listener, as C# sets the field. */
    public void listenVoiceStatus() {
        // The field is static, so there is one listener per process and the last instance to call
        // this wins.
        IFFVoiceStatusCallback.mCallbackVoiceStatusForUntiy = this;
    }

    /** Saves a small PNG of the given size to the album, as C# passes an encoded texture. */
    public static void saveImageToAlbum(long requestId, int size, String displayName) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The bitmap is size by size pixels, never drawn on, so every pixel keeps its initial
        // value. The whole PNG is buffered in memory before it is passed on.
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The same displayName fills both of the name arguments.
        MediaMgr.saveImageToAlbum(requestId, png.toByteArray(), displayName, displayName);
    }

    /**
     * Stands in for WorkManager's initializer, which the app's merged manifest holds (WorkManager's test
     * helpers are not served): work runs at once on the thread that enqueues it, its records in memory.
     */
    public static void initializeWorkManager(Context context) {
        // Runnable::run as both executors makes enqueued work and WorkManager's internal tasks run
        // synchronously on the calling thread, so their effects are visible as soon as enqueue
        // returns.
        Configuration configuration = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run)
                .setDefaultProcessName(Application.getProcessName()).build();
        // setDelegate installs this instance as the one WorkManager.getInstance hands out. It must
        // therefore run before app code first asks for WorkManager.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, configuration, new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
    }

    /** FFHapticUtils.getInstance().init(activity).playPattern(...), as C# chains them. */
    public static void playPattern(String pattern, int loop, int amplitude) {
        // The FFHapticUtils singleton is re-initialised with UnityPlayer.currentActivity on every
        // call, so that field must already hold the game's activity.
        FFHapticUtils.getInstance().init(UnityPlayer.currentActivity).playPattern(pattern, loop, amplitude);
    }

    /** FFHapticUtils.getInstance().init(activity).playExtPreBaked(...), as C# chains them. */
    public static void playExtPreBaked(int effectId, int strength) {
        FFHapticUtils.getInstance().init(UnityPlayer.currentActivity).playExtPreBaked(effectId, strength);
    }

    /** Puts samples of 16-bit PCM at a constant level through the changer, as C# passes a microphone buffer, and takes them back. */
    public static String putSamples(FFVoiceMagicVoiceChanger changer, int level, int samples) {
        // Two bytes per sample, written low byte first (little-endian). For example, level 1000 =
        // 0x03E8 gives the byte pair 0xE8, 0x03, repeated samples times.
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            pcm[2 * i] = (byte) level;
            pcm[2 * i + 1] = (byte) (level >> 8);
        }
        int put = changer.putSamples(pcm, pcm.length, 16000);
        // numSamples is read between put and get, so "available" shows what the changer held
        // before anything was taken back.
        int available = changer.numSamples();
        byte[] out = new byte[pcm.length];
        // The output buffer is as long as the input, so "same" is true only when getSamples
        // returns every input byte unchanged in the same place.
        int got = changer.getSamples(out, out.length);
        return "put=" + put + " available=" + available + " got=" + got + " same=" + Arrays.equals(pcm, out);
    }

    /** What the device's vibrator was last asked to play. */
    public static String vibrator() {
        ShadowVibrator vibrator = shadowOf((Vibrator) UnityPlayer.currentActivity.getSystemService(Context.VIBRATOR_SERVICE));
        // getPattern may be null when only a one-shot duration was played, and Arrays.toString
        // then yields "null".
        return "vibrating=" + vibrator.isVibrating() + " ms=" + vibrator.getMilliseconds() + " pattern=" + Arrays.toString(vibrator.getPattern());
    }

    @Override public void onDeleteImageFromAlbumResult(long requestId, String identifier, boolean result, String status) {
        print("onDeleteImageFromAlbumResult", requestId, identifier, result, status);
    }

    @Override public void onIsImageInAlbumResult(long requestId, String identifier, boolean exists, String status) {
        print("onIsImageInAlbumResult", requestId, identifier, exists, status);
    }

    @Override public void onLoadImageFromAlbumResult(long requestId, String identifier, String filepath, String status) {
        print("onLoadImageFromAlbumResult", requestId, identifier, filepath, status);
    }

    @Override public void onLoadImageFromAlbumResult(long requestId, String identifier, byte[] buffer, String status) {
        // Only the byte count is printed, keeping the line short. A null buffer prints as null.
        print("onLoadImageFromAlbumResult", requestId, identifier, buffer == null ? null : buffer.length + " bytes", status);
    }

    @Override public void onQueryImagesInAlbumResult(long requestId, String status, int count, String[] names, long[] sizes,
                                                     long[] added, long[] modified, String[] mimeTypes, String[] descriptions) {
        // The added, modified and descriptions arrays are received but not printed.
        print("onQueryImagesInAlbumResult", requestId, status, count, names, sizes, mimeTypes);
    }

    @Override public void onSaveImageToAlbumResult(long requestId, String identifier, String status) {
        print("onSaveImageToAlbumResult", requestId, identifier, status);
    }

    @Override public void onSetWallpaper(long id, String resource, String errorMsg) {
        print("onSetWallpaper", id, resource, errorMsg);
    }

    @Override public void onVoiceStatus(String deviceID, String channelID, FFVoiceStatusDataForUnity status) {
        print("onVoiceStatus", deviceID, channelID, status);
    }

    @Override public void onFarendHighVoice(String deviceID, String channelID, int type) {
        print("onFarendHighVoice", deviceID, channelID, type);
    }

    @Override public void onSelfLowVoice(String channelID, int type) {
        print("onSelfLowVoice", channelID, type);
    }

    @Override public void onHighVoiceComplain(String deviceID, String channelID) {
        print("onHighVoiceComplain", deviceID, channelID);
    }
}
