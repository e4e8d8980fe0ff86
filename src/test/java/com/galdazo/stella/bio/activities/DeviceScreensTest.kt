/*
 * Robolectric tests of the device, calibration and signal screens against an EmgDevice whose
 * channels all alternate between rest and contraction every second. setUp plugs the device in and
 * lets the attach broadcast start DeviceService. It then delivers that start and waits for the
 * local binder's service to report a connection, so each test begins connected. The tests check
 * the info text, the moving level bars, and the channel-count notification across a replug. They
 * also check that a saved calibration equals the max and min shown, and that the signal screen
 * records EMG and heart-rate data tagged with the device id.
 */
package com.galdazo.stella.bio.activities

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.ViewSwitcher
import com.galdazo.stella.bio.R
import com.galdazo.stella.bio.await
import com.galdazo.stella.bio.storedExercises
import com.galdazo.stella.bio.driver.DeviceService
import com.galdazo.stella.bio.driver.DeviceServiceLocalBinder
import com.galdazo.stella.bio.driver.IDeviceService
import com.galdazo.stella.bio.driver.calibration.ChannelCalibration
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import standin.AppHost
import standin.EmgDevice
import standin.HeartRateBelt
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class DeviceScreensTest {

    private val app = RuntimeEnvironment.getApplication()
    // Every channel rests for a second, then contracts for a second, each a little louder than the one before.
    private val device = EmgDevice(app) { ch, t -> (if (t % 2000 >= 1000) 200 else 20) + 5 * ch }
    private lateinit var services: Map<Class<out Service>, Service>
    private lateinit var client: IDeviceService

    @Before
    fun setUp() {
        Realm.deleteRealm(Realm.getDefaultConfiguration())
        services = AppHost.start(app)
        // A local binder, so its service is called directly in this process.
        client = (services[DeviceService::class.java]!!.onBind(Intent()) as DeviceServiceLocalBinder).service
        // Plugged in while the app runs: the attach broadcast reaches DeviceBroadcastReceiver.
        device.plugIn()
        device.announce()
        // peekNextStartedService leaves the start queued for deliverStarts to hand to the service.
        await("the receiver to start the device service") { shadowOf(app).peekNextStartedService() }
        AppHost.deliverStarts(app, services)
        await("connection") { client.isConnected.takeIf { it } }
    }

    @After
    fun tearDown() = device.stop()

    @Test
    fun deviceScreenShowsInfoAndMovingLevelsWhileTheNotificationCountsChannels() {
        // All six channels get the range 20 to 200. Channel 5's rest of 45 lies near the low end
        // of that range, and its contraction of 225 lies above the top.
        for (ch in 0 until 6) client.setCalibration(ChannelCalibration(ch).apply { rmsMin = 20f; rmsMax = 200f })
        // Kept as a controller so that it can be paused, stopped and destroyed at the end.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val screen = Robolectric.buildActivity(DeviceActivity::class.java).setup().get()
        val info = await("device info") { screen.findViewById<TextView>(R.id.device_info).text.takeIf { it.contains("10000") } }
        // The name and serial that the device's USB descriptors give.
        assertTrue(info.toString(), info.startsWith("Device: EAN1 EMG, serial 0A1B2C,"))
        val rows = screen.findViewById<LinearLayout>(R.id.channels)
        // One row per channel, six in all.
        assertEquals(6, rows.childCount)
        val bars = (0 until 6).map { rows.getChildAt(it).findViewById<ProgressBar>(R.id.channel_bar_pos) }
        // Records every progress value each bar shows and waits until each bar has been above 80
        // and below 20, that is, has shown both a contraction and a rest.
        fun moving(what: String) {
            val seen = bars.map { HashSet<Int>() }
            await(what) {
                bars.forEachIndexed { i, bar -> seen[i] += bar.progress }
                seen.all { s -> s.any { it > 80 } && s.any { it < 20 } }.takeIf { it }
            }
        }
        moving("every bar to go up and down")

        val manager = app.getSystemService(NotificationManager::class.java)
        // Polled by id 1, the id the channel-count notification is posted under.
        val notification = await("notification") { shadowOf(manager).getNotification(1) }
        assertEquals("6 channels connected", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Unplugging removes the notification without any screen closing.
        device.unplug()
        await("notification gone") { (shadowOf(manager).getNotification(1) == null).takeIf { it } }
        // A replug needs announce and deliverStarts again, as in setUp, before the notification
        // and the bars return.
        device.plugIn()
        device.announce()
        AppHost.deliverStarts(app, services)
        await("notification again") { shadowOf(manager).getNotification(1) }
        moving("the bars to move again after the replug")
        // Gone with the main screen, which would no longer hide it on a disconnect.
        main.pause().stop().destroy()
        assertNull(shadowOf(manager).getNotification(1))
    }

    @Test
    fun calibrationScreenSavesTheMinAndMaxItShows() {
        // Opened with step 2; the saved calibration is read back from channel 2.
        val screen = Robolectric.buildActivity(CalibrationActivity::class.java, Intent(app, CalibrationActivity::class.java).putExtra("step", 2)).setup().get()
        val values = screen.findViewById<TextView>(R.id.values)
        // A whole rest and contraction, so that min and max stand still.
        val shown = await("min and max") {
            // Channel 2 rests at 30 and contracts at 210. A max above 200 and a min below 35
            // therefore mean that a full rest and a full contraction have both been seen.
            Regex("Max/Min: ([0-9.]+)uV/([0-9.]+)uV").find(values.text)?.groupValues
                    ?.takeIf { it[1].toFloat() > 200f && it[2].toFloat() < 35f }
        }
        // Set a moment later, while the device goes on streaming every channel.
        Thread.sleep(200)
        // Set, then save; the screen finishing shows that the save went through.
        screen.findViewById<View>(R.id.set_calibration).performClick()
        screen.findViewById<View>(R.id.save_calibration).performClick()
        assertTrue(screen.isFinishing)
        val saved = client.getCalibrationData(2)
        // The 1 uV tolerance allows for rounding in the shown text.
        assertEquals(shown[1].toFloat(), saved.rmsMax, 1f)
        assertEquals(shown[2].toFloat(), saved.rmsMin, 1f)
    }

    @Test
    fun signalScreenSwitchesChartsAndRecordsItsDataWithTheHeartRate() {
        // Heart rate is 70 plus the tens-of-seconds digit of t. For example, t=23500 gives
        // 23500/1000%10 = 3, so 73, always within 70 to 79.
        val belt = HeartRateBelt(app) { t -> 70 + (t / 1000 % 10).toInt() }
        belt.switchOn()
        val controller = Robolectric.buildActivity(SignalActivity::class.java).setup()
        val screen = controller.get()
        val switcher = screen.findViewById<ViewSwitcher>(R.id.chart_switcher)
        assertEquals(0, switcher.displayedChild)
        // Selecting chart_switch moves the switcher from its first chart to its second.
        screen.onOptionsItemSelected(RoboMenuItem(R.id.chart_switch))
        assertEquals(1, switcher.displayedChild)
        val autoscale = RoboMenuItem(R.id.chart_autoscale)
        // The screen checks the autoscale item when it is selected.
        screen.onOptionsItemSelected(autoscale)
        assertTrue(autoscale.isChecked)

        val channels = screen.findViewById<LinearLayout>(R.id.channels_box)
        // Channel toggles are added after the screen opens, so they are awaited.
        await("a toggle per channel") { channels.childCount.takeIf { it > 0 } }
        val from = System.currentTimeMillis()
        // await keeps running the looper for 1.5 s, so signal and heart-rate data build up for the
        // recording.
        await("1.5 s of signal") { (System.currentTimeMillis() - from > 1500).takeIf { it } }
        val shown = await("the heart rate") { Regex("([0-9]+)bpm").find(screen.findViewById<TextView>(R.id.heart_beat).text)?.groupValues?.get(1) }
        assertTrue(shown, shown.toInt() in 70..79)
        // Pausing the screen comes before the belt is switched off. The recording is then polled,
        // because storedExercises reads copies while the app's threads may still be writing.
        controller.pause()
        belt.switchOff()
        val recorded = await("recorded data") {
            // Waits for an exercise that holds raw EMG, RMS EMG and heart-rate packs.
            storedExercises().firstOrNull()?.takeIf { e -> e.data.map { it.name }.containsAll(listOf("emg.raw", "emg.rms", "hrb.polar")) }
        }
        // Each heart-rate pack's bytes are read as little-endian floats, and all packs are
        // flattened into one list.
        val rates = recorded.data.filter { it.name == "hrb.polar" }.flatMap { pack ->
            ByteBuffer.wrap(pack.data).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().let { b -> FloatArray(b.remaining()).also { b.get(it) }.toList() }
        }
        // Each decoded float must be one of the belt's values, from 70 to 79.
        assertTrue("$rates", rates.isNotEmpty() && rates.all { it in 70f..79f })
        // The device's serial, read as hex.
        assertEquals(0x0A1B2CL, recorded.did)
        controller.stop().destroy()
    }
}
