/*
 * Computes Ogg page checksums: a table-driven, unreflected CRC-32 that starts from zero and is fed
 * the header bytes, then the body bytes. Callers set the six public fields before calling
 * writeChecksum.
 */
package app.ogg;

public class OggCrc
{
  private static int[] crcTable = new int[256];

  public byte[] page;
  public int pageOffset;
  public int dataLength;
  public byte[] extra;
  public int extraOffset;
  public int extraLength;

  static
  {
    for (int i = 0; i < crcTable.length; i++)
    {
      crcTable[i] = crcEntry(i);
    }
  }

  /**
   * Builds the table entry for one byte: the byte goes into the top of the register, then eight
   * MSB-first steps divide by polynomial 0x04c11db7.
   */
  private static int crcEntry(int index)
  {
    int r = index << 24;
    for(int i = 0; i < 8; i++)
    {
      boolean highbit = ((r & 0x80000000) != 0);
      r <<= 1;
      if (highbit)
        r ^= 0x04c11db7;
    }
    return r;
  }

  void writeChecksum()
  {
    int crc = 0;

    int uv;
    for(int j = 0; j < dataLength; j++)
    {
      uv = (crc >>> 24) & 0xFF;
      int index = (uv ^ (page[pageOffset + j] & 0xFF));
      crc = crcTable[index] ^ (crc << 8);
    }

    for(int k = 0; k < extraLength; k++)
    {
      uv = (crc >>> 24) & 0xFF;
      int index = (uv ^ (extra[extraOffset + k] & 0xFF));
      crc = crcTable[index] ^ (crc << 8);
    }

    // Bytes 22 to 25 must be zero while the sum runs; the result is then stored there low byte
    // first.
    page[pageOffset + 22] = (byte)crc;
    page[pageOffset + 23] = (byte)(crc >>> 8);
    page[pageOffset + 24] = (byte)(crc >>> 16);
    page[pageOffset + 25] = (byte)(crc >>> 24);
  }
}
