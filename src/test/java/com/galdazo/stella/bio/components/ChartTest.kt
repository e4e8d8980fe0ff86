/*
 * Checks chart and timing helpers. A DataChart data set keeps the max of its ring buffer, and a
 * fixed range survives clearData. ResetableTimer keeps its pace when restarted from its own
 * action, and AudioPlayer plays a clip again after stopAll. Timed parts run on Robolectric's main
 * looper, advanced by hand with idle and idleFor.
 */
package com.galdazo.stella.bio.components

import android.media.MediaPlayer
import android.os.Looper
import com.galdazo.stella.bio.R
import com.galdazo.stella.bio.components.chart.DataChart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChartTest {

    @Test
    fun dataSetKeepsTheMaxOfItsWindowAsItWraps() {
        val chart = DataChart(RuntimeEnvironment.getApplication(), null)
        val set = chart.addDataSet(0)
        // NaN, then 50, then size - 3 ones leave one slot unused, so the buffer has not wrapped
        // yet.
        val size = set.samplesMaxCount
        set.addSample(Float.NaN)
        // A window holding only NaN reports NaN as its max.
        assertTrue(set.maxSample.isNaN())
        set.addSample(50f)
        for (i in 0 until size - 3) set.addSample(1f)
        assertEquals(50f, set.maxSample)
        // Once the buffer wraps, each new sample pushes the oldest out: first the unused slot,
        // then NaN, then 50.
        set.addSample(2f)
        set.addSample(3f)
        assertEquals(50f, set.maxSample)
        // The third push after the buffer fills drops the 50, so the max becomes the newest
        // sample, 4.
        set.addSample(4f)
        assertEquals(4f, set.maxSample)
    }

    @Test
    fun dataSetWithAFixedRangeKeepsItWhenCleared() {
        // With autoRescale off and max set to 100, clearing the data must leave max at 100.
        val fixed = DataChart(RuntimeEnvironment.getApplication(), null).addDataSet(0).apply { autoRescale = false; max = 100f }
        fixed.addSample(5f)
        fixed.clearData()
        assertEquals(100f, fixed.max)
    }

    @Test
    fun timerRestartedFromItsActionKeepsItsPace() {
        val shown = ArrayList<Int>()
        lateinit var timer: ResetableTimer
        var actions = 0
        // The timer counts 2, 1, 0 in 100 ms steps, and its action restarts it only the first time
        // it runs. Over 350 ms the display shows 2, 1, 0 and then 2, 1 with no lost step.
        timer = ResetableTimer(2, { if (++actions == 1) timer.start() }, 100) { shown += it }
        timer.start()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350))
        assertEquals(listOf(2, 1, 0, 2, 1), shown)
    }

    @Test
    fun soundsPlayAgainAfterStopAll() {
        // Every clip reports a 500 ms duration, so the shadow MediaPlayer can prepare it.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        val player = AudioPlayer(RuntimeEnvironment.getApplication(), mapOf("relax" to R.raw.relax))
        player.call("relax")
        player.stopAll()
        // Running the main looper lets whatever stopAll posted finish before the second call.
        shadowOf(Looper.getMainLooper()).idle()
        player.call("relax")
        // The players map is private, so the clip and its MediaPlayer are reached by reflection.
        val clip = ReflectionHelpers.getField<Map<String, Any>>(player, "players")["relax"]
        assertTrue(ReflectionHelpers.callInstanceMethod<MediaPlayer>(clip, "getPlayer").isPlaying)
    }
}
