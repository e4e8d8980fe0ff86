package com.galdazo.stella.bio.driver;

/**
 * A no-op implementation of {@link DeviceStateListener}.
 *
 * <p>Use this class as a template from which to define your own device state listener.</p>
 */
public class DefaultDeviceStateListener implements DeviceStateListener {

    /**
     * Every callback is empty, so a subclass needs to override only the events it handles.
     */
    @Override
    public void onChannelStatusChanged(ChannelsStatus status) {
    }

    @Override
    public void onConnected(DeviceInfo info) {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onStats(DeviceStats stats) {
    }

    @Override
    public void onSynchronizing() {
    }
}
