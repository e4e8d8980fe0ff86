/*
 * Routes each frame to one of eight per-channel processors obtained from NativeImplProvider, along
 * with that channel's current calibration and the downstream listener. The chosen processor, not
 * this class, calls the listener. Once a channel status has arrived, it filters out frames from
 * channels that are not connected.
 */
package com.galdazo.stella.bio.driver.processing;

import com.galdazo.stella.bio.driver.ChannelsStatus;
import com.galdazo.stella.bio.driver.calibration.Calibrator;
import com.galdazo.stella.bio.driver.data.ChannelData;
import com.galdazo.stella.bio.driver.data.ChannelDataListener;

public class SignalProcessor implements ChannelDataListener {

    private ChannelDataListener listener;
    private ChannelSignalProcessor[] signalProcessors;
    private Calibrator calibrator;
    private ChannelsStatus channelsStatus;


    public SignalProcessor(ChannelDataListener listener, Calibrator calibrator) {
        this.listener = listener;
        this.calibrator = calibrator;
        this.signalProcessors = new ChannelSignalProcessor[8];
        NativeImplProvider provider = NativeImplProvider.getInstance();
        for (int i = 0; i < signalProcessors.length; i++) {
            signalProcessors[i] = provider.getSignalProcessor();
        }
    }


    public void onChannelStatus(ChannelsStatus channelsStatus) {
        this.channelsStatus = channelsStatus;
    }

    @Override
    public void onFrameReceived(ChannelData cd) {


        // Before any status arrives, every frame is processed. Afterwards, frames from channels
        // marked not connected stop here: they never reach the listener and are not discarded.
        if (channelsStatus == null || channelsStatus.channels[cd.channel].connected) {
            signalProcessors[cd.channel].process(cd, listener, calibrator.getCalibration(cd.channel));
        }
    }

    public void reset() {
        for (ChannelSignalProcessor p : signalProcessors) {
            p.reset();
        }
    }

}
