/*
 * Encodes PCM audio to AAC-LC with Android MediaCodec and writes each encoded packet to a file,
 * prefixed with a 7-byte ADTS header. Callers set the output path, sample rate and channels, then
 * startEncoding configures the codec and starts a worker thread running encodeLoop. Producer
 * threads push chunks through writeSamples or fillPauseAudio into pendingFrames, which is both the
 * queue and the lock shared with the worker. stopEncoding only clears the recording flag; the
 * worker then drains the backlog while reporting progress, signals end of stream, flushes the
 * codec, closes the file and calls onAudioEncodeComplete. Presentation timestamps come from the
 * number of PCM bytes queued, not from wall-clock time.
 */
package app.capture;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import app.callback.AudioEncodeListener;
import media.util.AudioChunkPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class AacEncoder {
    private final String TAG = "AacEncode";
    private MediaCodec codec;
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * Arrays from getInputBuffers/getOutputBuffers, indexed by the buffer indices the codec
     * returns; outputBuffers is refreshed on INFO_OUTPUT_BUFFERS_CHANGED only during the
     * end-of-stream drain.
     */
    private ByteBuffer[] inputBuffers = null, outputBuffers = null;
    private FileOutputStream outputStream = null;
    private String outputPath;
    /**
     * Set true by startEncoding before the worker starts and false by stopEncoding; while false,
     * writeSamples and fillPauseAudio drop input, and the worker exits once the queue is also
     * empty.
     */
    private boolean recording;
    private long startTimeMillis;
    private int sampleRate;
    private long presentationTimeUs = 0;
    /**
     * recordedCount counts chunks queued (silence included), encodedCount counts chunks the worker
     * has taken, and pendingCount is the backlog captured at stop, used as the progress
     * denominator.
     */
    private long recordedCount, encodedCount, pendingCount;
    private int bitDepth = 16;
    private int channels;
    private int bytesPerSample = bitDepth / 8;
    private int bitRate = 192000;
    private int pcmEncoding = AudioFormat.ENCODING_PCM_16BIT;
    private AudioEncodeListener listener;
    /**
     * 10000 µs, so each dequeue call waits at most 10 ms.
     */
    private final int timeoutUs = 10000;
    /**
     * Sets KEY_MAX_INPUT_SIZE and the size of the scratch array that encodeLoop reuses for both
     * PCM input and ADTS output.
     */
    private final int bufferSize = 32768;
    /**
     * Index 3 is 48000 in the table in updateSampleRateIndex, and it is kept when a rate is not
     * listed there.
     */
    private int sampleRateIndex = 3;
    /**
     * FIFO queue of PCM chunks: producers append at the end and the worker removes index 0, all
     * under this list's monitor.
     */
    private ArrayList<app.recorder.AacEncoder> pendingFrames = new ArrayList<app.recorder.AacEncoder>();

    private void writeAdtsHeader(byte[] packet, int offset, int packetLen) {
        int profile = 2;  // AAC LC
        int freqIdx = sampleRateIndex;  // sample rate index range = [0, 12]
        int chanCfg = channels;  // channel configuration

        // fill in ADTS data
        packet[offset] = (byte) 0xFF;
        packet[offset + 1] = (byte) 0xF1;
        // With profile 2, freqIdx 4 (44100 Hz) and chanCfg 2, this byte is (1 << 6) + (4 << 2) +
        // (2 >> 2) = 64 + 16 + 0 = 80.
        packet[offset + 2] = (byte) (((profile - 1) << 6) + (freqIdx << 2) + (chanCfg >> 2));
        // The 13-bit frame length, which includes the header, is split into 2 bits here, 8 bits in
        // the next byte and 3 bits in the one after; for packetLen 378 these are 0, 47 and (2 <<
        // 5) + 0x1F = 95.
        packet[offset + 3] = (byte) (((chanCfg & 3) << 6) + (packetLen >> 11));
        packet[offset + 4] = (byte) ((packetLen & 0x7FF) >> 3);
        packet[offset + 5] = (byte) (((packetLen & 7) << 5) + 0x1F);
        packet[offset + 6] = (byte) 0xFC;
    }

    private void advancePresentationTime(int length) {
        //  expected time
        presentationTimeUs += (long) length * 1_000_000L / bitRate;
    }

    private void updateSampleRateIndex(int sampleRate) {
        int[] sampleRates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
                16000, 12000, 11025, 8000, 7350};

        // Reset first so that a rate not in the table gives index 3 rather than a stale earlier
        // index; 44100 gives 4, 50000 gives 3.
        sampleRateIndex = 3;
        for (int i = 0; i < 13; i++) {
            if (sampleRate == sampleRates[i]) {
                sampleRateIndex = i;
                break;
            }
        }
    }

    private void encodeLoop() {
        try {
            Log.d(TAG, "start  pcm to aac");
            presentationTimeUs = 0;
            long sampleLength = 0;
            final byte[] outputDatas = new byte[bufferSize];  // AAC data
            app.recorder.AacEncoder frame;
            while (true) {
                synchronized (pendingFrames) {
                    // After stopEncoding the loop keeps running until the queue is empty,
                    // reporting progress on each pass that still finds chunks.
                    if (!recording) {
                        if(pendingFrames.isEmpty())
                        {
                            break;
                        }
                        // The result is the share of the stop-time backlog still left; with
                        // pendingCount 50 and 40 chunks remaining, progress is 80, and it falls
                        // toward 0.
                        int progress = (int) Math.round((double) (recordedCount - encodedCount) / pendingCount * 100);
                        if (listener != null) {
                            listener.onAudioEncodeProgress(progress);
                        }
                    }
                    if (pendingFrames.isEmpty()) {
                        // An empty queue while recording loops straight back to check again.
                        continue;
                    }
                    frame = pendingFrames.get(0);
                    pendingFrames.remove(0);
                }
                encodedCount++;
                int framesNum;
                if (pcmEncoding == AudioFormat.ENCODING_PCM_FLOAT) {
                    // The returned count is used as a byte count for the input buffer below.
                    framesNum = frame.readFloat32(outputDatas, 0);
                }else{
                    framesNum = frame.readPcm16(outputDatas, 0);
                }
                // The chunk goes back to the pool as soon as its data is copied into outputDatas.
                AudioChunkPool.recycle(frame);
                if (framesNum <= 0) {
                    continue;
                }
                sampleLength += framesNum;
                // get input buffer
                int inputBufferIndex = codec.dequeueInputBuffer(timeoutUs);
                if (inputBufferIndex >= 0) {
                    ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                    inputBuffer.clear();
                    inputBuffer.put(outputDatas, 0, framesNum);
                    inputBuffer.limit(framesNum);  // need tag
                    // queue input data
                    codec.queueInputBuffer(inputBufferIndex, 0, framesNum,
                            presentationTimeUs, 0);
                    // Timestamps advance only for data actually queued, so a dropped chunk leaves
                    // no gap in them.
                    advancePresentationTime(framesNum);
                }
                // get output buffer
                int length;
                // Every packet ready in this pass is packed back to back into outputDatas and
                // written with one call.
                int offset = 0;
                int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
                // Any negative result, such as try-again-later or a buffers-changed notice, ends
                // this drain until the next chunk.
                while (outputBufferIndex >= 0) {
                    length = bufferInfo.size;
                    int aacLength = length + 7;
                    ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                    outputBuffer.position(bufferInfo.offset);
                    outputBuffer.limit(bufferInfo.offset + length);
                    writeAdtsHeader(outputDatas, offset, aacLength);
                    // The payload goes after the 7-byte header written at the same offset.
                    outputBuffer.get(outputDatas, offset + 7, length);
                    outputBuffer.position(bufferInfo.offset);
                    offset += aacLength;
                    codec.releaseOutputBuffer(outputBufferIndex, false);
                    outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
                }
                // Writes nothing when the codec produced no output for this chunk.
                outputStream.write(outputDatas, 0, offset);
            }// while
            // The queue is empty and recording has stopped, so an end-of-stream marker is queued
            // and output is drained until the codec echoes it.
            boolean eosQueued = false;
            boolean eosSeen = false;
            while (!eosSeen) {
                if (!eosQueued) {
                    int eosIndex = codec.dequeueInputBuffer(timeoutUs);
                    if (eosIndex >= 0) {
                        // An empty buffer that carries only the END_OF_STREAM flag; it is retried
                        // on each pass until an input buffer is free.
                        codec.queueInputBuffer(eosIndex, 0, 0, presentationTimeUs,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        eosQueued = true;
                    }
                }
                int outIndex = codec.dequeueOutputBuffer(bufferInfo, timeoutUs);
                if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputBuffers = codec.getOutputBuffers();
                } else if (outIndex >= 0) {
                    int size = bufferInfo.size;
                    // Zero-size buffers, such as the one carrying only the end-of-stream flag, get
                    // no header and no write.
                    if (size > 0) {
                        ByteBuffer outputBuffer = outputBuffers[outIndex];
                        outputBuffer.position(bufferInfo.offset);
                        outputBuffer.limit(bufferInfo.offset + size);
                        writeAdtsHeader(outputDatas, 0, size + 7);
                        outputBuffer.get(outputDatas, 7, size);
                        outputStream.write(outputDatas, 0, size + 7);
                    }
                    eosSeen = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    codec.releaseOutputBuffer(outIndex, false);
                }
            }
            Log.d(TAG, String.format("audio real record stop write count %d  encode count %d  sample length %d", recordedCount, encodedCount, sampleLength));
            // The codec is stopped and released before the file is closed, and the listener hears
            // only after all three.
            codec.stop();
            codec.release();
            outputStream.close();
            if (listener != null) {
                listener.onAudioEncodeComplete();
            }
        }catch (Exception ex){
            ex.printStackTrace();
            try {
                codec.release();
            } catch (Exception ignored) {
            }
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException ignored) {
            }
            if (listener != null) {
                listener.onAudioEncodeComplete();
            }
        }
    }

    public void writeSamples(float[] buffer, int length) {
        if( !recording)
        {
            return;
        }
        // Counted before queueing, so recordedCount - encodedCount gives the backlog used for
        // progress.
        recordedCount++;
        // A pooled chunk holds a copy of the samples, so the caller may reuse buffer after this
        // returns.
        final app.recorder.AacEncoder frame = AudioChunkPool.obtain();
        frame.appendSamples(buffer, 0,length);
        synchronized (pendingFrames){
            pendingFrames.add(frame);
        }
    }

    public void setChannels(int channels) {
        Log.d(TAG, String.format("setChannels :%d", channels));
        this.channels = channels;
    }

    public void setOutputPath(String path) {
        // Any existing file at path is deleted first; if opening fails, outputStream stays null
        // and startEncoding returns false.
        outputPath = path;
        final File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        try {
            outputStream = new FileOutputStream(file);
        } catch (IOException ex) {
            ex.printStackTrace();
            outputStream = null;
        }
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
        Log.d(TAG, String.format("setSampleRate :%d", sampleRate));
        updateSampleRateIndex(sampleRate);
    }

    /**
     * Uses the sample rate from setSampleRate, not the argument. Returns false if the output file
     * is not open or the codec cannot be created or configured, and then no thread starts.
     */
    public boolean startEncoding(int sampleRate, AudioEncodeListener listener) {
        if (outputStream == null) {
            return false;
        }
        // Counters restart for each session.
        encodedCount = recordedCount = 0;
        this.listener = listener;
        try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
        // Always forces 16-bit PCM, so encodeLoop takes the readPcm16 path.
        bitDepth = 16;
        bytesPerSample = bitDepth / 8;
        pcmEncoding = AudioFormat.ENCODING_PCM_16BIT;
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, this.sampleRate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger("pcm-encoding", pcmEncoding);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);
        // For 44100 Hz stereo this is 44100 * 2 * 2 = 176400; the same value sets the codec bit
        // rate and the timestamp step in advancePresentationTime.
        bitRate = this.sampleRate * channels * bytesPerSample;
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        Log.d(TAG, String.format("start encode format %d  sampleRate %d  channels %d  bitDepth %d  bitsPerSample %d  bitRate %d ",
                pcmEncoding, this.sampleRate, channels, bitDepth, bytesPerSample, bitRate));
        try{
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        }catch (Exception ex){
            ex.printStackTrace();
            return false;
        }
        // Stale chunks from an earlier session are dropped before recording turns on and the
        // worker starts.
        pendingFrames.clear();
        codec.start();
        inputBuffers = codec.getInputBuffers();
        outputBuffers = codec.getOutputBuffers();
        bufferInfo = new MediaCodec.BufferInfo();
        // Must be true before the thread starts, or encodeLoop would see an empty queue with
        // recording off and go straight to end of stream.
        recording = true;
        startTimeMillis = System.currentTimeMillis();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                encodeLoop();
            }
        };
        new Thread( runnable ).start();
        return true;
    }

    /**
     * Returns without waiting: the worker finishes on its own thread and reports through the
     * listener.
     */
    public void stopEncoding() {
        try {
            long duration = System.currentTimeMillis() - startTimeMillis;
            // Only logged, beside the actual recordedCount.
            long theoryReceiveCount = AudioChunkPool.toMillis(duration,sampleRate,channels);
            Log.d(TAG, String.format("stop record audio record_duration %d theoretical recording times %d , actual recording times %d",
                    duration, theoryReceiveCount, recordedCount));
            recording = false;
            pendingCount = recordedCount - encodedCount;
            // Floored to 1 so the progress division in encodeLoop never divides by zero, for
            // example when the worker has already caught up.
            if (pendingCount <= 0) {
                pendingCount = 1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     *  fill pause audio
     */
    public void fillPauseAudio(long pauseDuration) {
        if (!recording) {
            return;
        }
        // Silence chunks are counted in recordedCount and added under one lock, so they stay
        // together in the queue and are included in progress.
        ArrayList<app.recorder.AacEncoder> emptySamples = AudioChunkPool.createSilence(pauseDuration, sampleRate, channels);
        final int len = emptySamples.size();
        Log.d(TAG, String.format("pause time %d,fill audios count %d", pauseDuration, len));
        if (len > 0) {
            synchronized (pendingFrames) {
                for (int i = 0; i < len; i++) {
                    recordedCount++;
                    pendingFrames.add(emptySamples.get(i));
                }
            }
        }
    }
}
