/*
 * Starts DeviceService for each broadcast that carries a supported USB device, passing that device
 * along as an extra.
 */
package com.galdazo.stella.bio.driver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.galdazo.stella.bio.driver.usb.UsbDeviceChecker;

/**
 * Receives device broadcasts and starts the {@link DeviceService} for supported devices.
 */
public class DeviceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        // Any exception during the check or the service start is logged so that the receiver does
        // not crash.
        try {
            if (UsbDeviceChecker.isSupportedDevice(device)) {
                Intent service = new Intent(context, DeviceService.class);
                service.putExtra(UsbManager.EXTRA_DEVICE, device);
                context.startService(service);
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(),  "Unable to start service", e);
        }
    }

}
