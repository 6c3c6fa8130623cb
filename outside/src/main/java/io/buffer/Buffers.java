/*
 * Static entry points that hand each call straight to FileSinkSource for files, streams and
 * sockets, or to BufferFactory for the blackhole sink and the buffered wrappers, adding no logic
 * of their own. A raw ByteSource or ByteSink obtained here can be passed to bufferSource or
 * bufferSink to get the Buffered interfaces.
 */
package io.buffer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Abstract and holding only static members, so it is used without creating an instance.
 */
public abstract class Buffers {

    public static final ByteSource sourceFile(File file) {
        return FileSinkSource.sourceFile(file);
    }

    /**
     * Only the file sinks declare FileNotFoundException; sourceFile declares no checked exception.
     */
    public static final ByteSink sinkFile(File file) throws FileNotFoundException {
        return FileSinkSource.sinkFile(file);
    }

    public static final boolean isAssertionFailure(AssertionError assertionError) {
        return FileSinkSource.isAssertionFailure(assertionError);
    }

    public static final ByteSink sinkFileAppending(File file, boolean append) throws FileNotFoundException {
        return FileSinkSource.sinkFileAppending(file, append);
    }

    // Passes the mask and marker arguments through unchanged.
    public static ByteSink sinkFileAppendingDefault(File file, boolean append, int mask, Object marker) throws FileNotFoundException {
        return FileSinkSource.sinkFileAppendingDefault(file, append, mask, marker);
    }

    public static final ByteSink sinkFromStream(OutputStream out) {
        return FileSinkSource.sinkFromStream(out);
    }

    public static final ByteSource sourceFromStream(InputStream in) {
        return FileSinkSource.sourceFromStream(in);
    }

    /**
     * Both socket variants declare IOException, unlike the stream variants.
     */
    public static final ByteSink sinkFromSocket(Socket socket) throws IOException {
        return FileSinkSource.sinkFromSocket(socket);
    }

    public static final ByteSource sourceFromSocket(Socket socket) throws IOException {
        return FileSinkSource.sourceFromSocket(socket);
    }

    public static final ByteSink blackholeSink() {
        return BufferFactory.blackholeSink();
    }

    public static final BufferedByteSink bufferSink(ByteSink source) {
        return BufferFactory.bufferSink(source);
    }

    public static final BufferedByteSource bufferSource(ByteSource source) {
        return BufferFactory.bufferSource(source);
    }

}
