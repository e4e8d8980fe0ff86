/*
 * Shows live per-channel signal levels from a bound device service as a scrolling line chart and a
 * bar chart, one trace and one toggle button per channel. Binding is chained: the device service
 * connects first, then the data service, and only then does onDeviceConnected register listeners,
 * build the DataCollector and start the heart rate sensor. A listener stores each channel's latest
 * RMS value in currentValues, and a 10 ms timer task copies those values into the charts. A state
 * listener tracks per-channel connection changes in prevStatus and sounds a tone when a channel
 * drops. onPause and onResume stop and restart the listener, the timer task, the collector and the
 * heart rate sensor together.
 */
package com.galdazo.stella.bio.activities

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.graphics.PorterDuff
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ToggleButton
import android.widget.ViewSwitcher

import com.crashlytics.android.Crashlytics
import com.galdazo.stella.bio.ChannelColors
import com.galdazo.stella.bio.HeartRateSensor
import com.galdazo.stella.bio.R
import com.galdazo.stella.bio.SensorCallback
import com.galdazo.stella.bio.cloud.DataCollector
import com.galdazo.stella.bio.cloud.DataService
import com.galdazo.stella.bio.components.chart.BarChart
import com.galdazo.stella.bio.components.chart.DataBar
import com.galdazo.stella.bio.components.chart.DataChart
import com.galdazo.stella.bio.components.chart.DataScale
import com.galdazo.stella.bio.components.chart.DataSet
import com.galdazo.stella.bio.driver.ChannelsStatus
import com.galdazo.stella.bio.driver.DefaultDeviceStateListener
import com.galdazo.stella.bio.driver.DeviceService
import com.galdazo.stella.bio.driver.DeviceServiceLocalBinder
import com.galdazo.stella.bio.driver.DeviceStats
import com.galdazo.stella.bio.driver.IDeviceService
import com.galdazo.stella.bio.driver.SingleChannelStatus
import com.galdazo.stella.bio.driver.data.ChannelData
import com.galdazo.stella.bio.driver.data.ChannelDataListener
import com.galdazo.stella.bio.profiles.AppProfile
import com.galdazo.stella.bio.profiles.AppProfileCalibration

import java.util.Timer
import java.util.TimerTask

/**
 * Only channels 0 to CHANNEL_COUNT - 1 are drawn; frames and statuses for higher channel numbers
 * are ignored throughout.
 */
class SignalActivity : AppCompatActivity() {
    companion object {
        private val CHANNEL_COUNT = 5
    }

    private var deviceService: IDeviceService? = null
    private var dataService: DataService? = null
    /**
     * Non-null only once both services are bound and onDeviceConnected has run.
     */
    private var dataCollector: DataCollector? = null

    private var autoscale = false

    /**
     * Latest RMS value per channel, written by the data listener and read by the timer task; NaN
     * marks a channel with no current value, such as a disconnected one.
     */
    private var currentValues = FloatArray(CHANNEL_COUNT) { Float.NaN }
    private var sampleTask: TimerTask? = null

    /**
     * Lazy so the chart view is looked up only after setContentView; touching these before that
     * would fail to find the view.
     */
    private val dataSets: Array<DataSet> by lazy {
        Array(currentValues.size, init = {
            findViewById<DataChart>(R.id.chart).addDataSet(ChannelColors.CHART_COLORS[it])
        })
    }

    private val dataBars: Array<DataBar> by lazy {
        Array<DataBar>(currentValues.size, init = {
            findViewById<BarChart>(R.id.bar_chart).addDataBar(ChannelColors.CHART_COLORS[it])
        })
    }

    private val scale: DataScale by lazy {
        findViewById<DataChart>(R.id.chart).addDataScale(
                resources.getColor(R.color.chart_scale),
                resources.getColor(R.color.chart_text))
    }

    private val barScale: DataScale by lazy {
        findViewById<BarChart>(R.id.bar_chart).addDataScale(
                resources.getColor(R.color.chart_scale))
    }

    /**
     * A single Timer that lives as long as the activity; onDestroy cancels it, after which no task
     * can be scheduled on it.
     */
    private var sampleTimer = Timer()

    /**
     * Buttons are created in code and added to channels_box in onCreate rather than inflated from
     * the layout.
     */
    private val channelButtons: Array<ToggleButton> by lazy {
        Array(currentValues.size, init = {
            ToggleButton(this, null)
        })
    }

    /**
     * Last known connection state per channel, used to detect connect and drop transitions in
     * updateChannels.
     */
    private var prevStatus =
            Array<SingleChannelStatus>(CHANNEL_COUNT, init = {
                SingleChannelStatus(it)
            })

    /**
     * Float.MIN_VALUE is the smallest positive float, so any positive sample raises maxValue.
     * minValue starts at MAX_VALUE, so minValue > maxValue means no value has been seen yet.
     */
    private var maxValue = Float.MIN_VALUE
    private var minValue = Float.MAX_VALUE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)

        setContentView(R.layout.activity_signal)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.elevation = 0f

        // Recreated here so every channel starts as not connected, making the first status update
        // treat connected channels as newly connected.
        prevStatus = Array(CHANNEL_COUNT, init = { SingleChannelStatus(it) })

        // If the ToneGenerator cannot be created, the failure is logged and toneGenerator stays
        // null, so later ?. calls skip the tone.
        try {
            toneGenerator = ToneGenerator(AudioManager.STREAM_ALARM, 50)
        } catch (e: Exception) {
            e.printStackTrace()
            Crashlytics.getInstance().core.logException(e)
        }

        // Configure chart
        findViewById<ImageView>(R.id.heart).visibility = View.GONE
        findViewById<TextView>(R.id.heart_beat).visibility = View.GONE
        // Both charts share a fixed range of 0 to 300 with hidden traces until a channel connects
        // or its button is checked. Autoscale can later widen this up to 2000.
        findViewById<DataChart>(R.id.chart).samplesCount = 2048
        findViewById<DataChart>(R.id.chart).maxScale = 2000f
        findViewById<DataChart>(R.id.chart).color = Color.WHITE
        findViewById<BarChart>(R.id.bar_chart).maxScale = 2000f
        findViewById<BarChart>(R.id.bar_chart).color = Color.WHITE
        dataSets.forEach {
            it.autoRescale = false
            it.min = 0f
            it.max = 300f
            it.visible = false
        }
        dataBars.forEach {
            it.min = 0f
            it.max = 300f
            it.visible = false
        }
        // Main labels have no decimals and sub labels have one, both with a uV suffix.
        scale.setFormat("%.0fuV").setSubFormat("%.1fuV").setSteps(8)
        scale.max = 300f
        barScale.setFormat("%.0fuV").setSubFormat("%.1fuV").setSteps(8)
        barScale.max = 300f

        // Binding is asynchronous; deviceService stays null until onServiceConnected runs, so the
        // null-safe calls in onResume do nothing before then.
        bindService(Intent(this, DeviceService::class.java),
                deviceServiceConnection,
                Context.BIND_AUTO_CREATE)

        for (index in dataSets.indices) {
            val button = channelButtons[index]
            // The label is 1-based, so channel index 0 shows as channel 1.
            val channelName = getString(R.string.channel, index + 1)
            button.textSize = 12f
            button.text = channelName
            button.textOn = channelName
            button.textOff = channelName
            button.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            val icon = resources.getDrawable(R.drawable.circle)
            icon.setColorFilter(ChannelColors.COLORS[index], PorterDuff.Mode.SRC_IN)
            button.buttonDrawable = icon
            // Clicking restores the channel name, which the data listener may have replaced with a
            // live value, and shows or hides that channel's trace and bar to match the new checked
            // state.
            button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    button.text = channelName
                    button.textOn = channelName
                    button.textOff = channelName
                    dataSets[index].visible = button.isChecked
                    dataBars[index].visible = button.isChecked
                }
            })
            findViewById<LinearLayout>(R.id.channels_box).addView(button, index)
            channelButtons[index] = button
        }

        // onResume calls startSampling again right after, and that call cancels this task and
        // replaces it.
        startSampling()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // An item with an empty title is added before the menu resource is inflated.
        menu.add("")
        menuInflater.inflate(R.menu.chart_menu, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the timer itself, not just the current task, so sampling cannot restart after
        // destruction.
        sampleTimer.cancel()
        toneGenerator?.release()

        // Listeners are removed before unbinding so the service does not keep calling into a
        // destroyed activity.
        if (deviceService != null) {
            deviceService!!.unregisterChannelDataListener(channelDataListener)
            deviceService!!.unregisterStateListener(deviceStateListener)
            unbindService(deviceServiceConnection)
            deviceService = null
        }
        if (dataService != null) {
            unbindService(dataServiceConnection)
            dataService = null
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.chart_switch -> {
                val switcher = findViewById<ViewSwitcher>(R.id.chart_switcher)
                switcher.showNext()
            }
            // The checked state is flipped by hand. Turning autoscale off resets the tracked
            // extremes, so turning it back on starts again from fresh minimum and maximum values.
            R.id.chart_autoscale -> {
                item.isChecked = !item.isChecked
                autoscale = item.isChecked
                if (!autoscale) {
                    maxValue = Float.MIN_VALUE
                    minValue = Float.MAX_VALUE
                }
                return true
            }
        }
        return false
    }

    override fun onPause() {
        super.onPause()
        // Pause and resume act on the same four pieces in matching order, so sampling, data flow,
        // collection and heart rate stay in step with visibility.
        deviceService?.unregisterChannelDataListener(channelDataListener)
        sampleTask?.cancel()
        dataCollector?.pause()
        heartRateSensor?.stop()
    }

    override fun onResume() {
        super.onResume()
        dataCollector?.resume()
        // A null filter is passed, the same as in onDeviceConnected.
        deviceService?.registerChannelDataListener(null, channelDataListener)
        startSampling()
        heartRateSensor?.start()
    }

    private val deviceServiceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName) {
            deviceService = null
        }

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The data service is bound only after the device service connects, so by the time
            // dataServiceConnection fires both services are available for onDeviceConnected.
            deviceService = (service as DeviceServiceLocalBinder).service
            bindService(Intent(this@SignalActivity, DataService::class.java),
                    dataServiceConnection,
                    Context.BIND_AUTO_CREATE)
        }
    }

    private val dataServiceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(className: ComponentName) {}

        override fun onServiceConnected(
                className: ComponentName,
                service: IBinder) {

            // Completes the binding chain; onDeviceConnected relies on both deviceService and
            // dataService being set.
            dataService = (service as DataService.CloudLocalBinder).service
            onDeviceConnected()
        }
    }

    private val channelDataListener = object : ChannelDataListener {
        // Per-channel frame counters, sized 8 though only the first CHANNEL_COUNT entries are
        // used.
        internal var cnt = IntArray(8, { 0 })
        override fun onFrameReceived(data: ChannelData) {
            if (data.channel < CHANNEL_COUNT) {
                // A frame for a channel that prevStatus marks as disconnected stores NaN, so stale
                // frames cannot show a value for a dropped channel.
                if (prevStatus[data.channel].connected) {
                    currentValues[data.channel] = data.rmsValue
                } else {
                    currentValues[data.channel] = Float.NaN
                }

                // The button text shows the live value once every 20 frames per channel. For
                // example, frames 0, 20 and 40 update it, and the counter wraps from 19 back to 0.
                if (cnt[data.channel] == 0) {
                    val s = String.format("%.1f", data.rmsValue)
                    if (channelButtons[data.channel].isChecked) {
                        channelButtons[data.channel].textOn = s
                        channelButtons[data.channel].text = s
                    }
                }
                cnt[data.channel] = (cnt[data.channel] + 1) % 20
            }
            // Each frame is discarded after its value is read, whether or not its channel was in
            // range.
            data.discard()
        }
    }

    private val deviceStateListener = object : DefaultDeviceStateListener() {
        var warned = false

        override fun onChannelStatusChanged(channelsStatus: ChannelsStatus) {
            updateChannels(channelsStatus)
        }

        override fun onDisconnected() {
            Log.i("SignalActivity",
                    "Device disconnected stopping data feed.")
            disableChannels()
        }

        // Hysteresis on buffer level: one log entry is written when it first rises above 50%, and
        // no more until it falls below 2% and rises past 50% again.
        override fun onStats(stats: DeviceStats?) {
            if (stats != null) {
                if (stats.bufferLevel > 50 && !warned) {
                    Crashlytics
                            .getInstance()
                            .core
                            .log("Buffer level is too high (" + stats.bufferLevel + "%). Expect lag.")
                    warned = true
                }
                if (stats.bufferLevel < 2) {
                    warned = false
                }
            }
        }
    }

    /**
     * Declared after its first use in onCreate; Kotlin property order does not matter here because
     * onCreate runs after construction.
     */
    private var toneGenerator: ToneGenerator? = null

    /**
     * Applies a status update to the buttons and marks transitions. Any channel that went from
     * disconnected to connected is checked and shown. A tone plays once per update if at least one
     * channel went from connected to disconnected.
     */
    private fun updateChannels(channelsStatus: ChannelsStatus) {
        var dropped = false
        for (status in channelsStatus.channels) {
            if (status.channel < CHANNEL_COUNT) {
                channelButtons[status.channel].isEnabled = status.connected
                channelButtons[status.channel].alpha = (if (status.connected) 1.0f else 0.33f)
                // Unchecking and then toggling leaves the button checked whatever its earlier
                // state was.
                if (!prevStatus[status.channel].connected && status.connected) {
                    channelButtons[status.channel].isChecked = false
                    channelButtons[status.channel].toggle()
                    dataSets[status.channel].visible = true
                    dataBars[status.channel].visible = true
                } else if (prevStatus[status.channel].connected &&
                        !status.connected) {
                    dropped = true
                }
                if (!status.connected) {
                    currentValues[status.channel] = Float.NaN
                }
                prevStatus[status.channel].connected = status.connected
            }
        }

        // For example, if channels 1 and 3 drop in the same update, a single 1000 ms tone plays.
        if (dropped) {
            toneGenerator?.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1000)
        }
    }

    /**
     * Runs when the whole device disconnects. It greys out every button, clears all remembered
     * connection states and blanks all values, so a later reconnect counts as a new connection for
     * each channel.
     */
    private fun disableChannels() {
        for (button in channelButtons) {
            button.isEnabled = false
            button.alpha = 0.33f
        }

        for (status in prevStatus) {
            status.connected = false
        }

        for (i in currentValues.indices) {
            currentValues[i] = Float.NaN
        }
    }

    private var heartRateSensor: HeartRateSensor? = null
    /**
     * -1 means no reading yet; only positive rates are forwarded to the collector.
     */
    private var heartRate = -1

    /**
     * The listeners are registered before the status is read, so a state change that arrives after
     * this read still reaches updateChannels.
     */
    private fun onDeviceConnected() {
        deviceService?.registerChannelDataListener(null, channelDataListener)

        deviceService?.registerStateListener(deviceStateListener)

        var channelsStatus: ChannelsStatus? = deviceService?.getChannelsStatus()
        if (channelsStatus != null) {
            updateChannels(channelsStatus)
        }

        // This second pass unchecks every in-range button, then checks and shows only those whose
        // channel is connected. It falls back to a fresh ChannelsStatus when the device service is
        // gone.
        channelsStatus = deviceService?.getChannelsStatus() ?: ChannelsStatus()
        for (cstatus in channelsStatus.channels) {
            if (cstatus.channel < CHANNEL_COUNT) {
                channelButtons[cstatus.channel].isChecked = false
                if (cstatus.connected) {
                    channelButtons[cstatus.channel].isChecked = false
                    channelButtons[cstatus.channel].toggle()
                    dataSets[cstatus.channel].visible = true
                    dataBars[cstatus.channel].visible = true
                }
            }
        }

        // The collector is created only when both services are present; otherwise it stays null
        // and all later collector calls are skipped.
        dataCollector = dataService?.let { data ->
            deviceService?.let { device -> DataCollector(data, device) }
        }

        val profile = AppProfile()
        // The profile id is this activity's fully qualified class name, with a default
        // calibration.
        profile.id = javaClass.canonicalName
        val calibration = AppProfileCalibration()

        dataCollector?.select(profile, calibration)
        dataCollector?.resume()

        // Start heart rate sensor traffic if possible
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Sensor callbacks post their view changes with runOnUiThread, so the views are
            // updated on the main thread whichever thread calls them.
            heartRateSensor = HeartRateSensor(this, object : SensorCallback<Int> {
                override fun onConnected() {
                    runOnUiThread {
                        findViewById<ImageView>(R.id.heart).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.heart_beat).visibility = View.VISIBLE
                    }
                }

                override fun onDisconnected() {
                    runOnUiThread {
                        findViewById<ImageView>(R.id.heart).visibility = View.GONE
                        findViewById<TextView>(R.id.heart_beat).visibility = View.GONE
                    }
                }

                override fun onValue(data: Int) {
                    heartRate = data
                    runOnUiThread {
                        findViewById<TextView>(R.id.heart_beat).text = "${data}bpm"
                    }
                }
            })

            heartRateSensor!!.start()
        }
    }

    /**
     * Any previous task is cancelled first, so at most one sampling task is scheduled at a time.
     */
    private fun startSampling() {
        sampleTask?.cancel()
        sampleTask = object : TimerTask() {
            var hbRateLimit = 0
            override fun run() {
                // maxValue is rebuilt each tick from the data sets' largest samples. minValue
                // keeps accumulating across ticks and is reset only when autoscale is turned off.
                maxValue = Float.MIN_VALUE
                for (i in dataSets.indices) {
                    if (!dataSets[i].maxSample.isNaN())
                        maxValue = Math.max(dataSets[i].maxSample, maxValue)
                    if (!currentValues[i].isNaN()) {
                        minValue = Math.min(currentValues[i], minValue)
                    }
                    // NaN values are passed on too, so a disconnected channel feeds NaN into its
                    // trace and bar.
                    dataSets[i].addSample(currentValues[i])
                    dataBars[i].value = currentValues[i]
                }
                // The counter runs from 0 to 9, so with 10 ms ticks the heart rate is sent every
                // tenth tick, about every 100 ms, and only while a positive rate is known.
                hbRateLimit = (hbRateLimit + 1) % 10
                if (heartRate > 0 && hbRateLimit == 0) {
                    dataCollector?.putSample("hrb.polar", heartRate.toFloat(), 10)
                }
                // This runs on the timer's thread, not the main thread.
                if (autoscale) updateScales()
            }
        }
        // The first run is after 10 ms, then every 10 ms at a fixed rate.
        sampleTimer.scheduleAtFixedRate(sampleTask, 10, 10)
    }

    private fun updateScales() {
        // The top is capped at 2000 to match the charts' maxScale, and the bottom is clamped to at
        // least 0. A 10% margin of the range is added on each side. For example, min 5 and max 105
        // give a margin of 10, so the data sets span -5..115 while the scales show 0..115.
        // Nothing to scale to while no channel has given a value.
        if (minValue > maxValue) return
        val max = Math.min(2000f, maxValue)
        val min = Math.max(0f, minValue)
        val space = (max - min) * 0.1f
        for (dataSet in dataSets) {
            dataSet.max = max + space
            dataSet.min = min - space
        }
        for (dataBar in dataBars) {
            dataBar.max = max + space
        }
        scale.max = max + space
        scale.min = Math.max(0f, min - space)
        barScale.max = max + space
        barScale.min = Math.max(0f, min - space)
    }
}
