/*
 * Callback that receives each pooled per-channel sample emitted by FrameDecoder.
 */
package com.galdazo.stella.bio.driver.data;

public interface ChannelDataListener {
  void onFrameReceived(ChannelData data);
}
