/*
 * Signal processor backed by native code. Loading the class runs a one-time native setup, and each
 * instance holds native state created with a window size of 512. Processing runs the native step
 * first, then calibrates the frame and forwards it.
 */
package com.galdazo.stella.bio.driver.processing;

import com.galdazo.stella.bio.driver.calibration.ChannelCalibration;
import com.galdazo.stella.bio.driver.data.ChannelData;
import com.galdazo.stella.bio.driver.data.ChannelDataListener;

class NativeChannelSignalProcessor extends ChannelSignalProcessor {

    private native void nativeProcess(ChannelData cd);

    private native void destroy();

    private native Object init(int windowSize);

    private native static void nativeStaticInit();


    // handle to the native state, read by the native code
    private Object nativeObj;


    static {
        nativeStaticInit();
    }


    public NativeChannelSignalProcessor() {
        nativeObj = init(512);
    }

    @Override
    public void reset() {
        nativeReset();
    }

    @Override
    public void process(ChannelData cd, ChannelDataListener listener, ChannelCalibration calibration) {
        nativeProcess(cd);

        // Calibration receives the raw RMS plus its position within the min-max range, which is 0
        // at the minimum and 1 at the maximum.
        cd.scaledRms = calibration.calibrate(cd.rmsValue, (cd.rmsValue - cd.minValue) / (cd.maxValue - cd.minValue));

        listener.onFrameReceived(cd);
    }

    @Override
    public void finalize() {
        destroy();
    }

    public native void nativeReset();

}
