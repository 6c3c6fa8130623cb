/*
 * Frames packets into Ogg pages. addPacket appends each packet to a byte buffer and records its
 * lacing values, each with a granule position, in two parallel tables. pageOut checks whether a
 * page is due. flush then writes the header into pageHeader, points the OggCrc at that header and
 * at the body inside the buffer, stores the checksum and removes the used segments. Bytes before
 * bufferStart belong to pages already emitted and are discarded only by the next addPacket, so
 * each page must be written out before another packet is added.
 */
package app.ogg;

public class OggStream
{
  int serialNumber;

  /**
   * Holds lacing values in the low 8 bits; bit 0x100 marks the first segment of a packet, and
   * flush sets the continued-packet flag when a page's first segment lacks it.
   */
  int[] segmentTable;
  int segmentCount;
  int segmentCapacity;
  byte[] buffer;
  private int bufferStart;
  int bufferUsed;
  int bufferCapacity;
  long lastGranule;

  int firstPageWritten;
  int pageSequence;

  /**
   * Sized for 27 fixed header bytes plus up to 255 lacing values.
   */
  byte[] pageHeader = new byte[282];
  int headerLength;
  long[] granuleTable;
  long packetCount;

  public int endOfStream;

  public OggStream()
  {
    initBuffers();
  }

  /**
   * Whenever the free room is not larger than needed, grows by needed plus 1024 bytes and copies
   * the whole old array.
   */
  void ensureBufferCapacity(int needed)
  {
    if (bufferCapacity <= bufferUsed + needed)
    {
      bufferCapacity += needed + 1024;
      byte[] buf = new byte[bufferCapacity];
      System.arraycopy(buffer, 0, buf, 0, buffer.length);
      buffer = buf;
    }
  }

  public void release()
  {
    buffer = null;
    segmentTable = null;
    granuleTable = null;
  }

  public int flush(OggCrc ck)
  {
    // at most 255 segments fit in one page
    int pageSegments = segmentCount > 255 ? 255 : segmentCount;
    long granulePos = granuleTable[0];

    if (pageSegments == 0)
    {
      return 0;
    }

    int i;
    if (firstPageWritten == 0)
    { // encode bos page; should have only bos packets
      // The first page always carries granule 0 and ends at the first lacing value below 255,
      // which completes the first packet, or at the 255-segment cap.
      granulePos = 0;
      i = 0;
      while (i < pageSegments)
      {
        if ((segmentTable[i] & 0xff) < 255)
        {
          i++;
          break;
        }

        i++;
      }

      pageSegments = i;
    }
    else
    {
      // take segments until more than 4096 bytes of data are collected
      int i2 = 0;
      i = 0;
      while (i < pageSegments)
      {
        // The check runs before adding, so with full 255-byte segments the page closes at 17
        // segments (4335 bytes), one segment past the limit.
        if (i2 > 4096)
          break;

        i2 += segmentTable[i] & 0xff;
        granulePos = granuleTable[i];
        i++;
      }

      pageSegments = i;
    }

    System.arraycopy("OggS".getBytes(), 0, pageHeader, 0, 4);

    // stream structure version
    pageHeader[4] = 0;

    // continued packet flag?
    pageHeader[5] = 0;
    if ((segmentTable[0] & 0x100) == 0)
      pageHeader[5] |= 0x01;
    // first page flag?
    if (firstPageWritten == 0)
      pageHeader[5] |= 0x02;
    // last page flag?
    if (endOfStream != 0 && segmentCount == pageSegments)
      pageHeader[5] |= 0x04;
    // Set here so every later flush uses the size-based rule and never sets the first-page flag
    // again.
    firstPageWritten = 1;

    // 8 bytes of granule position
    int h = 6;
    long g = granulePos;
    for(i = 6; i < 14; i++)
    {
      pageHeader[h++] = (byte)g;
      g >>>= 8;
    }
    // 4 bytes serial number of stream
    int s = serialNumber;
    for(i = 14; i < 18; i++)
    {
      pageHeader[h++] = (byte)s;
      s >>>= 8;
    }

    // 4 bytes of sequence number for this page
    if (pageSequence == -1)
      pageSequence = 0;
    int page = pageSequence++;
    for(i = 18; i < 22; i++)
    {
      pageHeader[h++] = (byte)page;
      page >>>= 8;
    }

    // a 4 byte CRC32 that is computed on the complete page
    // (header + data) with this field set to zero
    pageHeader[22] = 0;
    pageHeader[23] = 0;
    pageHeader[24] = 0;
    pageHeader[25] = 0;

    // page_segments
    h = 26;
    pageHeader[h++] = (byte)pageSegments;
    int dataLength = 0;
    for(i = 0; i < pageSegments; i++)
    {
      pageHeader[h++] = (byte)segmentTable[i];
      dataLength += segmentTable[i] & 0xff;
    }

    // The checksum covers the header bytes, then dataLength body bytes starting at bufferStart;
    // that offset must be captured before bufferStart moves below.
    ck.page = pageHeader;
    ck.pageOffset = 0;
    ck.dataLength = (headerLength = pageSegments + 27);
    ck.extra = buffer;
    ck.extraOffset = bufferStart;
    ck.extraLength = dataLength;

    segmentCount -= pageSegments;
    // Shifts the remaining lacing and granule entries to the front, so index 0 is always the next
    // page's first segment.
    System.arraycopy(segmentTable, pageSegments, segmentTable, 0, segmentCount);
    System.arraycopy(granuleTable, pageSegments, granuleTable, 0, segmentCount);

    bufferStart += dataLength;

    ck.writeChecksum();
    return 1;
  }

  void initBuffers()
  {
    this.bufferCapacity = 16384;
    this.buffer = new byte[this.bufferCapacity];

    this.segmentCapacity = 1024;
    this.segmentTable = new int[this.segmentCapacity];
    this.granuleTable = new long[this.segmentCapacity];
  }

  /**
   * Zeros the array contents, or reallocates the arrays after release. segmentCount, buffer
   * positions, page sequence and first-page state keep their values.
   */
  public void resetStream(int serial)
  {
    if (this.buffer != null)
    {
      int i;
      for(i = 0; i < this.buffer.length; i++)
      {
        this.buffer[i] = 0;
      }

      for(i = 0; i < this.segmentTable.length; i++)
      {
        this.segmentTable[i] = 0;
      }

      for(i = 0; i < this.granuleTable.length; i++)
      {
        this.granuleTable[i] = 0L;
      }
    }
    else
    {
      initBuffers();
    }

    this.serialNumber = serial;
  }

  /**
   * Grows both tables together, by needed plus 32, so they stay the same length.
   */
  void ensureSegmentCapacity(int needed)
  {
    if (this.segmentCapacity <= this.segmentCount + needed)
    {
      this.segmentCapacity += needed + 32;
      int[] t = new int[this.segmentCapacity];
      System.arraycopy(this.segmentTable, 0, t, 0, this.segmentTable.length);
      this.segmentTable = t;
      long[] g = new long[this.segmentCapacity];
      System.arraycopy(this.granuleTable, 0, g, 0, this.granuleTable.length);
      this.granuleTable = g;
    }
  }

  public int addPacket(OggPacket op)
  {
    int bytes = op.length;
    // Uses one lacing value per full 255 bytes plus a final one below 255: 600 bytes gives 255,
    // 255, 90, and 510 bytes gives 255, 255, 0.
    int vals = bytes / 255 + 1;

    // Drops bytes already framed by flush before appending.
    if (bufferStart != 0)
    {
      bufferUsed -= bufferStart;
      if (bufferUsed != 0)
      {
        System.arraycopy(buffer, bufferStart, buffer, 0, bufferUsed);
      }
      bufferStart = 0;
    }
    ensureBufferCapacity(op.length);
    ensureSegmentCapacity(vals);

    System.arraycopy(op.data, op.offset, buffer, bufferUsed, op.length);

    bufferUsed += op.length;

    int[] lc = segmentTable;
    int segmentBase = segmentCount;
    long[] gc = granuleTable;
    int i;
    // Segments before the last take the previous packet's granule; only the packet's last segment
    // gets its own.
    for(i = 0; i < vals - 1; i++)
    {
      lc[(segmentBase + i)] = 255;
      gc[(segmentBase + i)] = lastGranule;
    }

    lc[(segmentBase + i)] = (op.length % 255);

    long granuleTmp = op.granulePosition;
    gc[(segmentBase + i)] = granuleTmp;

    lastGranule = granuleTmp;
    // mark the first segment of the packet
    lc[segmentBase] |= 256;
    segmentCount += vals;

    packetCount += 1L;

    if (op.eos != 0)
    {
      endOfStream = 1;
    }
    return 0;
  }

  public int pageOut(OggCrc ck)
  {
    // nothing to write yet unless the stream ends, the data or segments fill a page, or the first page is pending
    if (((this.endOfStream == 0) || (this.segmentCount == 0)) && (this.bufferUsed - this.bufferStart <= 4096) && ((this.segmentCount < 255) && ((this.segmentCount == 0) || (this.firstPageWritten != 0))))
    {
      return 0;
    }
    return flush(ck);
  }
}
