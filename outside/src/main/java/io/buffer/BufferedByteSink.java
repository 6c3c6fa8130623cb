/*
 * Declares a sink that is also a writable NIO channel. It exposes its Buffer2 and an OutputStream
 * view, and adds writers for strings, ByteString2 values, byte ranges and numbers. The write
 * methods other than writeAll, plus emit, return the sink itself, so calls can be chained.
 */
package io.buffer;

import java.io.OutputStream;
import java.nio.channels.WritableByteChannel;

public interface BufferedByteSink extends ByteSink, WritableByteChannel {

    OutputStream outputStream();

    Buffer2 buffer();

    long writeAll(ByteSource source);

    BufferedByteSink emit();

    @Override
    void flush();

    BufferedByteSink writeUtf8(String string);

    BufferedByteSink writeByteString(ByteString2 byteString);

    BufferedByteSink writeBytes(byte[] source);

    BufferedByteSink writeBytesRange(byte[] source, int offset, int byteCount);

    BufferedByteSink writeByte(int b);

    BufferedByteSink writeShort(int b);

    BufferedByteSink writeInt(int i);

    BufferedByteSink writeIntLe(int i);

    BufferedByteSink writeLong(long v);

    BufferedByteSink writeDecimalLong(long v);

    BufferedByteSink writeHexLong(long v);

}
