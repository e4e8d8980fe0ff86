/*
 * Pooled wire frame of 11 bytes. Two header bytes pack a 6-bit id, a 5-bit command split across
 * both bytes and a 4-bit data length. Eight data bytes and one CRC byte follow. parse unpacks
 * received bytes into the fields, and toBytes packs the fields back and appends a freshly computed
 * CRC.
 */
package com.galdazo.stella.bio.driver.data;

import com.galdazo.stella.bio.driver.utils.Crc;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class DataFrame extends PooledObject<DataFrame> {
  public static final int MASTER_DEVICE = 1;

  private static final int MAX_DATA = 8;

  public static final byte EMG_DEVICE = 0xD;

  public static final int VERSION_FRAME = 1;
  public static final int CHANNEL_STATUS_FRAME = 2;
  public static final int CHANNEL_DATA_FRAME = 16;

  public byte id;
  public byte command;
  public byte dataLength;
  public byte reserved;
  public byte[] data = new byte[MAX_DATA];

  public int crc;

  public boolean parse(byte[] buf) {
    id = (byte) (buf[0] & 0x3F);//get 6-bit value
    // The low two command bits come from the top of byte 0 and the high three from the bottom of
    // byte 1. Example: bytes 0x01, 0x44 give id 1, command 0 | (4 << 2) = 16 and dataLength (0x40
    // >>> 3) = 8.
    command = (byte) (((buf[0] & 0xC0) >>> 6) | ((buf[1] & 0x07) << 2));//get 5-bit value
    dataLength = (byte) ((buf[1] & 0x78) >>> 3);//get 4-bit value
    // Four bits allow values up to 15, so anything above 8 is rejected to keep the copy inside
    // data.
    if (dataLength > MAX_DATA) return false;
    // Data bytes past dataLength keep whatever an earlier frame left there.
    System.arraycopy(buf, 2, data, 0, dataLength);//fill D0-D[dataLength-1]
    // The CRC is always taken from byte 10, the last byte of the fixed layout, whatever dataLength
    // is.
    crc = buf[10] & 0xff;
    return true;
  }

  public byte[] toBytes() {
    ByteBuffer buf = ByteBuffer.allocate(11);
    byte b1 = (byte) (((id & 0x3f) | ((command << 6) & 0xc0)));
    byte b2 = (byte) (((command >> 2) & 0x7) | ((dataLength << 3) & 0x78));
    buf.put(b1);
    buf.put(b2);
    // All eight data bytes are written, so the output is always 2 + 8 + 1 = 11 bytes.
    buf.put(data);
    // Position is 10 here, so the CRC covers both header bytes and all data bytes.
    buf.put((byte) Crc.calculate(buf.array(), buf.position()));
    return buf.array();
  }


  @Override
  public String toString() {
    return "DataFrame{" +
            "id=" + id +
            ", command=" + command +
            ", dataLength=" + dataLength +
            ", reserved=" + reserved +
            ", data=" + Arrays.toString(data) +
            ", crc=" + crc +
            ",discarded = " + discarded +
            '}';
  }
}
