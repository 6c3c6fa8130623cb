/*
 * Builds an MP4 from the first video track of one file and the first audio track of another,
 * copying the encoded samples without re-encoding them. The work runs in order: check the paths,
 * open two MediaExtractors and a MediaMuxer, register the tracks, start the muxer, copy all video
 * samples, then copy the audio samples with rescaled timestamps. An optional MuxerListener gets
 * start, rising progress (video 0–50, audio 50–100, then 100) and end events. The finally block
 * deletes the audio input if it exists, plus the output file on failure or the video input on
 * success.
 */
package app.media;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;

import xa.MuxerListener;

public class MediaMuxerHelper {
    private static String tag = "MediaMuxerHelper";

    /**
     * Returns the integer stored under key, or def when the format lacks that key, so absent
     * metadata falls back to a default instead of being read.
     */
    private static int getIntOrDefault(android.media.MediaFormat fmt, String key, int def) {
        if (fmt.containsKey(key)) {
            return fmt.getInteger(key);
        }
        return def;
    }

    /**
     * Returns the long stored under key, or def when it is absent.
     */
    private static long getLongOrDefault(android.media.MediaFormat fmt, String key, long def) {
        if (fmt.containsKey(key)) {
            return fmt.getLong(key);
        }
        return def;
    }
    /**
     * Returns true only after the muxer has stopped and been released; any exception inside the
     * try is printed and gives false, and the return in finally also means nothing propagates to
     * the caller.
     */
    public static boolean muxVideoAudio(String video,String audio,String result,int videoBitRate, float videoFrameRate, MuxerListener listener) throws FileNotFoundException {
        boolean isSuccess = false;

        try {
            // An empty path returns false before anything is opened, but the finally block still
            // runs, so onMuxerEnd fires without onMuxerStart having fired.
            if (   FileChecks.isEmpty(video)
                    || FileChecks.isEmpty(audio) || FileChecks.isEmpty(result) ) {
                return isSuccess;
            }
            Log.d(tag, String.format("muxerVideoAudio: video->%s  audio->%s  out->%s  videoBitRate->%d  videoFrameRate->%f",video, audio, result, videoBitRate, videoFrameRate));
            if(null!=listener){
                listener.onMuxerStart();
            }
            // Creating the muxer opens the output path for writing, so a failure from here on can
            // leave a partial file, which the finally block removes.
            MediaMuxer mediaMuxer = new MediaMuxer(result, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaExtractor videoExtractor = new MediaExtractor();
            videoExtractor.setDataSource(video);
            MediaExtractor audioExtractor = new MediaExtractor();
            audioExtractor.setDataSource(audio);



            long vDuration = 0;
            int videoTrackIndex = -1;
            // The 1 MiB default buffer size is used when the track format has no
            // KEY_MAX_INPUT_SIZE.
            int videoInputSize = 1048576;
            int videoTrackCount = videoExtractor.getTrackCount();
            for (int i = 0; i < videoTrackCount; i++) {
                android.media.MediaFormat format = videoExtractor.getTrackFormat(i);
                String mime = format.getString(android.media.MediaFormat.KEY_MIME);
                // Only the first video track is taken. Bit rate and frame rate overrides only
                // change the format metadata given to addTrack; the samples are copied unchanged.
                if (mime.startsWith("video/")) {
                    if (videoBitRate>0){
                        format.setInteger(android.media.MediaFormat.KEY_BIT_RATE, videoBitRate);
                    }
                    if (videoFrameRate>0){
                        format.setFloat(android.media.MediaFormat.KEY_FRAME_RATE, videoFrameRate);
                    }

                    videoExtractor.selectTrack(i);
                    videoTrackIndex = mediaMuxer.addTrack(format);
                    // A missing video duration defaults to 1 so that it can serve as a divisor for
                    // scale and progress.
                    vDuration = getLongOrDefault(format, android.media.MediaFormat.KEY_DURATION, 1L);
                    videoInputSize = getIntOrDefault(format, MediaFormat.KEY_MAX_INPUT_SIZE, 1024 * 1024);
                    break;
                }

            }

            long aDuration = 0;

            int audioTrackIndex = -1;
            int audioInputSize = 1024 * 1024;
            int audioTrackCount = audioExtractor.getTrackCount();
            for (int i = 0; i < audioTrackCount; i++) {
                android.media.MediaFormat format = audioExtractor.getTrackFormat(i);
                String mime = format.getString(android.media.MediaFormat.KEY_MIME);
                if (mime.startsWith("audio/")) {
                    audioExtractor.selectTrack(i);
                    audioTrackIndex = mediaMuxer.addTrack(format);
                    aDuration = getLongOrDefault(format, android.media.MediaFormat.KEY_DURATION, 0L);
                    audioInputSize = getIntOrDefault(format, android.media.MediaFormat.KEY_MAX_INPUT_SIZE, 1024 * 1024);
                    break;
                }
            }

            // These clamps keep both durations and both buffer sizes positive. For example, a
            // missing audio duration becomes 1, which makes scale vDuration/1, and that is then
            // capped at 1.
            if (vDuration <= 0) {
                vDuration = 1;
            }
            if (aDuration <= 0) {
                aDuration = 1;
            }
            if (videoInputSize <= 0) {
                videoInputSize = 1024 * 1024;
            }
            if (audioInputSize <= 0) {
                audioInputSize = 1024 * 1024;
            }

            Log.d(tag, String.format("muxerVideoAudio: videoTrackIndex = %d  audioTrackIndex = %d, video duration = %d  audio duration = %d, video input size = %s audio input size = %s", videoTrackIndex, audioTrackIndex,vDuration, aDuration, videoInputSize, audioInputSize));

            // Audio timestamps are compressed so a longer audio track fits the video length
            double scale = (vDuration) / (double) (aDuration);
            // Capping at 1 means a shorter audio track is never stretched. Example: video
            // 10,000,000 µs and audio 12,500,000 µs give scale 0.8, so an audio sample at
            // 5,000,000 is written at 4,000,000.
            if (scale > 1) {
                scale = 1;
            }
            int progress = 0;

            // All addTrack calls must come before start, because MediaMuxer does not accept new
            // tracks once it has started.
            mediaMuxer.start();
            if (-1 != videoTrackIndex) {
                android.media.MediaCodec.BufferInfo videoBufferInfo = new android.media.MediaCodec.BufferInfo();
                videoBufferInfo.presentationTimeUs = 0;
                // A single buffer is reused for every sample and must be large enough to hold the
                // biggest one, which is why it is sized from KEY_MAX_INPUT_SIZE.
                ByteBuffer buffer = ByteBuffer.allocate(videoInputSize);
                while (true) {
                    // A negative size means the selected track has no more samples.
                    int sampleSize = videoExtractor.readSampleData(buffer, 0);
                    if (sampleSize >= 0) {
                        videoBufferInfo.offset = 0;
                        videoBufferInfo.size = sampleSize;
                        videoBufferInfo.flags = videoExtractor.getSampleFlags();
                        videoBufferInfo.presentationTimeUs = videoExtractor.getSampleTime();
                        mediaMuxer.writeSampleData(videoTrackIndex, buffer, videoBufferInfo);
                        // Video fills the first half of the progress range. Example: a sample at
                        // 4,000,000 of 10,000,000 µs gives 0.4 × 0.5 × 100 = 20. The listener is
                        // called only when this value rises.
                        int v_progress = (int) Math.round(videoBufferInfo.presentationTimeUs / (double) vDuration * 0.5 * 100.0);
                        if (v_progress > progress) {
                            progress = v_progress;
                            if(null!=listener){
                                listener.onMuxerProgress(progress);
                            }
                        }
                        videoExtractor.advance();
                    } else {
                        break;
                    }
                }
            }
            if (-1 != audioTrackIndex) {
                android.media.MediaCodec.BufferInfo audioBufferInfo = new android.media.MediaCodec.BufferInfo();
                audioBufferInfo.presentationTimeUs = 0;
                ByteBuffer buffer = ByteBuffer.allocate(audioInputSize);
                while (true) {
                    int sampleSize = audioExtractor.readSampleData(buffer, 0);
                    if (sampleSize >= 0) {
                        audioBufferInfo.offset = 0;
                        audioBufferInfo.size = sampleSize;
                        audioBufferInfo.flags = audioExtractor.getSampleFlags();
                        // The source timestamp is multiplied by scale, which is at most 1.
                        audioBufferInfo.presentationTimeUs = (long) (audioExtractor.getSampleTime() * scale);
                        // Stop once the audio runs past the end of the video
                        if (audioBufferInfo.presentationTimeUs > vDuration) {
                            break;
                        }
                        mediaMuxer.writeSampleData(audioTrackIndex, buffer, audioBufferInfo);
                        // Audio adds 50 so that it fills 50–100. Example: 4,000,000 of 10,000,000
                        // µs gives 20 + 50 = 70.
                        int a_progress = (int) Math.round(audioBufferInfo.presentationTimeUs / (double) vDuration * 0.5 * 100.0) + 50;
                        if (a_progress > progress) {
                            progress = a_progress;
                            if(null!=listener){
                                listener.onMuxerProgress(progress);
                            }
                        }
                        audioExtractor.advance();
                    } else {
                        break;
                    }
                }
            }
            // 100 is reported even when either track was not found.
            if(null!=listener){
                listener.onMuxerProgress(100);
            }
            // isSuccess is set only after stop and release, so an exception while finalising the
            // MP4 counts as failure and the output file is deleted.
            videoExtractor.release();
            audioExtractor.release();
            mediaMuxer.stop();
            mediaMuxer.release();
            isSuccess = true;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(null!=listener) {
                listener.onMuxerEnd();
            }

            // The audio input is deleted whatever the result, whenever the file exists.
            File audioFile = new File(audio);
            if (audioFile.exists()) {
                audioFile.delete();
            }

            if (!isSuccess) {
                File resultFile = new File(result);
                if (resultFile.exists()) {
                    resultFile.delete();
                }
            } else {
                File videoFile = new File(video);
                if (videoFile.exists()) {
                    videoFile.delete();
                }
            }

            return isSuccess;
        }
    }
}
