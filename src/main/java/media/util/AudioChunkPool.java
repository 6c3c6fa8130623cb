/*
 * Pools AacEncoder objects that serve as fixed-size audio chunks, and builds runs of silent chunks
 * from them. obtain and recycle share one list guarded by its own monitor, and recycle clears a
 * chunk before it can be handed out again.
 */
package media.util;

import app.recorder.AacEncoder;

import java.util.ArrayList;

public abstract class AudioChunkPool {
    private static final float []silence = new float[2048];
    private static ArrayList chunkPool = new ArrayList();
    public static AacEncoder obtain(){
        synchronized( chunkPool){
            if( chunkPool.isEmpty())return new AacEncoder();
            return (AacEncoder)chunkPool.remove( chunkPool.size()-1);
        }
    }
    public static void recycle( AacEncoder buffer){
        buffer.clear();
        synchronized( chunkPool){
            chunkPool.add( buffer);
        }
    }

    public static ArrayList createSilence( long duration, int sampleRate, int channelCount){
        // Chunk length in microseconds for 2048 interleaved samples; 44100 Hz stereo gives
        // 2048000000/2/44100 = 23219. The count rounds to the nearest whole chunk: a duration of
        // 50000 gives 2 chunks, with a remainder of 3562, which is under half a chunk.
        long samplesPerChunk = 2048000000L/ channelCount/ sampleRate;
        long chunkCount = duration/ samplesPerChunk;
        if (duration % samplesPerChunk >= samplesPerChunk / 2L) {
            chunkCount++;
        }
        ArrayList chunks = new ArrayList();
        for( int i=0; i<chunkCount; i++){
            AacEncoder buffer = AudioChunkPool.obtain();
            buffer.appendSamples( silence, 0, silence.length);
            chunks.add( buffer);
        }
        return chunks;
    }
    public static long toMillis(long offset, int sampleRate, int numChannels) {
        return 1000 * offset / (2048000000L/ numChannels/ sampleRate);
    }
}
