/*
 * Checks EventDispatcherService. Muscle contractions must become key events for the focused app,
 * each according to its channel's mode. Sessions must end when their time is up and on unplug, and
 * profiles, channel configs and calibrations must survive a new service instance. start plugs the
 * EmgDevice in, starts the services through AppHost and starts DeviceService. calibrate names each
 * channel "c<n>" with a range of 20..200, which matches the device's rest and contraction levels.
 * Keys reach a FocusedApp through KeyboardEmulatorService.
 */
package com.galdazo.stella.bio.events

import android.app.Service
import android.view.KeyEvent
import com.galdazo.stella.bio.AppSettings
import com.galdazo.stella.bio.await
import com.galdazo.stella.bio.driver.DeviceService
import com.galdazo.stella.bio.driver.calibration.ChannelCalibration
import com.galdazo.stella.bio.keys.KeyboardEmulatorService
import com.galdazo.stella.bio.profiles.AppProfileCalibration
import com.galdazo.stella.bio.profiles.KeyMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.AppHost
import standin.EmgDevice
import standin.FocusedApp

@RunWith(RobolectricTestRunner::class)
class EventDispatcherTest {

    private val app = RuntimeEnvironment.getApplication()
    private val game = "com.example.arcade"
    // Channels 0-4 rest for a second, then contract for a second.
    private val device = EmgDevice(app, 0x1F) { _, t -> if (t % 2000 >= 1000) 200 else 20 }
    private lateinit var services: Map<Class<out Service>, Service>
    private val dispatcher get() = services[EventDispatcherService::class.java] as EventDispatcherService

    private fun start() {
        device.plugIn()
        services = AppHost.start(app)
        services[DeviceService::class.java]!!.onStartCommand(null, 0, 1)
    }

    private fun calibrate(vararg channels: Int) = AppProfileCalibration().apply {
        for (ch in channels) calibrateChannel("c$ch", ChannelCalibration(ch).apply { rmsMin = 20f; rmsMax = 200f })
    }

    @After
    fun tearDown() = device.stop()

    @Test
    fun contractionsBecomeKeysByEachChannelsMode() {
        start()
        val modes = listOf(KeyMode.SINGLE, KeyMode.HOLD, KeyMode.REPEAT, KeyMode.SINGLE_INVERTED, KeyMode.REVERSIBLE)
        // Channel i gets modes[i] and key A + i, so the letter tells the channel: A is SINGLE, B
        // is HOLD, C is REPEAT, D is SINGLE_INVERTED and E is REVERSIBLE.
        modes.forEachIndexed { ch, mode ->
            dispatcher.getChannelConfig(game, ch).apply { this.mode = mode; keyCodes.add(KeyEvent.KEYCODE_A + ch) }
        }
        // The REVERSIBLE channel also gets Z as its second key.
        dispatcher.getChannelConfig(game, 4).keyCodes.add(KeyEvent.KEYCODE_Z)
        dispatcher.storeCalibration(dispatcher.getAppProfile(game)!!, calibrate(0, 1, 2, 3, 4))
        val keyboard = Robolectric.buildService(KeyboardEmulatorService::class.java).create().get()
        val focused = FocusedApp(game).also { it.focus(keyboard) }

        // The profile is returned only once device.millis shows the device has started streaming.
        await("device connection") { dispatcher.getAppProfile(game).takeIf { device.millis > 0 } }
        dispatcher.setActiveAppProfile(game, AppSettings())
        assertTrue(EventDispatcherService.isInApp())

        // Each event becomes "+" for down or "-" for up, followed by its letter; KEYCODE_Z is 25
        // past KEYCODE_A, so it prints as Z.
        fun keys() = synchronized(focused.keys) { focused.keys.map { (if (it.action == KeyEvent.ACTION_DOWN) "+" else "-") + ('A' + it.keyCode - KeyEvent.KEYCODE_A) } }
        // From the session's start to just after the first relaxation: the calibration pushed at
        // the start types nothing, only the muscle does.
        val cycle = await("a contraction and a relaxation") {
            val keys = keys()
            val released = keys.indexOf("-B")
            // The cycle ends five events after "-B", the HOLD release that marks the relaxation.
            if (released >= 0 && keys.size >= released + 5) keys.subList(0, released + 5) else null
        }
        // On contraction: SINGLE presses, HOLD holds, REPEAT presses, REVERSIBLE presses its first key.
        assertEquals(listOf("+A", "-A", "+B", "+C", "-C", "+E", "-E"), cycle.take(7))
        // Everything between the contraction's seven keys and the relaxation's five must be C.
        val whileHeld = cycle.subList(7, cycle.size - 5)
        assertTrue("REPEAT presses on while held: $whileHeld", whileHeld.size >= 2 && whileHeld.all { it.endsWith("C") })
        // On relaxation: HOLD lets go, SINGLE_INVERTED presses, REVERSIBLE presses its second key.
        assertEquals(listOf("-B", "+D", "-D", "+Z", "-Z"), cycle.takeLast(5))
    }

    @Test
    fun sessionEndsAfterItsTimeAndOnUnplug() {
        start()
        dispatcher.storeCalibration(dispatcher.getAppProfile(game)!!, calibrate(0))
        await("device connection") { dispatcher.getAppProfile(game).takeIf { device.millis > 0 } }
        // A short time makes this session end by itself, so isInApp turns false without any call.
        dispatcher.setActiveAppProfile(game, AppSettings(time = 300, startDelay = 200))
        assertTrue(EventDispatcherService.isInApp())
        await("session time") { (!EventDispatcherService.isInApp()).takeIf { it } }

        // A second session with default settings lasts until the unplug ends it.
        dispatcher.setActiveAppProfile(game, AppSettings())
        assertTrue(EventDispatcherService.isInApp())
        device.unplug()
        await("disconnect") { (!EventDispatcherService.isInApp()).takeIf { it } }
    }

    @Test
    fun profilesAndCalibrationsSurviveANewService() {
        services = AppHost.start(app)
        // An unknown package and null give no profile, while the game's profile exists from the
        // start.
        assertNull(dispatcher.getAppProfile("com.example.unknown"))
        assertNull(dispatcher.getAppProfile(null))
        assertFalse(dispatcher.isCalibrated(dispatcher.getAppProfile(game)!!))
        dispatcher.storeCalibration(dispatcher.getAppProfile(game)!!, calibrate(2))
        dispatcher.getChannelConfig(game, 2).apply { mode = KeyMode.HOLD; keyCodes.add(KeyEvent.KEYCODE_SPACE) }
        // A custom profile that is created and then removed must not be among the stored profiles.
        dispatcher.getCustomProfile("org.example.other")
        dispatcher.removeCustomProfile("org.example.other")
        dispatcher.storeProfiles()

        // A new service instance reads everything back from storage, and it holds only the default
        // and game profiles.
        val again = Robolectric.buildService(EventDispatcherService::class.java).create().get()
        assertEquals(setOf("default", game), again.profiles.toSet())
        assertEquals(KeyMode.HOLD, again.getChannelConfig(game, 2).mode)
        assertEquals(listOf(KeyEvent.KEYCODE_SPACE), again.getChannelConfig(game, 2).keyCodes)
        assertEquals(200f, again.getCalibration(again.getAppProfile(game)!!)!!.channels["c2"]!!.rmsMax)
        assertTrue(again.isCalibrated(again.getAppProfile(game)!!))
    }
}
