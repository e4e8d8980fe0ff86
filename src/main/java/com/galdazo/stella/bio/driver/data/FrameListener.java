/*
 * Callback that receives each parsed DataFrame; FrameDecoder implements it.
 */
package com.galdazo.stella.bio.driver.data;

public interface FrameListener {
  void onFrameReceived(DataFrame frame);
}
