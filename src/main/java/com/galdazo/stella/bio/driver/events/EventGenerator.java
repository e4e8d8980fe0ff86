/*
 * Turns the scaled RMS of each incoming frame into CONTRACTED and RELAXED events, keeping separate
 * streak counters for each of eight channels. The device-state callbacks only toggle a
 * synchronizing flag: onSynchronizing sets it, and onConnected, onDisconnected and onReady clear
 * it. While the flag is set, frames are discarded without touching any streak. Per-channel state
 * is never reset, so it carries over across reconnects.
 */
package com.galdazo.stella.bio.driver.events;

import com.galdazo.stella.bio.driver.ChannelsStatus;
import com.galdazo.stella.bio.driver.DeviceInfo;
import com.galdazo.stella.bio.driver.DeviceStateListener;
import com.galdazo.stella.bio.driver.DeviceStats;
import com.galdazo.stella.bio.driver.data.ChannelData;
import com.galdazo.stella.bio.driver.data.ChannelDataListener;

public class EventGenerator implements DeviceStateListener, ChannelDataListener {

    private DeviceEventListener listener;
    private boolean synchronizing;
    private ChannelState[] channelStates;


    public EventGenerator(DeviceEventListener listener) {
        this.listener = listener;

        channelStates = new ChannelState[8];
        for (int i = 0; i < channelStates.length; i++) {
            channelStates[i] = new ChannelState();
        }
    }


    @Override
    public void onChannelStatusChanged(ChannelsStatus channelsStatus) {
    }

    @Override
    public void onConnected(DeviceInfo deviceInfo) {
        synchronizing = false;
    }

    @Override
    public void onDisconnected() {
        synchronizing = false;
    }

    @Override
    public void onFrameReceived(ChannelData data) {
        if (synchronizing) {
            data.discard();
            return;
        }

        // The channel indexes the fixed array of eight, so a channel outside 0 to 7 throws
        // ArrayIndexOutOfBoundsException.
        ChannelState cs = channelStates[data.channel];

        // -- Count current streaks --
        if (data.scaledRms > cs.contractThreshold) {
            cs.contractStreak++;
        } else {
            cs.contractStreak = 0;
        }
        if (data.scaledRms < cs.relaxThreshold) {
            cs.relaxStreak++;
        } else {
            cs.relaxStreak = 0;
        }

        // -- Generate events --
        if (cs.contractStreak > 1 && cs.lastEvent != DeviceEventType.CONTRACTED) {
            DeviceEvent event = new DeviceEvent(data.channel, DeviceEventType.CONTRACTED);
            listener.onEvent(event);
            cs.contractStreak = 0;
            cs.lastEvent = event.type;
        }
        if (cs.relaxStreak > 1 && cs.lastEvent != DeviceEventType.RELAXED) {
            DeviceEvent event = new DeviceEvent(data.channel, DeviceEventType.RELAXED);
            listener.onEvent(event);
            cs.relaxStreak = 0;
            cs.lastEvent = event.type;
        }

        // Every path through this method discards the frame after use.
        data.discard();
    }

    @Override
    public void onReady() {
        synchronizing = false;
    }

    @Override
    public void onStats(DeviceStats deviceStats) {
        // ignore
    }

    @Override
    public void onSynchronizing() {
        synchronizing = true;
    }


    static class ChannelState {
        int relaxStreak;
        int contractStreak;
        DeviceEventType lastEvent;

        /**
         * With these fixed thresholds, values from 0.4 to 0.6 inclusive reset both streaks.
         */
        double contractThreshold = 0.6;
        double relaxThreshold = 0.4;

        private ChannelState() {
        }
    }

}
