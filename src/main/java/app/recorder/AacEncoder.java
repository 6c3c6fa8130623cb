/*
 * Buffers up to 8192 float audio samples and copies them out as 16-bit or 32-bit float values
 * through ByteWriter. Reading does not consume samples; clear empties the buffer.
 */
package app.recorder;

import media.util.ByteWriter;

import android.util.Log;

public class AacEncoder
{
    private final static String TAG = "AacEncode";
    private float[] samples = new float[8192];
    private int sampleCount;

    public int appendSamples(float[] inputSame, int offsetInFloats, int numInputSamples)
    {
        // Accepts only what fits in the remaining room: with 8000 stored and 500 offered, 192 are
        // copied and 192 is returned.
        int cnt = Math.min(numInputSamples, 8192 - this.sampleCount);
        System.arraycopy(inputSame, offsetInFloats, samples, this.sampleCount, cnt);
        this.sampleCount += cnt;
        return cnt;
    }

    public int readPcm16(byte[] data, int offset)
    {
        if (samples == null)
        {
            Log.d(TAG, "datas is null");
            return 0;
        }
        // Converts at most data.length / 2 samples. The value ByteWriter.writeShort returns
        // becomes the next position after offset and, at the end, the result.
        int k = Math.min(data.length / 2, this.sampleCount);
        int k1 = 0;

        for(int i = 0; i < k; i++)
        {
            int ov = offset + k1;
            float f1 = samples[i];
            short v;
            // Clamps values near or beyond plus or minus one to the 16-bit limits; otherwise
            // scales by 32767 and truncates, so 0.5 gives 16383.
            if (f1 > 0.999999F)
            {
                v = Short.MAX_VALUE;
            }
            else
            if (f1 < -0.999999F)
            {
                v =  Short.MIN_VALUE;
            }
            else
            {
                v = (short)(int)(f1 * Short.MAX_VALUE);
            }
            k1 = ByteWriter.writeShort(data, ov, v, true);
        }
        return k1;
    }

    public int readFloat32(byte[] data, int offset)
    {
        if (samples == null)
        {
            Log.d(TAG, "datas is null");
            return 0;
        }
        Log.d(TAG, String.format("input length %d", sampleCount));
        // Uses the same count rule as readPcm16, with four bytes per sample.
        int len = Math.min(data.length / 4, this.sampleCount);

        int offsetInBytes = 0;

        for(int i = 0; i < len; i++)
        {
            int ov = offset + offsetInBytes;
            offsetInBytes = ByteWriter.writeFloat(data, ov, samples[i], true);
        }

        return offsetInBytes;
    }

    public void clear()
    {
        sampleCount = 0;
    }
}
