// Stand-in for the EMG device (no device exists here): an FTDI USB device plugged into
// Robolectric's UsbManager that streams electrode status and 1 kHz samples as the real one does,
// in 11-byte CRC-8 frames packed into FTDI bulk packets, and answers status requests with its
// device info.
package standin

import android.app.Application
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.IUsbSerialReader
import com.galdazo.stella.bio.driver.data.DataFrame
import com.galdazo.stella.bio.driver.utils.Crc
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * amplitude gives each channel's signal amplitude at a time in ms since streaming began; the
 * samples alternate in sign around it, so their RMS is the amplitude.
 */
class EmgDevice(private val app: Application,
                private val connectedMask: Int = 0x3F,
                private val amplitude: (channel: Int, millis: Long) -> Int = { _, t -> if (t % 4000 < 2000) 20 else 200 }) {

    val device: UsbDevice = UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0,
            "FTDI", "EAN1 EMG", "1.0", arrayOf(configuration()), null, false, false, false, false, false).build(
            object : IUsbSerialReader.Stub() {
                // The serial is fixed, so every instance of this class reports the same one.
                override fun getSerial(packageName: String?) = "0A1B2C"
            })

    private val usbManager = app.getSystemService(UsbManager::class.java)
    private val replies = ConcurrentLinkedQueue<ByteArray>()
    @Volatile private var running = false
    @Volatile private var corrupt = false
    @Volatile var millis = 0L
        private set

    private fun configuration() = UsbConfiguration(1, "emg", 0, 100).apply {
        setInterfaces(arrayOf(UsbInterface(0, 0, "serial", 0xFF, 0xFF, 0xFF).apply {
            setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0),
                    UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0)))
        }))
    }

    /** Plugs the device in, with permission unless told, and streams once the app opens it. */
    fun plugIn(permitted: Boolean = true) {
        UsbHostShadow.opened.remove(device.deviceName)
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permitted)
        running = true
        Thread(::stream, "EmgDevice").apply { isDaemon = true }.start()
    }

    /** The system's attach broadcast, as on plugging the cable in while the app runs. */
    fun announce() = app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))

    fun unplug() {
        shadowOf(usbManager).removeUsbDevice(device)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    fun stop() {
        running = false
    }

    /** The next frame goes out with a wrong CRC. */
    fun corruptNextFrame() {
        corrupt = true
    }

    private fun frame(command: Int, length: Int, data: ByteArray): ByteArray {
        val bytes = ByteArray(11)
        bytes[0] = ((DataFrame.EMG_DEVICE.toInt() and 0x3F) or ((command shl 6) and 0xC0)).toByte()
        bytes[1] = (((command shr 2) and 0x07) or ((length shl 3) and 0x78)).toByte()
        data.copyInto(bytes, 2)
        bytes[10] = (Crc.calculate(bytes, 10) xor if (corrupt) 0xFF else 0).toByte()
        corrupt = false
        return bytes
    }

    private fun le(vararg values: Int) = ByteArray(values.size * 4) { (values[it / 4] shr (8 * (it % 4))).toByte() }

    private fun stream() {
        var payload = ByteArrayOutputStream()
        var started = 0L
        while (running) {
            val open = UsbHostShadow.opened[device.deviceName]
            if (open == null) { Thread.sleep(10); continue }
            val shadow = shadowOf(open)
            try {
                if (started == 0L) {
                    // Throws until the app has opened the port and queued its first read.
                    shadow.writeIncomingData(ByteArray(0))
                    started = System.currentTimeMillis()
                    Thread(::answer, "EmgDeviceRequests").apply { isDaemon = true }.start()
                    payload.write(frame(DataFrame.CHANNEL_STATUS_FRAME, 3, byteArrayOf(connectedMask.toByte(), connectedMask.toByte(), 7)))
                }
                val now = System.currentTimeMillis() - started
                while (millis < now) {
                    for (pair in 0 until 3) {
                        val sign = if (millis % 2 == 0L) 1 else -1
                        payload.write(frame(0x10 + pair, 8, le(sign * amplitude(2 * pair, millis), sign * amplitude(2 * pair + 1, millis))))
                    }
                    if (millis % 500 == 0L) {
                        payload.write(frame(DataFrame.CHANNEL_STATUS_FRAME, 3, byteArrayOf(connectedMask.toByte(), connectedMask.toByte(), 7)))
                    }
                    replies.poll()?.let { payload.write(it) }
                    millis++
                }
                var bytes = payload.toByteArray()
                // Bytes go out only in whole 256-byte units and the rest is held back; an FTDI
                // chip also sends short packets when its latency timer runs out, so here a partial
                // frame waits until more data follows.
                while (bytes.size >= UNIT_PAYLOAD) {
                    val unit = ByteArray(UNIT)
                    for (p in 0 until UNIT / PACKET) {
                        // Every 64-byte packet starts with two fixed modem status bytes, where an
                        // FTDI chip reports its live line and modem status.
                        unit[p * PACKET] = 0x01
                        unit[p * PACKET + 1] = 0x60
                        bytes.copyInto(unit, p * PACKET + 2, p * (PACKET - 2), (p + 1) * (PACKET - 2))
                    }
                    shadow.writeIncomingData(unit)
                    bytes = bytes.copyOfRange(UNIT_PAYLOAD, bytes.size)
                }
                payload = ByteArrayOutputStream().apply { write(bytes) }
            } catch (e: Exception) {
                // No request is queued yet, or the app closed the connection: wait and go on.
            }
            Thread.sleep(5)
        }
    }

    /** Reads the host's frames; a status request gets the device info frame. */
    private fun answer() {
        val outgoing = shadowOf(UsbHostShadow.opened[device.deviceName]!!).outgoingDataStream
        val request = ByteArray(11)
        while (running) {
            var read = 0
            while (read < 11) {
                val n = outgoing.read(request, read, 11 - read)
                if (n < 0) return
                read += n
            }
            if (request[0].toInt() == 0x41 && request[1].toInt() == 0) {
                replies += frame(1, 8, byteArrayOf(1, 2, 3, 4) + le(10000))
            }
        }
    }

    companion object {
        const val PACKET = 64
        const val UNIT = 256
        const val UNIT_PAYLOAD = UNIT / PACKET * (PACKET - 2)
    }
}
