/*
 * Appends primitives and byte arrays to a growable ByteBuffer, and each write returns this for
 * chaining. Every write first calls ensureCapacity, which swaps in a larger copy when the new
 * bytes would not fit.
 */
package app.voip.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 字节流写入器：default 使用 BIG_ENDIAN。
 * 内部为可扩容 buffer，提供 {@link #toByteArray()}/{@link #toByteBuffer()} 输出。
 */
public final class ByteWriter {
    private ByteBuffer buf;
    private final boolean direct;
    private final ByteOrder order;

    public ByteWriter(int initialCapacity) {
        this(initialCapacity, ByteOrder.BIG_ENDIAN, false);
    }

    public ByteWriter(int initialCapacity, ByteOrder order, boolean direct) {
        if (initialCapacity < 0) throw new IllegalArgumentException("initialCapacity < 0");
        this.direct = direct;
        this.order = (order == null ? ByteOrder.BIG_ENDIAN : order);
        // A capacity of 0 is allowed; the first write then grows the buffer to 64 bytes.
        this.buf = allocate(Math.max(initialCapacity, 0)).order(this.order);
    }

    private ByteBuffer allocate(int capacity) {
        return direct ? ByteBuffer.allocateDirect(capacity) : ByteBuffer.allocate(capacity);
    }

    public ByteWriter ensureCapacity(int need) {
        if (need < 0) throw new IllegalArgumentException("n < 0");
        if (buf.remaining() >= need) return this;
        int pos = buf.position();
        int cap = buf.capacity();
        int required = pos + need;

        // Grows by half, but at least to position plus need and never below 64. Example: cap 100,
        // pos 98, need 4 gives 150; cap 10, pos 8, need 4 gives 15, which is raised to 64.
        int newCap = cap + (cap >> 1);
        if (newCap < required) newCap = required;
        if (newCap < 64) newCap = 64;

        ByteBuffer next = allocate(newCap).order(order);
        ByteBuffer old = buf.duplicate();
        ((Buffer) old).flip();
        next.put(old);
        buf = next;
        ((Buffer) buf).position(pos);
        return this;
    }

    public ByteWriter writeByte(int v) {
        ensureCapacity(1);
        // Only the low 8 bits are kept, so 0x1FF is written as 0xFF.
        buf.put((byte) v);
        return this;
    }

    public ByteWriter writeBytes(byte[] src) {
        if (src == null) throw new NullPointerException("src");
        ensureCapacity(src.length);
        buf.put(src);
        return this;
    }

    public ByteWriter writeInt(int v) {
        ensureCapacity(4);
        buf.putInt(v);
        return this;
    }

    public ByteWriter writeLong(long v) {
        ensureCapacity(8);
        buf.putLong(v);
        return this;
    }

    /** 返回已写入内容（从 0 到 position）的拷贝。 */
    public byte[] toByteArray() {
        ByteBuffer ro = toByteBuffer();
        byte[] out = new byte[ro.remaining()];
        ro.get(out);
        return out;
    }

    /** 返回共享内容的视图（不复制），flip 到 0..position。 */
    public ByteBuffer toByteBuffer() {
        // The flip happens on the duplicate, so the writer's position is unchanged and writing can
        // continue. A later write that grows the buffer replaces buf, after which a view taken
        // earlier no longer sees new bytes.
        ByteBuffer view = buf.duplicate().order(order);
        ((Buffer) view).flip();
        return view;
    }
}
