package com.galdazo.stella.bio.driver;

/**
 * Describes a connected device.
 */
public class DeviceInfo {

    /** The hardware version. */
    public int hardware;

    /** The device name. */
    public String name = "Unknown";

    /** The serial number of the device. */
    public String serialNumber = "000000";

    /** The serial number of the device (numerical only). */
    public int serialNumberValue;

    /** The device subtype. */
    public int subtype;

    /** The software version. */
    public int software;

    /** The device type. */
    public int type;
}
