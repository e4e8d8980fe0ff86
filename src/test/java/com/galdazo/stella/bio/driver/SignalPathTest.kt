/*
 * Exercises the driver's signal path without a device. Frames are built, parsed and CRC-checked,
 * decoded by FrameDecoder into SignalProcessor, scaled by a Calibrator, and delivered as
 * ChannelData. It also covers DataThrottler's averaging, PipedBuffer's unsigned reads and
 * calibration storage. A channel-status frame must reach the decoder first, because its listener
 * passes the status to the processor. Only channels connected on both electrodes come out, as
 * channel 2 shows.
 */
package com.galdazo.stella.bio.driver

import android.os.Handler
import android.os.Looper
import com.galdazo.stella.bio.await
import com.galdazo.stella.bio.driver.calibration.Calibrator
import com.galdazo.stella.bio.driver.data.ChannelData
import com.galdazo.stella.bio.driver.data.ChannelDataListener
import com.galdazo.stella.bio.driver.data.DataFrame
import com.galdazo.stella.bio.driver.data.FrameDecoder
import com.galdazo.stella.bio.driver.data.PooledObjectFactory
import com.galdazo.stella.bio.driver.processing.SignalProcessor
import com.galdazo.stella.bio.driver.utils.Crc
import com.galdazo.stella.bio.driver.utils.PipedBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SignalPathTest {

    /**
     * The pool hands out DataFrame objects both for built frames and for parsed ones.
     */
    private val pool = object : PooledObjectFactory<DataFrame>() {
        override fun newInstance() = DataFrame()
    }

    /** A frame as the device sends it: built, then parsed and CRC-checked as the driver does. */
    private fun frame(command: Int, length: Int, vararg data: Int): DataFrame {
        // The parsed copy is returned, so the assertTrue fails as soon as toBytes and parse
        // disagree.
        val out = pool.getPooledObject()
        out.id = DataFrame.EMG_DEVICE
        out.command = command.toByte()
        out.dataLength = length.toByte()
        data.forEachIndexed { i, b -> out.data[i] = b.toByte() }
        val bytes = out.toBytes()
        val parsed = pool.getPooledObject()
        assertTrue(parsed.parse(bytes))
        return parsed
    }

    private fun samples(command: Int, even: Int, odd: Int): DataFrame {
        // le splits an int into four little-endian bytes: 300 gives 0x2C, 0x01, 0, 0.
        fun le(v: Int) = intArrayOf(v and 0xff, (v shr 8) and 0xff, (v shr 16) and 0xff, (v shr 24) and 0xff)
        // Each samples frame carries two 32-bit values in 8 bytes, with even first.
        return frame(command, 8, *(le(even) + le(odd)))
    }

    @Test
    fun framesBecomeCalibratedChannelData() {
        // The device's CRC-8 (polynomial 0x07): its standard check value.
        assertEquals(0xF4, Crc.calculate("123456789".toByteArray(), 9))
        val calibrator = Calibrator(RuntimeEnvironment.getApplication())
        // A range of 0..400 makes the scaled RMS equal to rms / 400.
        calibrator.setCalibration(calibrator.getCalibration(0).apply { rmsMin = 0f; rmsMax = 400f })
        val last = HashMap<Int, FloatArray>()
        val seen = HashSet<Int>()
        val processor = SignalProcessor(ChannelDataListener { d: ChannelData ->
            seen += d.channel
            last[d.channel] = floatArrayOf(d.rmsValue, d.minValue, d.maxValue, d.scaledRms)
            d.discard()
        }, calibrator)
        val decoder = FrameDecoder(processor, object : DefaultDeviceStateListener() {
            override fun onChannelStatusChanged(status: ChannelsStatus) = processor.onChannelStatus(status)
        })
        // Channels 0 and 1 connected on both electrodes, 2 only on its positive one.
        decoder.onFrameReceived(frame(DataFrame.CHANNEL_STATUS_FRAME, 3, 0x07, 0x03, 0))
        // Each channel gets a square wave alternating in sign: amplitude 300 on channel 0, 30 on
        // channel 1 and 500 on channel 2. The RMS of ±300 is 300, hence the check of 300 within
        // 30.
        for (i in 0 until 2000) {
            val sign = if (i % 2 == 0) 1 else -1
            decoder.onFrameReceived(samples(FrameDecoder.CHANNEL_0_1, 300 * sign, 30 * sign))
            decoder.onFrameReceived(samples(FrameDecoder.CHANNEL_2_3, 500 * sign, 0))
        }
        // Channel 2 received samples yet never produced data.
        assertEquals(setOf(0, 1), seen)
        val (rms0, min0, max0, scaled0) = last[0]!!.toList()
        val rms1 = last[1]!![0]
        assertTrue("louder input gives larger rms: $rms0 vs $rms1", rms0 > 5 * rms1)
        assertEquals(300f, rms0, 30f)
        assertTrue(min0 <= rms0 && rms0 <= max0)
        // With the range 0..400, an RMS of 300 scales to 0.75.
        assertEquals(rms0 / 400f, scaled0, 0.001f)
        assertFalse(scaled0 < 0f || scaled0 > 1f)
    }

    @Test
    fun throttlerAveragesEachChannelsFramesAndPipeReadsBytesUnsigned() {
        val out = ArrayList<String>()
        // Each output is the mean of five frames of one channel. Values 1..5 give 3.0 and 6..10
        // give 8.0, and channel 1 adds 10 to each, giving 13.0 and 18.0.
        val throttler = DataThrottler(5, Handler(Looper.getMainLooper()), ChannelDataListener { out += "${it.channel}:${it.rmsValue}" })
        for (i in 1..10) for (channel in 0..1) {
            throttler.onFrameReceived(ChannelData.FACTORY.getPooledObject().apply { this.channel = channel; rmsValue = i + 10f * channel })
        }
        await("averages") { out.takeIf { it.size >= 4 } }
        // The throttler is stopped once four averages have arrived, before the exact list is
        // compared.
        throttler.stop()
        assertEquals(listOf("0:3.0", "1:13.0", "0:8.0", "1:18.0"), out)

        val pipe = PipedBuffer(4)
        // 0xFF is stored as the byte -1 and read back as 255, so read returns the byte unsigned.
        pipe.write(byteArrayOf(0xFF.toByte(), 7), 0, 2)
        assertEquals(listOf(0xFF, 7), listOf(pipe.read(), pipe.read()))
    }

    @Test
    fun calibrationIsStoredAndReadBack() {
        val context = RuntimeEnvironment.getApplication()
        // Each step uses a new Calibrator, so the values read back come from storage rather than
        // from one instance's memory.
        Calibrator(context).setCalibration(Calibrator(context).getCalibration(3).apply { rmsMin = 12f; rmsMax = 80f })
        val read = Calibrator(context).getCalibration(3)
        assertEquals(12f, read.rmsMin)
        assertEquals(80f, read.rmsMax)
    }
}
