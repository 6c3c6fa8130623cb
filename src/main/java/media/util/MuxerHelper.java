/*
 * Joins the first video track of one file with the first audio track of another into a new MPEG-4
 * file, using MediaExtractor and MediaMuxer. Video samples are copied first and audio samples
 * after them. Audio timestamps are scaled down when the audio runs longer than the video. The
 * listener sees onMuxerStart, then progress from 0 to 100, then onMuxerEnd from the finally block.
 * The audio source is then deleted in every case, along with the source video on success or the
 * output on failure.
 */
package media.util;

import listener.MuxListener;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;

public abstract class MuxerHelper {
    private static String tag = "MediaMuxerHelper";
    /**
     * Falls back to defaultValue when the key is absent, since the MediaFormat getters fail for
     * missing keys.
     */
    private static int getIntOrDefault(MediaFormat format, String name, int defaultValue) {
        return format.containsKey( name) ? format.getInteger( name) : defaultValue;
    }
    private static long getLongOrDefault(MediaFormat format, String name, long defaultValue) {
        return format.containsKey( name) ? format.getLong( name) : defaultValue;
    }
    /**
     * Returns true only after both passes finish and the muxer stops. Every error is caught and
     * leaves the result false.
     */
    public static boolean muxVideoAudio(String videoFrom, String audioFrom, String videoTo, int bitRate, float frameRate, MuxListener listener){
        boolean success = false;
        try {
            // This early return still runs the finally block. onMuxerEnd fires without
            // onMuxerStart, and audioFrom and videoTo are deleted as for a failure.
            if (AndroidUtils.isEmpty(videoFrom) || AndroidUtils.isEmpty(audioFrom) || AndroidUtils.isEmpty(videoTo)) {
                return success;
            }
            Log.d(tag, String.format("muxerVideoAudio: video->%s  audio->%s  out->%s  videoBitRate->%d  videoFrameRate->%f",
                    videoFrom, audioFrom, videoTo, bitRate, frameRate));
            if( listener != null)listener.onMuxerStart();
            // Set up MediaMuxer for the destination.
            MediaMuxer muxer = new MediaMuxer(videoTo, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaExtractor mediaExtractorVideo = new MediaExtractor();
            mediaExtractorVideo.setDataSource(videoFrom);
            MediaExtractor mediaExtractorAudio = new MediaExtractor();
            mediaExtractorAudio.setDataSource(audioFrom);
            // get video track
            int videoTrackIndex = -1;
            int videoInputSize = 0;
            int audioInputSize = 0;
            long videoDuration = 0;
            for (int i = 0; i < mediaExtractorVideo.getTrackCount(); i++) {
                MediaFormat format = mediaExtractorVideo.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("video/")) {
                    // A non-positive bitRate or frameRate keeps the track's own value. Samples are
                    // copied without re-encoding, so only the format stored in the output changes.
                    if( bitRate > 0)format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
                    if( frameRate > 0)format.setFloat(MediaFormat.KEY_FRAME_RATE, frameRate);
                    mediaExtractorVideo.selectTrack(i);
                    videoTrackIndex = muxer.addTrack(format);
                    // KEY_DURATION is in microseconds. A missing video duration becomes 1 so that
                    // the later divisions never divide by zero.
                    videoDuration = getLongOrDefault(format, MediaFormat.KEY_DURATION, 1);
                    videoInputSize = getIntOrDefault( format, MediaFormat.KEY_MAX_INPUT_SIZE, 1048576);
                    break;
                }
            }
            // get audio track
            long audioDuration = 0;
            int audioTrackIndex = -1;
            for (int i = 0; i < mediaExtractorAudio.getTrackCount(); i++) {
                MediaFormat format = mediaExtractorAudio.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio/")) {
                    mediaExtractorAudio.selectTrack(i);
                    audioTrackIndex = muxer.addTrack(format);
                    audioDuration = getLongOrDefault(format, MediaFormat.KEY_DURATION, 0);
                    audioInputSize = getIntOrDefault( format, MediaFormat.KEY_MAX_INPUT_SIZE, 1048576);
                    break;
                }
            }
            // Zero or negative values taken from the formats are replaced for the same reason, and
            // sample buffers fall back to 1 MiB.
            if( videoDuration <= 0)videoDuration = 1;
            if( audioDuration <= 0)audioDuration = 1;
            if( videoInputSize <= 0)videoInputSize = 1024*1024;
            if( audioInputSize <= 0)audioInputSize = 1024*1024;
            Log.d(tag, String.format("muxerVideoAudio: videoTrackIndex = %d  audioTrackIndex = %d, video duration = %d  audio duration = %d, video input size = %s audio input size = %s",
                    videoTrackIndex, audioTrackIndex, videoDuration, audioDuration, videoInputSize, audioInputSize));
            int progress = 0;
            int lastProgress = 0;
            // The ratio of video length to audio length, capped at 1. Longer audio is compressed
            // onto the video's timeline, while shorter audio keeps its timing. For example, 10 s
            // of video and 12 s of audio give about 0.833, which moves an audio sample at 6 s to 5
            // s.
            double audioTimeScale = (double)videoDuration/(double) audioDuration;
            if( audioTimeScale > 1.0)audioTimeScale = 1.0;
            // All addTrack calls must come before start, because MediaMuxer accepts no new tracks
            // once it has started.
            muxer.start();
            // write video track data
            if (videoTrackIndex != -1) {
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                bufferInfo.presentationTimeUs = 0;
                // One buffer, sized from the track's maximum input size, is reused for every
                // sample, and readSampleData fills it from offset 0.
                ByteBuffer buffer = ByteBuffer.allocate(videoInputSize);
                while (true) {
                    int size = mediaExtractorVideo.readSampleData(buffer, 0);
                    if (size < 0) break;
                    bufferInfo.offset = 0;
                    bufferInfo.size = size;
                    bufferInfo.flags = mediaExtractorVideo.getSampleFlags();
                    bufferInfo.presentationTimeUs= mediaExtractorVideo.getSampleTime();
                    muxer.writeSampleData(videoTrackIndex, buffer, bufferInfo);
                    // Video fills the first half of the progress range, and only increases are
                    // reported. A sample at 4 s of a 10 s video gives round(0.4*50) = 20.
                    progress = (int)Math.round( bufferInfo.presentationTimeUs/(double)videoDuration*0.5*100.0);
                    if( progress > lastProgress) {
                        lastProgress = progress;
                        if( listener != null)listener.onMuxerProgress( lastProgress);
                    }
                    mediaExtractorVideo.advance();
                }
            }
            // write audio track data
            if ( -1 != audioTrackIndex) {
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                bufferInfo.presentationTimeUs = 0;
                ByteBuffer buffer = ByteBuffer.allocate(audioInputSize);
                while (true) {
                    int size = mediaExtractorAudio.readSampleData(buffer, 0);
                    if (size >= 0) {
                        bufferInfo.offset = 0;
                        bufferInfo.size = size;
                        bufferInfo.flags = mediaExtractorAudio.getSampleFlags();
                        bufferInfo.presentationTimeUs= (long)(audioTimeScale*mediaExtractorAudio.getSampleTime());
                        // The first audio sample that lands past the video's end stops the audio
                        // pass, so the audio never runs beyond the video.
                        if( bufferInfo.presentationTimeUs>videoDuration)break;
                        muxer.writeSampleData(audioTrackIndex, buffer, bufferInfo);
                        // Audio fills the second half of the range, offset by 50. With the scale
                        // from the example above, a sample at 6 s lands at 5 s and reports 25 + 50
                        // = 75.
                        progress = (int)Math.round( bufferInfo.presentationTimeUs/(double)videoDuration*0.5*100.0) + 50;
                        if( progress > lastProgress) {
                            lastProgress = progress;
                            if( listener != null)listener.onMuxerProgress( lastProgress);
                        }
                        mediaExtractorAudio.advance();
                    }
                    else break;
                }
            }
            if( listener != null)listener.onMuxerProgress( 100);

            mediaExtractorVideo.release();
            mediaExtractorAudio.release();
            // stop finishes writing the MPEG-4 file before release frees the muxer.
            muxer.stop();
            muxer.release();

            success = true;
        } catch ( Exception e) {
            e.printStackTrace();
        } catch ( Throwable e) {
            // any other error also ends in a failed result
        }
        finally {
            if( listener != null)listener.onMuxerEnd();
            File file = audioFrom == null ? null : new File( audioFrom);
            if (file != null && file.exists())file.delete();
            // on success the source video is removed, otherwise the partial output
            String target = success ? videoFrom : videoTo;
            file = target == null ? null : new File( target);
            if (file != null && file.exists())file.delete();
        }
        return success;
    }
}
