/*
 * Receives writes of a byte count from a Buffer2; flush and close throw no checked IOException.
 */
package io.buffer;

import java.io.Closeable;
import java.io.Flushable;

public interface ByteSink extends Closeable, Flushable {

    void write(Buffer2 buffer, long byteCount);

    @Override
    void flush();

    Timeout timeout();

    @Override
    void close();

}
