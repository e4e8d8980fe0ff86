/*
 * Plain value holder for frame counts, throughput and buffer level.
 */
package com.galdazo.stella.bio.driver;

public class DeviceStats {
    public int validFrames;
    public int invalidFrames;
    public double bytesPerSecond;
    public double framesPerSecond;
    public int activeChannels;
    public long bufferLevel;
}
