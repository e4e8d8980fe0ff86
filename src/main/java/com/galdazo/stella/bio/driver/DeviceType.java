/*
 * Two device type constants, EAN0 and EAN1.
 */
package com.galdazo.stella.bio.driver;

public enum DeviceType {
    EAN0,
    EAN1
}
