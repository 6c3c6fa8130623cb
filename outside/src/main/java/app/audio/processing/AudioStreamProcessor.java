/*
 * Keeps a rolling cache of processed audio inside the native audio device module and, on request,
 * writes that audio out as an Ogg Opus file. startCacheRecording switches the native ring buffer
 * on and sets cacheEnabled. exportLastRecording copies the cached PCM into a heap array, names a
 * timestamped file under an audio_records directory and hands both to encodeAndExport, which
 * encodes fixed-length frames on a background thread. The caller learns the result only through
 * CompletionCallback: (true, file) on success, (false, null) on the failure paths.
 * stopCacheRecording can be followed by another start, but dispose is final and turns later starts
 * and exports into no-ops.
 */
package app.audio.processing;

import android.content.Context;

import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.BuiltinAudioOpusEncoder;
import org.webrtc.audio.JavaAudioDeviceModule;

import app.audio.CompletionCallback;
import app.audio.OggOpusWriter;
import app.voip.util.NetworkExecutor;

import com.zalsabex.sdk.helper.Logger;

public class AudioStreamProcessor {
    private final Context context;
    private final JavaAudioDeviceModule audioDeviceModule;

    private final int opusSampleRate;
    private final int bufferDurationSec;
    private final int channelCount;
    private final int frameSizeMs;
    private final int opusComplexity;
    private final int bitRate;

    /**
     * One-way flag set by dispose through compareAndSet, so teardown runs once; once it is set,
     * start returns at once and export reports failure.
     */
    private final AtomicBoolean disposed = new AtomicBoolean(false);
    /**
     * Volatile so that a start or stop on one thread is seen by an export running on another.
     */
    private volatile boolean cacheEnabled = false;

    /**
     * Exports the last N seconds of report-processed audio (cache buffer).
     */
    public void exportLastRecording(CompletionCallback callback) {
        try {
            if (disposed.get() || !cacheEnabled) {
                if (callback != null) callback.onComplete(false, null);
                return;
            }

            int pcmSize = audioDeviceModule.getCachedPcmSize();
            if (pcmSize <= 0) {
                if (callback != null) callback.onComplete(false, null);
                return;
            }

            // The native export writes into a direct buffer and may fill fewer bytes than pcmSize,
            // so every later copy is bounded by filledBytes rather than by the capacity.
            ByteBuffer originalBuffer = ByteBuffer.allocateDirect(pcmSize);
            int filledBytes = audioDeviceModule.exportCachedPcm(originalBuffer);

            if (filledBytes <= 0) {
                if (callback != null) callback.onComplete(false, null);
                return;
            }

            byte[] exportData = new byte[filledBytes];

            ((Buffer) originalBuffer).position(0);
            ((Buffer) originalBuffer).limit(filledBytes);
            // With position 0 and limit filledBytes, get copies exactly the filled prefix; for
            // example, pcmSize 96000 and filledBytes 64000 give a 64000-byte array.
            originalBuffer.get(exportData);

            // Generate filename based on timestamp
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            // The name uses local time to the second, so two exports in the same second get the
            // same file name.
            File exportDir = createExportDirectory();

            if (exportDir != null) {
                File outFile = new File(exportDir, "memory_export_" + timeStamp + ".ogg");
                encodeAndExport(exportData, outFile, callback);
            } else {
                if (callback != null) callback.onComplete(false, null);
            }
        } catch (Exception e) {
            Logger.tag("AudioStreamProcessor").e(e, "getLastRecordedFile failed");

            if (callback != null) {
                callback.onComplete(false, null);
            }
        }
    }

    /**
     * Prefers the app-specific external files directory and falls back to internal storage;
     * returns null only when neither is available.
     */
    private File createExportDirectory() {
        File baseDir = context.getExternalFilesDir(null);
        if (baseDir == null) baseDir = context.getFilesDir();
        if (baseDir == null) {
            Logger.tag("AudioStreamProcessor").w("Cannot create audio export directory because base dir is null");
            return null;
        }
        
        File dir = new File(baseDir, "audio_records");
        
        // A failed mkdirs is only logged and the directory is still returned, so any error this
        // causes when the writer opens the file is reported through the encoding task's catch.
        if (!dir.exists() && !dir.mkdirs()) Logger.tag("AudioStreamProcessor").w("Failed to create directory: %s", dir.getAbsolutePath());

        return dir;
    }

    private void encodeAndExport(byte[] exportData, File outFile, CompletionCallback callback) {
        Logger.tag("AudioStreamProcessor").d("startAudioProcessingTaskWithEasyOpus exportData.length=%d outputFile=%s",
                exportData == null ? 0 : exportData.length, outFile);

        if (exportData == null || exportData.length == 0 || outFile == null) {
            if (callback != null) callback.onComplete(false, null);
            return;
        }

        // Encoding runs on the executor, so the callback is invoked from that thread, not the
        // caller's.
        NetworkExecutor.runInBackground(() -> {
            BuiltinAudioOpusEncoder encoder = null;
            OggOpusWriter writer = null;
            try {
                encoder = new BuiltinAudioOpusEncoder(frameSizeMs, -1, opusSampleRate, channelCount, 0, opusComplexity, bitRate);
                writer = new OggOpusWriter(outFile, channelCount, opusSampleRate, bufferDurationSec);

                // Samples per channel in one frame, then bytes of 16-bit interleaved PCM: at 48000
                // Hz and 20 ms frameSize is 960, and with two channels frameBytes is 960 × 2 × 2 =
                // 3840.
                int frameSize = opusSampleRate * frameSizeMs / 1000;
                int frameBytes = frameSize * channelCount * 2;
                byte[] frame = new byte[frameBytes];
                int pts = 0;

                // A trailing partial frame is zero-padded, so the encoder always gets frameBytes;
                // 10000 bytes with 3840-byte frames gives offsets 0, 3840 and 7680, the last
                // copying 2320 bytes and padding 1520 zeros.
                for (int offset = 0; offset < exportData.length; offset += frameBytes) {
                    int n = Math.min(frameBytes, exportData.length - offset);
                    System.arraycopy(exportData, offset, frame, 0, n);

                    if (n < frameBytes) {
                        Arrays.fill(frame, n, frameBytes, (byte) 0);
                    }

                    // pts counts samples per channel and is advanced before encoding, so the first
                    // packet is stamped frameSize, the sample position at the end of that frame.
                    pts += frameSize;
                    byte[] packet = encoder.encode(frame);

                    if (packet != null) {
                        // The end flag is true only for the frame whose copy reaches the end of
                        // exportData; a frame for which the encoder returned null is not written.
                        writer.writeFrame(packet, pts, offset + n >= exportData.length);
                    }
                }

                writer.close();
                if (callback != null) callback.onComplete(true, outFile);
            } catch (Exception | UnsatisfiedLinkError e) {
                Logger.tag("AudioStreamProcessor").e(e, "Failed to export processed audio");
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (Exception ignored) {}
                }

                if (callback != null) callback.onComplete(false, null);
            } finally {
                // Runs on both paths so a created encoder is released; a failure during release is
                // only logged.
                if (encoder != null) {
                    try {
                        encoder.dispose();
                    } catch (RuntimeException | UnsatisfiedLinkError e) {
                        Logger.tag("AudioStreamProcessor").e(e, "Failed to dispose opus encoder");
                    }
                }
            }
        });
    }

    /**
     * Starts continuous cache (Memory Recording)
     */
    public void startCacheRecording() {
        if (disposed.get()) return;

        // The native cache is enabled before the flag is set, so an export that sees the flag
        // finds the ring buffer already on.
        audioDeviceModule.enableReportCacheRecording(bufferDurationSec);
        cacheEnabled = true;

        Logger.tag("AudioStreamProcessor").d("AudioStreamProcessor init: native ring buffer enabled for %d s",
                bufferDurationSec);
    }

    /**
     * configs is dereferenced without a check and must be non-null; only deviceModule is
     * validated.
     */
    public AudioStreamProcessor(Context context, JavaAudioDeviceModule deviceModule, VodkaNetConfigs configs) {
        if (deviceModule == null) throw new IllegalArgumentException("audioDeviceModule is null");

        this.context = context;
        this.audioDeviceModule = deviceModule;
        this.opusSampleRate = configs.getAudioOpusSampleRate();
        this.channelCount = configs.getAudioChannelCount();
        this.frameSizeMs = configs.getAudioFrameSizeMs();
        this.opusComplexity = configs.getAudioOpusComplexity();
        this.bitRate = configs.getAudioBitRate();
        // The configured duration is divided by 1000 and floored to whole seconds, with a minimum
        // of 1: 2500 becomes 2 and 500 becomes 1.
        this.bufferDurationSec = Math.max(1, configs.getAudioBufferDuration() / 1000);
    }

    public void stopCacheRecording() {
        Logger.tag("AudioStreamProcessor").d("release()");
        // The flag is cleared before the native call so that new exports stop at once; a native
        // failure is logged rather than rethrown, and the flag stays off either way.
        cacheEnabled = false;

        try {
            audioDeviceModule.disableReportCacheRecording();
        } catch (RuntimeException e) {
            Logger.tag("AudioStreamProcessor").e(e, "Failed to disable native report cache");
        }
    }

    public void dispose() {
        if (!disposed.compareAndSet(false, true)) return;
        stopCacheRecording();
    }
}
