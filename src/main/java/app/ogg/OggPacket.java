/*
 * Carries one packet's bytes, granule position and end-of-stream flag into OggStream.addPacket.
 */
package app.ogg;

public class OggPacket
{
  public byte[] data;
  public int offset;
  public int length;
  public long granulePosition;
  public int bos;
  public int eos;
  public long packetNo;
}
