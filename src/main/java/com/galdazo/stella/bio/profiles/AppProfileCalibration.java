/*
 * Collects per-control channel calibrations keyed by control id. calibrateChannel replaces any
 * earlier calibration under the same id, because HashMap.put overwrites.
 */
package com.galdazo.stella.bio.profiles;

import com.galdazo.stella.bio.driver.calibration.ChannelCalibration;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The channel calibration of each control of an app, by control id.
 */
public class AppProfileCalibration implements Serializable {
    public Map<String, ChannelCalibration> channels = new HashMap<>();

    public void calibrateChannel(String controlId, ChannelCalibration calibration) {
        channels.put(controlId, calibration);
    }
}
