/*
 * Writes Opus packets into an Ogg file, keeping only a rolling window of recent frames in memory
 * until close. The constructor opens the file, resets the Ogg stream with a random value, and at
 * once writes the identification and comment headers, each forced onto its own page. writeFrame
 * only copies frames into FrameBuffer, which drops the oldest frames beyond the configured number
 * of seconds. close then writes the kept frames as packets, flushes the remaining pages and closes
 * the file. No audio reaches the file before close, and writeFrame throws after it.
 */
package app.audio;

import app.ogg.OggCrc;
import app.ogg.OggPacket;
import app.ogg.OggStream;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Random;

public final class OggOpusWriter implements Closeable {
    private final FileOutputStream output;
    private final OggStream encoder = new OggStream();
    private final OggCrc pageBuffer = new OggCrc();
    private final OggPacket packet = new OggPacket();

    private int sampleRate = 48000;
    private int channelCount = 1;

    /**
     * Used only to size FrameBuffer, so it must divide 1000, which 10 does.
     */
    private final int frameMs = 10;

    private final FrameBuffer frameBuffer;

    private boolean closed = false;

    public OggOpusWriter(File file,
                         int channelCount,
                         int sampleRate,
                         int preBufferSeconds) throws IOException {
        output = new FileOutputStream(file);
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        frameBuffer = new FrameBuffer(sampleRate, frameMs, channelCount, preBufferSeconds);
        encoder.resetStream(new Random().nextInt());
        // The headers must go first and in this order: the identification packet opens the stream
        // as packet 0, and the comment packet follows as packet 1. The value 312 is passed as the
        // pre-skip.
        writeIdHeader(312);
        writeCommentHeader("JoggOggOpusWriter");
    }

    /**
     * Null or empty packets are skipped. Every call reuses the one shared OggPacket, so packet
     * numbers carry on from the headers and the first audio packet is 2. The timestamp becomes the
     * granule position, and pages are written only when the stream reports a full one.
     */
    private synchronized void writePacket(byte[] packetData, long timestamp, boolean key) throws IOException {
        if (packetData == null || packetData.length == 0) {
            return;
        }

        OggPacket localOggPacket = packet;
        localOggPacket.data = packetData;
        localOggPacket.offset = 0;
        localOggPacket.length = packetData.length;
        localOggPacket.bos = 0;
        localOggPacket.eos = 0;
        localOggPacket.granulePosition = timestamp;
        localOggPacket.packetNo += 1L;

        encoder.addPacket(localOggPacket);
        flushPages(false);
    }

    /**
     * With force false, pageOut hands back only completed pages. With force true, flush also hands
     * back a partial page. Each page is written as two byte ranges, page first and then extra, and
     * the loop runs until the call returns 0.
     */
    private void flushPages(boolean force) throws IOException {
        while (true) {
            int request = 0;
            if (!force) {
                request = encoder.pageOut(pageBuffer);
            } else {
                request = encoder.flush(pageBuffer);
            }
            if (request == 0) {
                return;
            }

            output.write(pageBuffer.page, pageBuffer.pageOffset, pageBuffer.dataLength);
            output.write(pageBuffer.extra, pageBuffer.extraOffset, pageBuffer.extraLength);
        }
    }

    /**
     * Builds the 19-byte little-endian OpusHead: 8-byte magic, version 1, channel count, 16-bit
     * pre-skip, 32-bit sample rate, zero output gain and mapping family 0, so 8+1+1+2+4+2+1 = 19.
     */
    private static byte[] buildIdHeader(int channelCount, int preSkip, int sampleRate) {
        ByteBuffer buf = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
        buf.put("OpusHead".getBytes(StandardCharsets.US_ASCII));
        buf.put((byte) 1);
        buf.put((byte) channelCount);
        buf.putShort((short) preSkip);
        buf.putInt(sampleRate);
        buf.putShort((short) 0);
        buf.put((byte) 0);
        return buf.array();
    }

    private static byte[] buildCommentHeader(String vendor) {
        byte[] marker = "OpusTags".getBytes(StandardCharsets.US_ASCII);
        byte[] vendorBytes = vendor.getBytes(StandardCharsets.UTF_8);
        // The size is the marker, a 4-byte vendor length, the vendor bytes and a 4-byte comment
        // count written as 0. For the vendor string used here that is 8+4+17+4 = 33 bytes.
        ByteBuffer buf = ByteBuffer.allocate(marker.length + 4 + vendorBytes.length + 4)
                .order(ByteOrder.LITTLE_ENDIAN);
        buf.put(marker);
        buf.putInt(vendorBytes.length);
        buf.put(vendorBytes);
        buf.putInt(0);
        return buf.array();
    }

    private void writeIdHeader(int preSkip) throws IOException {
        byte[] header = buildIdHeader(channelCount, preSkip, sampleRate);
        OggPacket localOggPacket = packet;
        localOggPacket.data = header;
        localOggPacket.offset = 0;
        localOggPacket.length = header.length;
        // bos marks the start of the stream and the packet number restarts at 0. The forced flush
        // puts this header alone on its page.
        localOggPacket.bos = 1;
        localOggPacket.eos = 0;
        localOggPacket.granulePosition = 0L;
        localOggPacket.packetNo = 0L;
        encoder.addPacket(localOggPacket);
        flushPages(true);
    }

    private void writeCommentHeader(String vendor) throws IOException {
        byte[] header = buildCommentHeader(vendor);
        OggPacket localOggPacket = packet;
        localOggPacket.data = header;
        localOggPacket.offset = 0;
        localOggPacket.length = header.length;
        localOggPacket.bos = 0;
        localOggPacket.eos = 0;
        localOggPacket.granulePosition = 0L;
        // Becomes packet 1 after the ID header and is also flushed alone onto a page, ahead of any
        // audio.
        localOggPacket.packetNo += 1L;
        encoder.addPacket(localOggPacket);
        flushPages(true);
    }

    @Override
    public synchronized void close() throws IOException {
        // A second close returns at once. The flag is set before anything is written, so a failure
        // partway through still leaves the writer closed.
        if (closed) {
            return;
        }

        closed = true;

        // Only frames still in the window are written, oldest first. The forced flush afterwards
        // emits the last partial page.
        for (FrameBuffer.Frame frame : frameBuffer.snapshot()) {
            writePacket(frame.data, frame.timestamp, frame.keyFrame);
        }

        flushPages(true);
        frameBuffer.reset();
        encoder.release();
        output.flush();
        output.close();
    }

    /**
     * Throws once closed. Null or empty data is dropped by FrameBuffer.add.
     */
    public synchronized void writeFrame(byte[] packetData, long timestamp, boolean keyFrame) {
        if (closed) {
            throw new IllegalStateException("writer closed");
        }

        frameBuffer.add(packetData, timestamp, keyFrame);
    }

    /**
     * A bounded FIFO of copied frames. With 10 ms frames and 5 seconds, maxFrames is 5 * (1000 /
     * 10) = 500.
     */
    static class FrameBuffer {
        private final Deque frames;
        private final int maxFrames;
        private final int frameSize;
        private long position = 0L;

        FrameBuffer(int sampleRate, int frameMs, int channelCount, int duration) {
            if (sampleRate <= 0) {
                throw new IllegalArgumentException("sampleRate");
            } else if (frameMs <= 0 || 1000 % frameMs != 0) {
                throw new IllegalArgumentException("frameMs must divide 1000");
            } else if (channelCount <= 0) {
                throw new IllegalArgumentException("channelCount");
            } else if (duration <= 0) {
                throw new IllegalArgumentException("seconds");
            } else {
                // Samples per frame for one channel, e.g. 48000 * 10 / 1000 = 480.
                frameSize = sampleRate * frameMs / 1000;
                maxFrames = duration * (1000 / frameMs);
                frames = new ArrayDeque(maxFrames);
            }
        }

        synchronized void reset() {
            frames.clear();
            position = 0L;
        }

        synchronized void add(byte[] data, long timestamp, boolean key) {
            if (data == null || data.length == 0) {
                return;
            }

            // Copies the data so later changes to the caller's array cannot alter the stored
            // frame.
            byte[] copy = new byte[data.length];
            System.arraycopy(data, 0, copy, 0, data.length);
            frames.addLast(new Frame(copy, timestamp, key));

            // Drops the oldest frames so that at most maxFrames remain. With 500 as the limit,
            // adding a 501st frame removes the first.
            while (frames.size() > maxFrames) {
                frames.removeFirst();
            }
        }

        synchronized Frame[] snapshot() {
            return (Frame[]) frames.toArray(new Frame[0]);
        }

        static final class Frame {
            final byte[] data;
            final long timestamp;
            final boolean keyFrame;

            Frame(byte[] data, long timestamp, boolean key) {
                this.data = data;
                this.timestamp = timestamp;
                this.keyFrame = key;
            }
        }
    }
}
