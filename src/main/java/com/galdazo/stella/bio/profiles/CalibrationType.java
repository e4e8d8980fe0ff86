/*
 * Names the two ways a control's calibration range can be taken.
 */
package com.galdazo.stella.bio.profiles;

/**
 * MIN_MAX takes the range a control's run covered; STANDARD takes the device's min/max at rest.
 */
public enum CalibrationType {
    MIN_MAX, STANDARD
}
