/*
 * Calibration for a single channel: it either passes an automatic value through or rescales an RMS
 * reading linearly against a stored min/max range. It is serializable so that Calibrator can
 * persist it.
 */
package com.galdazo.stella.bio.driver.calibration;

import android.annotation.SuppressLint;

import java.io.Serializable;

public class ChannelCalibration implements Serializable {
  public final int channel;

  public boolean auto;

  /**
   * MAX_VALUE and MIN_VALUE are the starting bounds, and reset restores them.
   */
  public float rmsMin = Float.MAX_VALUE;
  public float rmsMax = Float.MIN_VALUE;


  public ChannelCalibration(int channel) {
    this.channel = channel;
  }


  public float calibrate(float rms, float autoRms) {
    if (auto) {
      return autoRms;
    }
    // Equal bounds would divide by zero, so the raw rms is returned.
    if (rmsMin == rmsMax) {
      return rms;
    }
    float range = rmsMax - rmsMin;
    // Example: rmsMin 2, rmsMax 6, rms 4 gives (4 - 2) / 4 = 0.5.
    return (rms - rmsMin) / range;
  }

  public void reset() {
    rmsMin = Float.MAX_VALUE;
    rmsMax = Float.MIN_VALUE;
  }

  @SuppressLint("DefaultLocale")
  @Override
  public String toString() {
    return String.format("[%.3f - %.3f]",rmsMin,rmsMax);
  }
}
