/*
 * Reads bytes into a Buffer2 given a byte count, returning a long.
 */
package io.buffer;

import java.io.Closeable;

public interface ByteSource extends Closeable {

    long read(Buffer2 sink, long byteCount);

    Timeout timeout();

    @Override
    void close();

}
