/*
 * Pooled sample for one channel. FACTORY lets FrameDecoder draw instances from a shared pool.
 */
package com.galdazo.stella.bio.driver.data;

public class ChannelData extends PooledObject<ChannelData> {
  public static PooledObjectFactory<ChannelData> FACTORY = new PooledObjectFactory<ChannelData>() {
    @Override
    public ChannelData newInstance() {
      return new ChannelData();
    }
  };

  public int channel;

  public int value;
  public float[] spectrum;

  public float diff;
  public float scaledRms;
  public float rmsValue;
  public float minValue;
  public float maxValue;

  public boolean tooFast;


  @Override
  public void clean() {
    // Only channel and value are reset to sentinels on reuse; all other fields keep earlier
    // values.
    channel = -1;
    value = Integer.MAX_VALUE;
  }
}
