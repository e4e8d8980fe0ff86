/*
 * Binder returned by onBind that hands each caller a fresh IDeviceService built by
 * DeviceService.createServiceInterface.
 */
package com.galdazo.stella.bio.driver;

import android.os.Binder;

public class DeviceServiceLocalBinder extends Binder {
    private DeviceService service;

    public DeviceServiceLocalBinder(DeviceService service) {
        this.service = service;
    }

    public IDeviceService getService() {
        return service.createServiceInterface();
    }
}
