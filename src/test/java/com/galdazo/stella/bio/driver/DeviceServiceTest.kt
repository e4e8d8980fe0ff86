/*
 * Runs DeviceService over an EmgDevice on a Robolectric USB host. It checks that connecting
 * reports channel status and device info, and that a contraction on channel 0 yields CONTRACTED
 * and RELAXED events and RMS values spanning rest and contraction. It also checks that a bad CRC
 * makes the driver resynchronise, that unplugging disconnects, and that a denied permission is
 * asked again after a replug. connect registers a state listener that logs each callback as a
 * string in states before it sends onStartCommand, so the first transitions are not missed.
 */
package com.galdazo.stella.bio.driver

import android.app.Service
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import com.galdazo.stella.bio.await
import com.galdazo.stella.bio.driver.calibration.ChannelCalibration
import com.galdazo.stella.bio.driver.data.ChannelDataListener
import com.galdazo.stella.bio.driver.events.DeviceEvent
import com.galdazo.stella.bio.driver.events.DeviceEventListener
import com.galdazo.stella.bio.driver.events.DeviceEventType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.AppHost
import standin.EmgDevice
import standin.UsbHostShadow
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class DeviceServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    // Channel 0 rests for a second, then contracts for a second; channel 1 stays at rest.
    private val device = EmgDevice(app, 0x03) { channel, t -> if (channel == 0 && t % 2000 >= 1000) 200 else 20 }
    private lateinit var services: Map<Class<out Service>, Service>
    /**
     * The list is synchronized because listener callbacks write to it while the test thread polls
     * it.
     */
    private val states = Collections.synchronizedList(ArrayList<String>())

    private fun connect(): IDeviceService {
        device.plugIn()
        services = AppHost.start(app)
        val deviceService = services[DeviceService::class.java]!!
        val client = (deviceService.onBind(Intent()) as DeviceServiceLocalBinder).service
        client.registerStateListener(object : DeviceStateListener {
            override fun onSynchronizing() { states += "synchronizing" }
            override fun onDisconnected() { states += "disconnected" }
            override fun onReady() { states += "ready" }
            override fun onConnected(info: DeviceInfo) { states += "connected" }
            override fun onStats(stats: DeviceStats) {}
            override fun onChannelStatusChanged(status: ChannelsStatus) {
                states += "channels " + status.channels.filter { it.connected }.map { it.channel }
            }
        })
        deviceService.onStartCommand(null, 0, 1)
        return client
    }

    @After
    fun tearDown() = device.stop()

    @Test
    fun streamedContractionGivesRisingRmsAndEvents() {
        val client = connect()
        // The status string lists the connected channels in order, so "channels [0, 1]" means both
        // are connected.
        await("channel status") { states.firstOrNull { it == "channels [0, 1]" } }
        assertTrue(client.isConnected)
        await("device info") { client.deviceInfo?.serialNumberValue?.takeIf { it == 10000 } }
        // The ready broadcast is checked against a new DeviceInfo's serial and name, as the
        // comment above explains.
        val ready = shadowOf(app).broadcastIntents.last { it.action == "com.galdazo.stella.bio.driver.DEVICE_READY" }
        // Sent on connecting, before the device has told its name and serial.
        assertEquals(DeviceInfo().run { listOf(serialNumber, name) }, listOf(ready.getStringExtra("deviceSerial"), ready.getStringExtra("deviceName")))

        // A range of 20..200 on channel 0 matches its rest and contraction levels.
        client.setCalibration(ChannelCalibration(0).apply { rmsMin = 20f; rmsMax = 200f })
        val rms = Collections.synchronizedList(ArrayList<Float>())
        client.registerChannelDataListener(Handler(Looper.getMainLooper()), ChannelDataListener {
            if (it.channel == 0) rms += it.rmsValue
            // Each ChannelData is handed back with discard once its value is copied.
            it.discard()
        })
        val events = Collections.synchronizedList(ArrayList<DeviceEvent>())
        client.registerDeviceEventListener(null, DeviceEventListener { events += it })
        // Waits for a CONTRACTED on channel 0 that is later followed by a RELAXED.
        await("contraction then relaxation") {
            val ch0 = events.filter { it.channel == 0 }.map { it.type }
            val at = ch0.indexOf(DeviceEventType.CONTRACTED)
            if (at >= 0 && ch0.lastIndexOf(DeviceEventType.RELAXED) > at) ch0 else null
        }
        assertTrue("channel 1 rests", events.none { it.channel == 1 && it.type == DeviceEventType.CONTRACTED })
        await("a whole rest and contraction") { rms.size.takeIf { it > 2500 } }
        // The readings are copied under the list's lock, since the listener keeps adding to it.
        val values = synchronized(rms) { ArrayList(rms) }
        assertTrue("rms rests near 20: ${values.minOrNull()}", values.minOrNull()!! < 40f)
        assertTrue("rms rises near 200: ${values.maxOrNull()}", values.maxOrNull()!! > 150f)

        // Destroying the service must close the device, which the listener logs as "disconnected".
        services[DeviceService::class.java]!!.onDestroy()
        await("device closed with the service") { states.lastOrNull { it == "disconnected" } }
    }

    @Test
    fun wrongCrcResynchronisesAndUnplugDisconnects() {
        connect()
        await("ready") { states.firstOrNull { it.startsWith("channels") } }
        // States are cleared after the first channel status, so the resync check only sees what
        // follows the corrupt frame.
        states.clear()
        device.corruptNextFrame()
        // A "ready" must come after a "synchronizing".
        await("resync") { states.indexOf("ready").takeIf { it > states.indexOf("synchronizing") && states.contains("synchronizing") } }
        device.unplug()
        await("disconnected") { states.firstOrNull { it == "disconnected" } }
        // After the unplug, a new bind reports the device as not connected.
        assertEquals(false, (services[DeviceService::class.java]!!.onBind(Intent()) as DeviceServiceLocalBinder).service.isConnected)
    }

    @Test
    fun deniedPermissionIsAskedAgainAfterReplug() {
        // The counter is reset first because it is shared across tests.
        UsbHostShadow.permissionRequests = 0
        device.plugIn(permitted = false)
        services = AppHost.start(app)
        services[DeviceService::class.java]!!.onStartCommand(null, 0, 1)
        await("permission asked") { UsbHostShadow.permissionRequests.takeIf { it == 1 } }
        // The broadcast answers the permission request with a denial for this device.
        app.sendBroadcast(Intent("com.galdazo.stella.bio.app.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, device.device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
        device.unplug()
        device.plugIn(permitted = false)
        device.announce()
        // Unplugging, replugging and announcing after the denial must lead to a second request.
        await("permission asked again") { UsbHostShadow.permissionRequests.takeIf { it == 2 } }
    }
}
