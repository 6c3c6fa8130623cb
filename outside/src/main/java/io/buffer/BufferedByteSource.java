/*
 * Declares a source that is also a readable NIO channel, exposing its Buffer2 through both
 * getBuffer and buffer, plus peek, select, skip and an InputStream view, and adding readers for
 * byte arrays, strings, lines and decimal, hex and fixed-width numbers.
 */
package io.buffer;

import java.io.EOFException;
import java.io.InputStream;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;

public interface BufferedByteSource extends ByteSource, ReadableByteChannel {

    Buffer2 getBuffer();

    Buffer2 buffer();

    BufferedByteSource peek();

    byte[] readByteArray();

    /**
     * The exact-count readers, require and the numeric readers declare EOFException, while
     * readByteArray, readString, readUtf8Upto, readUtf8All, readUtf8Line, readAll and skip declare
     * none.
     */
    byte[] readByteArrayExact(long byteCount) throws EOFException;

    ByteString2 readByteString(long byteCount) throws EOFException;

    String readUtf8Exact(long byteCount) throws EOFException;

    String readString(Charset charset);

    String readUtf8Upto(long byteCount);

    String readUtf8All();

    String readUtf8Line();

    int select(Options options);

    void require(long byteCount) throws EOFException;

    long readAll(ByteSink sink);

    long readDecimalLong() throws EOFException;

    long readHexLong() throws EOFException;

    boolean exhausted();

    boolean rangeEquals(long byteCount);

    byte readByte() throws EOFException;

    short readShort() throws EOFException;

    short readShortLe() throws EOFException;

    int readInt() throws EOFException;

    int readIntLe() throws EOFException;

    long readLongLe() throws EOFException;

    void skip(long byteCount);

    InputStream inputStream();

}
