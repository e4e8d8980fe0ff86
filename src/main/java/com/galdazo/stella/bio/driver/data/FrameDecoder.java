/*
 * Turns DataFrames into per-channel samples and into connection status. Status frames carry
 * positive and negative electrode bitmasks and may carry a cable type id; when any of these
 * changes, a new ChannelsStatus is built and pushed to the state listener. Data frames of eight
 * bytes hold two little-endian 32-bit values, which the command routes to a pair of channels. A
 * pooled ChannelData is emitted only for a channel whose electrodes are both connected. Each frame
 * passed in is discarded once handled, which returns it to its pool when no other holder remains.
 */
package com.galdazo.stella.bio.driver.data;

import com.galdazo.stella.bio.driver.CableType;
import com.galdazo.stella.bio.driver.ChannelsStatus;
import com.galdazo.stella.bio.driver.DeviceStateListener;
import com.galdazo.stella.bio.driver.SingleChannelStatus;

public class FrameDecoder implements FrameListener {
  /**
   * Each command value from 0x10 to 0x13 selects a pair of channels; 0x10 equals
   * DataFrame.CHANNEL_DATA_FRAME.
   */
  public static final int CHANNEL_0_1 = 0x10;
  public static final int CHANNEL_2_3 = 0x11;
  public static final int CHANNEL_4_5 = 0x12;
  public static final int CHANNEL_6_7 = 0x13;

  public static final int DATA_FRAME_LEN = 8;

  private final ChannelDataListener dataListener;
  private final DeviceStateListener stateListener;

  int sequence = 0;


  private ChannelSampler[] samplers;

  private int positiveMask, negativeMask, cableTypeId = -2;

  private ChannelsStatus channelsStatus = new ChannelsStatus();


  public FrameDecoder(ChannelDataListener dataListener, DeviceStateListener stateListener) {
    this.dataListener = dataListener;
    this.stateListener = stateListener;
    // Samplers are indexed by channel number.
    samplers = new ChannelSampler[8];
    for (int i = 0; i < samplers.length; i++) {
      samplers[i] = new ChannelSampler(i);
    }
  }


  private void updateStatus() {
    // A new object is built on each update instead of editing the old one, so a status already
    // handed out is not changed by later updates from this class.
    channelsStatus = new ChannelsStatus();
    channelsStatus.cableType = CableType.fromTypeId(cableTypeId);
    for (int i = 0; i < channelsStatus.channels.length; i++) {
      channelsStatus.channels[i].internal = channelsStatus.isChannelInternal(i);
      // Bit i of each mask belongs to channel i. Example: positiveMask 0x05 marks channels 0 and
      // 2.
      channelsStatus.channels[i].positiveConnected = (positiveMask & (1 << i)) > 0;
      channelsStatus.channels[i].negativeConnected = (negativeMask & (1 << i)) > 0;
      // A channel counts as connected only when both of its electrodes are connected.
      channelsStatus.channels[i].connected = channelsStatus.channels[i].positiveConnected && channelsStatus.channels[i].negativeConnected;
    }
    stateListener.onChannelStatusChanged(channelsStatus);
  }

  /**
   * Always notifies the state listener, even when the status was already clear.
   */
  public void clearChannelStatus() {
    positiveMask = 0;
    negativeMask = 0;
    cableTypeId = CableType.NOT_DETECTED.getTypeId();
    updateStatus();
  }

  public ChannelsStatus getAllChannelsStatus() {
    return channelsStatus;
  }

  public SingleChannelStatus getChannelStatus(int channelId) {
    return channelsStatus.channels[channelId];
  }


  @Override
  public void onFrameReceived(DataFrame frame) {
    if (frame.command == DataFrame.CHANNEL_STATUS_FRAME) {
      // The masks are stored as sign-extended bytes, so this comparison matches the later
      // assignment. The cable type is compared and updated only when a third byte is present; a
      // two-byte status frame leaves it unchanged.
      if (frame.data[0] != positiveMask || frame.data[1] != negativeMask
              || (frame.dataLength >= 3 && cableTypeId != frame.data[2])) {
        positiveMask = frame.data[0];
        negativeMask = frame.data[1];
        if (frame.dataLength >= 3) {
          cableTypeId  = frame.data[2];
        }
        updateStatus();
      }
      // Status frames stop here after being discarded, whether or not they changed anything.
      frame.discard();
      return;
    }
    // Every non-status frame that does not carry exactly eight bytes is dropped.
    if (frame.dataLength != DATA_FRAME_LEN) {
      frame.discard();
      return;
    }
    // clone and discard in PooledObject are synchronized on the same frame, so they cannot run
    // while the data is being read.
    synchronized (frame) {
      // Byte 0 is least significant. Byte 3 is not masked, so its sign fills the top bits.
      // Example: FF FF FF FF gives -1, and 01 00 00 00 gives 1.
      int ch0 = ((frame.data[3] << 24) | ((frame.data[2] & 0xff) << 16)
              | ((frame.data[1] & 0xff) << 8) | ((frame.data[0] & 0xff)));
      int ch1 = ((frame.data[7] << 24) | ((frame.data[6] & 0xff) << 16)
              | ((frame.data[5] & 0xff) << 8) | ((frame.data[4] & 0xff)));

      // ch0 goes to the even channel of the pair and ch1 to the odd one. An eight-byte frame with
      // any other command emits nothing.
      switch (frame.command) {
        case CHANNEL_0_1:
          if (channelsStatus.channels[0].connected) {
            // Each emitted ChannelData leaves the pool with useCount 1, and this method never
            // discards it.
            dataListener.onFrameReceived(samplers[0].sample(ch0));
          }
          if (channelsStatus.channels[1].connected) {
            dataListener.onFrameReceived(samplers[1].sample(ch1));
          }

          break;

        case CHANNEL_2_3:
          if (channelsStatus.channels[2].connected) {
            dataListener.onFrameReceived(samplers[2].sample(ch0));
          }
          if (channelsStatus.channels[3].connected) {
            dataListener.onFrameReceived(samplers[3].sample(ch1));
          }

          break;

        case CHANNEL_4_5:
          if (channelsStatus.channels[4].connected) {
            dataListener.onFrameReceived(samplers[4].sample(ch0));
          }
          if (channelsStatus.channels[5].connected) {
            dataListener.onFrameReceived(samplers[5].sample(ch1));
          }
          break;

        case CHANNEL_6_7:
          if (channelsStatus.channels[6].connected) {
            dataListener.onFrameReceived(samplers[6].sample(ch0));
          }
          if (channelsStatus.channels[7].connected) {
            dataListener.onFrameReceived(samplers[7].sample(ch1));
          }
          break;
      }
      // Runs for every eight-byte data frame, whether or not any sample was emitted.
      frame.discard();
    }

  }



  /**
   * Binds a fixed channel index to the creation of pooled ChannelData.
   */
  static class ChannelSampler {

    final int channel;

    public ChannelSampler(int channel) {
      this.channel = channel;
    }

    ChannelData sample(int value) {
      // A reused instance has only channel and value reset; its other fields still hold earlier
      // data.
      ChannelData data = ChannelData.FACTORY.getPooledObject();
      data.channel = channel;
      data.value = value;
      return data;
    }

  }
}
