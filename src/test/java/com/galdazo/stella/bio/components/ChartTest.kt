package com.galdazo.stella.bio.components

import com.galdazo.stella.bio.components.chart.DataChart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ChartTest {

    @Test
    fun dataSetKeepsTheMaxOfItsWindowAsItWraps() {
        val chart = DataChart(RuntimeEnvironment.getApplication(), null)
        val set = chart.addDataSet(0)
        val size = set.samplesMaxCount
        set.addSample(Float.NaN)
        assertTrue(set.maxSample.isNaN())
        set.addSample(50f)
        for (i in 0 until size - 3) set.addSample(1f)
        assertEquals(50f, set.maxSample)
        // Once the buffer wraps, each new sample pushes the oldest out: first the unused slot,
        // then NaN, then 50.
        set.addSample(2f)
        set.addSample(3f)
        assertEquals(50f, set.maxSample)
        set.addSample(4f)
        assertEquals(4f, set.maxSample)
    }
}
