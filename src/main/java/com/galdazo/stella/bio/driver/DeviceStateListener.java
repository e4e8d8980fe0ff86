/*
 * Callbacks for device state changes: connection, readiness, statistics and per-channel electrode
 * status.
 */
package com.galdazo.stella.bio.driver;

public interface DeviceStateListener {
    void onSynchronizing();

    void onDisconnected();

    void onReady();

    void onConnected(DeviceInfo info);

    void onStats(DeviceStats stats);

    void onChannelStatusChanged(ChannelsStatus channelsStatus);
}
