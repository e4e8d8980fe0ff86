// The host's part of USB under Robolectric. Its UsbManager shadow opens a new connection on each
// call and keeps none, so UsbHostShadow remembers each device's last connection for EmgDevice. Its
// connection shadow reads no descriptors, so UsbConnectionShadow answers the requests for them as
// the host's USB stack does, from the device that was opened: its device descriptor, its string
// descriptors (manufacturer, product, serial) and its serial. The system's permission dialog is
// left to the test: requests are only counted.
package standin

import android.app.PendingIntent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.ConcurrentHashMap

@Implements(UsbManager::class)
class UsbHostShadow : ShadowUsbManager() {

    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection =
            super.openDevice(device).also { opened[device.deviceName] = it }

    @Implementation
    protected fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        // Unlike Android, no dialog is shown and the PendingIntent is never sent, so the app never
        // hears an answer.
        permissionRequests++
    }

    companion object {
        val opened = ConcurrentHashMap<String, UsbDeviceConnection>()
        @Volatile var permissionRequests = 0
    }
}

@Implements(UsbDeviceConnection::class)
class UsbConnectionShadow : ShadowUsbDeviceConnection() {

    @RealObject
    private lateinit var connection: UsbDeviceConnection
    private val device get() = ReflectionHelpers.getField<UsbDevice>(connection, "mDevice")

    /** The device descriptor: iManufacturer 1, iProduct 2 (byte 15), iSerialNumber 3. */
    @Implementation
    protected fun native_get_desc(): ByteArray = device.run {
        byteArrayOf(18, 1, 0, 2, 0, 0, 0, 64, vendorId.toByte(), (vendorId shr 8).toByte(),
                productId.toByte(), (productId shr 8).toByte(), 0, 6, 1, 2, 3, 1)
    }

    @Implementation
    protected fun native_get_serial(): String? = device.serialNumber

    /** GET_DESCRIPTOR of a string: its length, type 3, then UTF-16LE text. */
    @Implementation
    override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int {
        if (requestType != 0x80 || request != 6 || value shr 8 != 3) {
            return super.controlTransfer(requestType, request, value, index, buffer, length, timeout)
        }
        // Index 0 gives -1, where a USB device answers it with its language IDs, and the language
        // ID in index is ignored.
        val text = listOf(null, device.manufacturerName, device.productName, device.serialNumber)
                .getOrNull(value and 0xFF)?.toByteArray(Charsets.UTF_16LE) ?: return -1
        val reply = byteArrayOf((text.size + 2).toByte(), 3) + text
        val size = minOf(length, reply.size)
        reply.copyInto(buffer!!, 0, 0, size)
        return size
    }
}
