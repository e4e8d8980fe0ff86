// The host's part of USB under Robolectric: its UsbManager shadow opens a new connection on each
// call and keeps none, so this one remembers each device's last connection for EmgDevice.
package standin

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager
import java.util.concurrent.ConcurrentHashMap

@Implements(UsbManager::class)
class UsbHostShadow : ShadowUsbManager() {

    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection =
            super.openDevice(device).also { opened[device.deviceName] = it }

    companion object {
        val opened = ConcurrentHashMap<String, UsbDeviceConnection>()
    }
}
