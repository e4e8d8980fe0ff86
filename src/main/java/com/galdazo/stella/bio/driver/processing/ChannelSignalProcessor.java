/*
 * Processes one sample per call. It removes the slow DC level, updates a 512-sample sliding RMS,
 * tracks the RMS min and max, fills the frame's derived fields and hands the frame to the
 * listener. reset restarts only the min and max, not the window or the DC level.
 */
package com.galdazo.stella.bio.driver.processing;

import com.galdazo.stella.bio.driver.calibration.ChannelCalibration;
import com.galdazo.stella.bio.driver.data.ChannelData;
import com.galdazo.stella.bio.driver.data.ChannelDataListener;

/**
 * Java signal path of one channel: sliding RMS of the DC-free signal, its running min/max since the
 * last reset, and the calibrated value.
 */
public class ChannelSignalProcessor {

    private static final int WINDOW = 512;
    private static final float MICROVOLTS_PER_COUNT = 1f;
    private static final float DC_ALPHA = 0.01f;
    private static final float SAMPLES_PER_SECOND = 1000f;
    /** An RMS rise faster than this (µV per second) is a contraction too fast for a rest reading. */
    private static final float TOO_FAST_UV_PER_SECOND = 1000f;

    private final float[] squares = new float[WINDOW];
    private int position;
    private int filled;
    private double sum;
    private float dc;
    private boolean dcSet;
    private float lastRms;
    private float min, max;

    public ChannelSignalProcessor() {
        reset();
    }

    public synchronized void reset() {
        min = Float.MAX_VALUE;
        max = -Float.MAX_VALUE;
    }

    public synchronized void process(ChannelData cd, ChannelDataListener listener, ChannelCalibration calibration) {
        float value = cd.value * MICROVOLTS_PER_COUNT;
        // Seeding with the first sample keeps the DC level from starting at 0, which would show
        // the whole offset as signal.
        if (!dcSet) {
            dc = value;
            dcSet = true;
        }
        dc += (value - dc) * DC_ALPHA;
        float ac = value - dc;
        // Subtracting the square that leaves this slot keeps the sum over the last WINDOW samples.
        // Slots hold 0 until first written.
        sum += ac * ac - squares[position];
        squares[position] = ac * ac;
        position = (position + 1) % WINDOW;
        if (filled < WINDOW) filled++;

        // Until the window fills, the mean is over the samples seen so far. Rounding in the
        // running sum can leave it slightly below 0, hence the max.
        float rms = (float) Math.sqrt(Math.max(sum, 0) / filled);
        // Min and max wait for a full window so the start-up ramp does not set them. Until then
        // known is false, both report the current RMS and diff is 0.
        if (filled == WINDOW) {
            min = Math.min(min, rms);
            max = Math.max(max, rms);
        }
        boolean known = min <= max;
        cd.rmsValue = rms;
        cd.minValue = known ? min : rms;
        cd.maxValue = known ? max : rms;
        cd.diff = cd.maxValue - cd.minValue;
        // The rise per sample is scaled by 1000 samples per second, so a rise of more than 1 µV in
        // one sample counts as too fast.
        cd.tooFast = (rms - lastRms) * SAMPLES_PER_SECOND > TOO_FAST_UV_PER_SECOND;
        cd.spectrum = null;
        // Gives 0 when diff is 0, avoiding a division by zero.
        float relative = cd.diff == 0 ? 0 : (rms - cd.minValue) / cd.diff;
        cd.scaledRms = calibration.calibrate(rms, relative);
        lastRms = rms;

        listener.onFrameReceived(cd);
    }
}
