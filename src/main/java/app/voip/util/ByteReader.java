/*
 * Reads primitives and byte runs, big-endian by default, from a private duplicate of a ByteBuffer.
 * Each read first checks that enough bytes remain, so a short buffer fails with
 * IllegalArgumentException.
 */
package app.voip.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 字节流读取器：默认大端序（网络字节序），内部 buffer 自动处理 position。
 */
public final class ByteReader {
    private final ByteBuffer buf;

    public ByteReader(ByteBuffer src) {
        this(src, ByteOrder.BIG_ENDIAN);
    }

    public ByteReader(ByteBuffer src, ByteOrder order) {
        if (src == null) throw new NullPointerException("src");
        // The duplicate shares the bytes but has its own position, limit and order, so reading
        // never moves the caller's buffer.
        this.buf = src.duplicate().order(order);
    }

    public byte readByte() {
        ensureRemaining(1);
        return buf.get();
    }

    public byte[] readBytes(int len) {
        if (len < 0) throw new IllegalArgumentException("len < 0");
        ensureRemaining(len);
        byte[] out = new byte[len];
        buf.get(out);
        return out;
    }

    public int readInt() {
        ensureRemaining(4);
        return buf.getInt();
    }

    public long readLong() {
        ensureRemaining(8);
        return buf.getLong();
    }

    public byte[] readRemaining() {
        // On an empty reader this returns a zero-length array.
        return readBytes(buf.remaining());
    }

    public int remaining() {
        return buf.remaining();
    }

    private void ensureRemaining(int need) {
        // Checked before any get, so a failed read consumes nothing.
        if (buf.remaining() < need) {
            throw new IllegalArgumentException("Not enough bytes. need=" + need + ", remaining=" + buf.remaining());
        }
    }
}
