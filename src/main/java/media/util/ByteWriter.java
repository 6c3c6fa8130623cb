/*
 * Writes 2- or 4-byte values into a byte array and returns the offset just past them, so calls can
 * be chained. When the value does not fit, nothing is written and the offset comes back unchanged.
 */
package media.util;

public abstract class ByteWriter {
    public static int writeFloat(byte dst[], int offset, float value, boolean isBigEndian){
        if( offset + 4 >= dst.length)return offset;
        return writeInt( dst, offset, Float.floatToRawIntBits( value), isBigEndian);
    }
    public static int writeInt(byte dst[], int offset, int value, boolean isBigEndian){
        int end = offset + 4;
        // end must be strictly below dst.length, so a write that would fill the array's last byte
        // is refused as well.
        if( end >= dst.length)return offset;
        // With isBigEndian true the lowest byte is written at offset; with false the highest byte
        // is.
        if( isBigEndian){
            dst[offset] = (byte) (value & 0xFF);
            dst[offset + 1] = (byte) (value >> 8 & 0xFF);
            dst[offset + 2] = (byte) (value >> 16 & 0xFF);
            dst[offset + 3] = (byte) (value >> 24 & 0xFF);
        }
        else {
            dst[offset + 3] = (byte) (value & 0xFF);
            dst[offset + 2] = (byte) (value >> 8 & 0xFF);
            dst[offset + 1] = (byte) (value >> 16 & 0xFF);
            dst[offset] = (byte) (value >> 24 & 0xFF);
        }
        return end;
    }
    public static int writeShort(byte dst[], int offset, short value, boolean isBigEndian){
        int end = offset + 2;
        if( end >= dst.length)return offset;
        if( isBigEndian) {
            dst[offset] = (byte) (value & 0xFF);
            dst[offset + 1] = (byte) (value >> 8 & 0xFF);
        }
        else {
            dst[offset + 1] = (byte) (value & 0xFF);
            dst[offset] = (byte) (value >> 8 & 0xFF);
        }
        return end;
    }
}
