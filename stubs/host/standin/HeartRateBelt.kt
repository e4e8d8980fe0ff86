// Stand-in for a Bluetooth LE heart-rate belt (no belt exists here), with the phone's part that
// Robolectric's Bluetooth shadows leave to their user: the Bluetooth permissions the user grants,
// the adapter switched on, the belt advertising the Heart Rate service (0x180D) to a scan, its GATT
// server with the measurement characteristic (0x2A37) once the app connects, and a measurement
// notification every second.
package standin

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** rate gives the heart rate in beats per minute at a time in ms since the app connected. */
class HeartRateBelt(private val app: Application, private val rate: (millis: Long) -> Int) {

    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val belt: BluetoothDevice = adapter.getRemoteDevice("C0:FF:EE:00:18:0D")
    @Volatile private var running = false

    /** Advertises until the app's scan finds it, so call it before the app starts scanning. */
    fun switchOn() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(adapter).setEnabled(true)
        shadowOf(belt).setType(BluetoothDevice.DEVICE_TYPE_LE)
        // Advertising data: the complete list of 16-bit services, then the complete local name.
        val advertising = byteArrayOf(3, 0x03, 0x0D, 0x18, (NAME.length + 1).toByte(), 0x09) + NAME.toByteArray()
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(belt, ScanRecord.parseFromBytes(advertising), -60, System.nanoTime()))
        running = true
        Thread(::serve, "HeartRateBelt").apply { isDaemon = true }.start()
    }

    fun switchOff() {
        running = false
    }

    private fun serve() {
        var gatt: BluetoothGatt? = null
        while (running && gatt == null) {
            gatt = shadowOf(belt).bluetoothGatts.firstOrNull()
            Thread.sleep(20)
        }
        if (gatt == null) return
        val measurement = BluetoothGattCharacteristic(MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        measurement.addDescriptor(BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        val service = BluetoothGattService(HEART_RATE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(measurement)
        shadowOf(gatt).addDiscoverableService(service)
        // The connection always succeeds once the app's GATT object appears.
        shadowOf(belt).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        val connected = System.currentTimeMillis()
        while (running) {
            // Flags 0: the rate is one byte.
            measurement.value = byteArrayOf(0, rate(System.currentTimeMillis() - connected).toByte())
            // Notifications go out every second whether or not the app has written the client
            // configuration descriptor; a real belt sends none until notifications are enabled
            // there.
            shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, measurement)
            Thread.sleep(1000)
        }
    }

    companion object {
        const val NAME = "HR Belt"
        private val HEART_RATE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
        private val MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
        private val CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
