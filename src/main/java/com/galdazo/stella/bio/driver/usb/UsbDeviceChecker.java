/*
 * Decides whether a USB device is supported by looking up its vendor and product IDs in a fixed
 * set of eighteen pairs. The set is built once, when the class loads.
 */
package com.galdazo.stella.bio.driver.usb;

import android.hardware.usb.UsbDevice;

import java.util.Arrays;
import java.util.HashSet;

public class UsbDeviceChecker {

    private static HashSet<UsbDevId> supportedDevices;

    static {
        supportedDevices = new HashSet<UsbDevId>();
        supportedDevices.addAll(Arrays.asList(
                new UsbDevId(1027, 24597),
                new UsbDevId(1027, 24596),
                new UsbDevId(1027, 24593),
                new UsbDevId(1027, 24592),
                new UsbDevId(1027, 24577),
                new UsbDevId(1027, 24582),
                new UsbDevId(1027, 24604),
                new UsbDevId(1027, 64193),
                new UsbDevId(1027, 64194),
                new UsbDevId(1027, 64195),
                new UsbDevId(1027, 64196),
                new UsbDevId(1027, 64197),
                new UsbDevId(1027, 64198),
                new UsbDevId(1027, 24594),
                new UsbDevId(2220, 4133),
                new UsbDevId(5590, 1),
                new UsbDevId(1027, 24599),
                new UsbDevId(9114, 32780)
        ));
    }


    public static boolean isSupportedDevice(UsbDevice device) {
        // Only the vendor and product IDs go into the lookup key, so no other property of the
        // device affects the answer.
        UsbDevId id = new UsbDevId(device.getVendorId(), device.getProductId());
        return supportedDevices.contains(id);
    }

}
