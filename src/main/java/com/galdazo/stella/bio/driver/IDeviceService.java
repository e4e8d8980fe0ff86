/*
 * Client API returned by the local binder, covering calibration, connection state, device info,
 * channel status and listener registration. State listeners are called on the thread that bound
 * the service; channel-data and event listeners are called on the given handler.
 */
package com.galdazo.stella.bio.driver;

import android.os.Handler;

import com.galdazo.stella.bio.driver.calibration.ChannelCalibration;
import com.galdazo.stella.bio.driver.data.ChannelDataListener;
import com.galdazo.stella.bio.driver.events.DeviceEventListener;

public interface IDeviceService {

    void setCalibration(ChannelCalibration cal);

    ChannelCalibration getCalibrationData(int channel);

    boolean isConnected();

    void registerStateListener(DeviceStateListener listener);

    void unregisterStateListener(DeviceStateListener listener);

    DeviceInfo getDeviceInfo();

    void resetSignalStats();

    ChannelsStatus getChannelsStatus();

    /**
     * DeviceService substitutes the binding thread's handler when handler is null.
     */
    void registerChannelDataListener(Handler handler, ChannelDataListener listener);

    void unregisterChannelDataListener(ChannelDataListener listener);

    void registerDeviceEventListener(Handler handler, DeviceEventListener listener);

    void unregisterDeviceEventListener(DeviceEventListener listener);
}
