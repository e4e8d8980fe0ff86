/*
 * Runs one timed EMG biofeedback session on a single device channel. The steps of a
 * BiofeedbackConfig are expanded into a guide curve of 10 ms samples, each a normalized target or
 * 0 for rest, with audio and on-screen cues keyed to sample positions. onCreate reads the extras,
 * prepares the chart and one ScorePanel per step, then binds DeviceService; its connection binds
 * DataService, whose connection registers the listeners, creates the DataCollector, builds the
 * schedule and starts the timer. The frame listener stores the latest RMS, which the timer task
 * reads every tick to plot, score holds, drive tones and record the guide.
 */
package com.galdazo.stella.bio.activities

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.media.AudioTrack
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.widget.LinearLayout
import android.widget.Toast
import com.galdazo.stella.bio.R
import com.galdazo.stella.bio.cloud.BiofeedbackConfig
import com.galdazo.stella.bio.cloud.BiofeedbackPart
import com.galdazo.stella.bio.cloud.DataCollector
import com.galdazo.stella.bio.cloud.DataService
import com.galdazo.stella.bio.components.AudioPlayer
import com.galdazo.stella.bio.components.FloatArrayList
import com.galdazo.stella.bio.components.Range
import com.galdazo.stella.bio.components.ScorePanel
import com.galdazo.stella.bio.components.generateTone
import com.galdazo.stella.bio.components.chart.DataMarker
import com.galdazo.stella.bio.components.chart.DataScale
import com.galdazo.stella.bio.components.chart.DataSet
import com.galdazo.stella.bio.components.chart.DataSetLeader
import com.galdazo.stella.bio.driver.ChannelsStatus
import com.galdazo.stella.bio.driver.DefaultDeviceStateListener
import com.galdazo.stella.bio.driver.DeviceService
import com.galdazo.stella.bio.driver.DeviceServiceLocalBinder
import com.galdazo.stella.bio.driver.DeviceStateListener
import com.galdazo.stella.bio.driver.IDeviceService
import com.galdazo.stella.bio.driver.SingleChannelStatus
import com.galdazo.stella.bio.driver.calibration.ChannelCalibration
import com.galdazo.stella.bio.driver.data.ChannelData
import com.galdazo.stella.bio.driver.data.ChannelDataListener
import com.galdazo.stella.bio.profiles.AppProfile
import com.galdazo.stella.bio.profiles.AppProfileCalibration
import com.galdazo.stella.bio.profiles.CalibrationType
import com.galdazo.stella.bio.profiles.Control
import com.galdazo.stella.bio.profiles.MultiString
import kotlinx.android.synthetic.main.activity_biofeedback.*
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask
import java.util.TreeMap

/**
 * Most state below is read and written both by the timer task and by code posted to the UI thread.
 */
class BioFeedbackActivity : AppCompatActivity() {
	companion object {
		/**
		 * Three steps of quick flicks, short holds and long holds with falling thresholds;
		 * startRelaxDuration is left at BiofeedbackPart's default.
		 */
		fun defaultConfig(): BiofeedbackConfig {
			val bioConfig = BiofeedbackConfig()
			bioConfig.channel = 0
			bioConfig.steps.add(BiofeedbackPart(contractionDuration = 0.2f, relaxDuration = 6.0f,
					threshold = 0.7f, count = 5))
			bioConfig.steps.add(BiofeedbackPart(contractionDuration = 3.0f, relaxDuration = 7f,
					threshold = 0.5f, count = 5))
			bioConfig.steps.add(BiofeedbackPart(contractionDuration = 120.0f, relaxDuration = 15f,
					threshold = 0.3f, count = 2))

			return bioConfig
		}

		/**
		 * The last step has count 0 and duration 0, so it adds only a 60 s closing rest to the
		 * schedule, and onCreate hides its panel.
		 */
		fun glazerTestConfig(): BiofeedbackConfig {
			val bioConfig = BiofeedbackConfig()
			bioConfig.channel = 0
			bioConfig.steps.add(BiofeedbackPart(contractionDuration = 0.2f, startRelaxDuration = 60.0f,
					relaxDuration = 10.0f, count = 5, threshold = 0.7f))
			bioConfig.steps.add(BiofeedbackPart(contractionDuration = 10.0f, startRelaxDuration = 10.0f,
					relaxDuration = 10f, count = 5, threshold = 0.2f))
			bioConfig.steps.add(BiofeedbackPart(contractionDuration = 60.0f, startRelaxDuration = 10.0f,
					relaxDuration = 0f, count = 1, threshold = 0.1f))
			bioConfig.steps.add(BiofeedbackPart(contractionDuration = 0.0f, startRelaxDuration = 60.0f,
					relaxDuration = 0f, count = 0, threshold = 0.1f))

			return bioConfig
		}

		/**
		 * Routes through ChannelSelectorActivity with an app_profile extra whose single "signal"
		 * control is on channel 0; unlike getTestStartIntent, no app_calibration extra is set
		 * here.
		 */
		fun getStartIntent(context: Context): Intent {
			val intent = Intent(context, ChannelSelectorActivity::class.java)
			val appProfile = AppProfile()
			appProfile.id = "com.galdazo.stella.bio.biofeedback"
			appProfile.packageName = BioFeedbackActivity::class.java.canonicalName
			appProfile.name = MultiString("Biofeedback")
			appProfile.calibrationType = CalibrationType.MIN_MAX
			appProfile.internal = true

			val signalControl = Control()
			signalControl.id = "signal"
			signalControl.name = MultiString("Signal")
			signalControl.channel = 0
			appProfile.controls["signal"] = signalControl

			intent.putExtra("app_profile", appProfile)

			return intent
		}

		/**
		 * Same as getStartIntent except for id and name; the id ending in "glazertest" is what
		 * makes onCreate pick glazerTestConfig when no config extra is given.
		 */
		fun getStartIntentForGlazer(context: Context): Intent? {
			val intent = Intent(context, ChannelSelectorActivity::class.java)
			val appProfile = AppProfile()
			appProfile.id = "com.galdazo.stella.bio.glazertest"
			appProfile.packageName = BioFeedbackActivity::class.java.canonicalName
			appProfile.name = MultiString("Glazer Test")
			appProfile.calibrationType = CalibrationType.MIN_MAX
			appProfile.internal = true

			val signalControl = Control()
			signalControl.id = "signal"
			signalControl.name = MultiString("Signal")
			signalControl.channel = 0
			appProfile.controls["signal"] = signalControl

			intent.putExtra("app_profile", appProfile)

			return intent
		}

		/**
		 * Opens this activity directly, skipping channel selection, with a fixed calibration of 60
		 * to 260 for the signal control; the id also ends in "glazertest", so the Glazer steps are
		 * used.
		 */
		fun getTestStartIntent(context: Context): Intent {
			val intent = Intent(context, BioFeedbackActivity::class.java)
			val appProfile = AppProfile()
			appProfile.id = "com.galdazo.stella.bio.glazertest"
			appProfile.packageName = BioFeedbackActivity::class.java.canonicalName
			appProfile.name = MultiString("Biofeedback")
			appProfile.calibrationType = CalibrationType.MIN_MAX
			appProfile.internal = true

			val signalControl = Control()
			signalControl.id = "signal"
			signalControl.name = MultiString("Signal")
			signalControl.channel = 0
			appProfile.controls["signal"] = signalControl

			intent.putExtra("app_profile", appProfile)

			val calibration = AppProfileCalibration()
			val channelCalibration = ChannelCalibration(signalControl.channel)
			channelCalibration.rmsMin = 60f
			channelCalibration.rmsMax = 260f
			calibration.calibrateChannel(signalControl.id, channelCalibration)
			intent.putExtra("app_calibration", calibration)

			return intent
		}
	}

	private var config: BiofeedbackConfig? = null
	private var dataCollector: DataCollector? = null

	private var appProfile: AppProfile? = null
	private var appCalibration: AppProfileCalibration? = null
	/**
	 * Device channel taken from the calibration in onCreate; frames and status updates for other
	 * channels are ignored.
	 */
	private var channel: Int = 0
	private var channelCalibration: ChannelCalibration? = null
	/**
	 * Chart value range; stays 0..200 when no calibration is present, otherwise set in onCreate.
	 */
	private var minRms = 0.0f
	private var maxRms = 200.0f

	private var soundOn = true
	private var voiceCommandsOn = true
	private var statusShowing = false
	/**
	 * Milliseconds the signal has stayed above threshold in the current hold; reset after a second
	 * of low signal.
	 */
	var timeCounter = 0L
	/**
	 * Remaining milliseconds of the current long rest or contraction, counted down by the timer
	 * and shown as a countdown.
	 */
	var highTimeCounter = 0L
	var totalTimeCounter = 0L
	/**
	 * Index of the active part; it advances, wrapping, only when that part's goal is reached,
	 * independent of where the guide currently is.
	 */
	private var partIndex = 0

	private var deviceService: IDeviceService? = null
	private var dataService: DataService? = null

	/**
	 * Latest RMS of the selected channel, written by the frame listener; NaN while the channel
	 * reports no connection or right after a status change.
	 */
	private var rmsValue: Float = 0f
	private var timerTask: TimerTask? = null

	/**
	 * Maps a normalized level onto the calibrated RMS range; with 60..260, 0.5 gives 60 + 0.5 *
	 * 200 = 160. Without a calibration, or for null, the result is 0.
	 */
	private fun normalizedToRms(n: Float?): Float {
		return if (n == null || channelCalibration == null)
			0f
		else {
			channelCalibration!!.rmsMin + n * (channelCalibration!!.rmsMax - channelCalibration!!.rmsMin)
		}
	}

	private val tag = this.javaClass.simpleName

	/**
	 * Created on first use, so the chart view must already be inflated; onCreate touches these
	 * only after setContentView.
	 */
	private val signalDataSet: DataSet by lazy {
		chart.addDataSet(Color.parseColor("#ff3524"), 1024, true) }
	private val guideDataSet: DataSet by lazy {
		chart.addDataSet(Color.parseColor("#4cfed829"), true)
	}

	private val scale: DataScale by lazy {
		chart.addDataScale(resources.getColor(R.color.chart_scale),
				resources.getColor(R.color.chart_text))
	}

	private val levelMarker: DataMarker by lazy {
		chart.addDataMarker(Color.GREEN)
	}

	private val leader = DataSetLeader()
	/**
	 * Timer tick in milliseconds; each guide sample covers one tick, so 100 samples make a second.
	 */
	val period = 10
	private val timer = Timer()
	/**
	 * One entry per config step, in order, each with its ScorePanel; built in onCreate.
	 */
	private val parts = ArrayList<Part>()
	/**
	 * Starts as a status for channel 0; onServicesBound sets its channel and then replaces it with
	 * the service's current status.
	 */
	private var prevStatus: SingleChannelStatus = SingleChannelStatus(0)

	private val audioPlayer: AudioPlayer by lazy { AudioPlayer(this,
			MuscleActions.values().map { Pair(it, it.soundRes) }.toMap()) }

	/**
	 * The guide curve: one normalized target per tick, 0 meaning rest; filled by buildSchedule.
	 */
	private val samples: FloatArrayList = FloatArrayList(1000)
	/**
	 * Tick position within samples; -1 until buildSchedule resets it to 0, then advanced once per
	 * timer run.
	 */
	private var sampleIndex = -1

	private val highTone: AudioTrack = generateTone(1100.0, 100, 5)
	private val lowTone: AudioTrack = generateTone(550.0, 200, 1)

	/**
	 * DataService is bound only from this callback, so when onServicesBound runs, deviceService
	 * has already been set.
	 */
	private val deviceConnection = object : ServiceConnection {
		override fun onServiceConnected(className: ComponentName, service: IBinder) {
			deviceService = (service as DeviceServiceLocalBinder).service
			bindService(Intent(this@BioFeedbackActivity, DataService::class.java),
					dataConnection, Context.BIND_AUTO_CREATE)
		}

		override fun onServiceDisconnected(name: ComponentName) {
			deviceService = null
		}
	}

	private val dataConnection = object : ServiceConnection {
		override fun onServiceConnected(className: ComponentName, service: IBinder) {
			dataService = (service as DataService.CloudLocalBinder).service

			onServicesBound()
		}

		override fun onServiceDisconnected(className: ComponentName) {

		}
	}

	private val channelDataListener:  ChannelDataListener = object : ChannelDataListener {
		internal var cnt = IntArray(8)

		override fun onFrameReceived(data: ChannelData) {
			if (data.channel == channel) {
				// NaN marks readings taken while the channel reports no connection; the timer
				// plots those at the calibrated minimum.
				rmsValue = if (prevStatus.connected) data.rmsValue else Float.NaN

				cnt[data.channel] = (cnt[data.channel] + 1) % 20
			}

			// Every frame is discarded, including frames for other channels.
			data.discard()
		}
	}

	private val deviceStateListener: DeviceStateListener = object : DefaultDeviceStateListener() {
		override fun onChannelStatusChanged(channelsStatus: ChannelsStatus) {
			updateChannelStatus(channelsStatus)
		}
	}

	/**
	 * Actions keyed by guide position; the timer looks up sampleIndex - 1024, so key k runs on the
	 * tick that scores samples[k]. A second action at the same key replaces the first.
	 */
	private val scheduledActions: TreeMap<Int, (() -> Unit)> = TreeMap()

	/**
	 * Keys are relative to the last sample already added, so calls must precede the segment they
	 * announce. scheduleAt(0) fires on that last sample, one tick before the next segment;
	 * scheduleAt(100) fires 100 ticks, one second, earlier. With 620 samples present,
	 * scheduleAt(100) keys 519.
	 */
	private fun scheduleAt(index: Int, action: () -> Unit) {
		scheduledActions[samples.size - 1 - index] = action
	}

	private fun schedule(action: () -> Unit) {
		scheduleAt(0, action)
	}

	/**
	 * When no status matches the selected channel nothing changes; otherwise the stale RMS is
	 * cleared so the next frame is judged against the new connection state.
	 */
	private fun updateChannelStatus(channelsStatus: ChannelsStatus) {
		var status = channelsStatus.channels.find { it.channel == channel }

		if (status != null) {
			rmsValue = Float.NaN
			prevStatus = status
		}
	}

	private val fadeOutAlpha = AlphaAnimation(1.0f, 0.0f)
	private val fadeOut: AnimationSet by lazy {
		AnimationSet(true)
	}

	/**
	 * Sets statusShowing so the timer's countdown does not overwrite the text until the fade-out
	 * listener in onCreate clears it.
	 */
	private fun showStatus(status: String) {
		runOnUiThread {
			fadeOut.addAnimation(fadeOutAlpha)
			fadeOut.duration = 3000
			status_text.text = status
			status_text.startAnimation(fadeOut)
			statusShowing = true
		}
	}

	/**
	 * Expands every part into guide samples in order: an optional starting rest, then count
	 * repetitions of a contraction at the part's threshold followed by rest. For the first default
	 * step, 0.2 s gives 20 samples at 0.7 and 6 s of rest adds 601 zeros, because the rest range
	 * is inclusive.
	 */
	private fun buildSchedule() {
		samples.clear()

		for (part in parts) {
			// Even at 0 s one zero sample is added below, since 0..samplesRelax is inclusive; only
			// the cue depends on a positive count.
			val samplesRelax = (part.step.startRelaxDuration * 1000 / period).toInt()

			if (samplesRelax > 0) {
				schedule {
					// Only rests longer than 10 s start a countdown.
					if (part.step.startRelaxDuration > 10)
						highTimeCounter = (part.step.startRelaxDuration * 1000).toLong()

					if (voiceCommandsOn)
						audioPlayer.call(MuscleActions.RELAX)

					showStatus(getString(R.string.relax))
				}
			}

			for (i in 0..samplesRelax) {
				samples.add(0f)
			}

			Log.i(tag, "start relax: $samplesRelax")

			for (i in 1..part.step.count) {
				val samplesContract = (part.step.contractionDuration * 1000 / period).toInt()

				// An explicit contractionType wins; otherwise duration picks the cue: 0.2 s is a
				// quick flick, 120 s a hold, and 3 s, like anything between 1 and 30 s, a plain
				// contraction.
				val action = when (part.step.contractionType) {
					"quick_flip" -> MuscleActions.QUICK_FLICK
					"contract" -> MuscleActions.CONTRACT
					"contract_hold" -> MuscleActions.CONTRACT_HOLD
					"contract_strong" -> MuscleActions.CONTRACT_STRONG
					else -> {
						val d = part.step.contractionDuration.toDouble()
						when {
							d in 0.0..1.0 ->
								MuscleActions.QUICK_FLICK

							d in 30.0..5000.0 ->
								MuscleActions.CONTRACT_HOLD

							else ->
								MuscleActions.CONTRACT
						}
					}
				}

				// Keyed at the last rest sample, so the countdown for contractions over 4 s starts
				// one tick before the contraction.
				scheduleAt(0) {
					if (part.step.contractionDuration > 4)
						highTimeCounter = (part.step.contractionDuration * 1000).toLong()
				}

				// Fires 100 ticks, about one second, before the contraction; if the rest before it
				// is shorter, the key falls on an earlier position and may replace an action
				// already stored there.
				scheduleAt(100) {
					if (voiceCommandsOn)
						audioPlayer.call(action)

					showStatus(getString(action.stringRes))
				}

				for (sampleIndex in 0 until samplesContract) {
					samples.add(part.threshold)
				}

				// Quick flicks get no relax cue; longer contractions get one on their last
				// contraction sample.
				if (action != MuscleActions.QUICK_FLICK) {
					schedule {
						if (voiceCommandsOn)
							audioPlayer.call(MuscleActions.RELAX)

						showStatus(getString(R.string.relax))
					}
				}

				val samplesRelax = (part.step.relaxDuration * 1000 / period).toInt()
				for (sampleIndex in 0..samplesRelax) {
					samples.add(0f)
				}
				Log.i(tag, "Con: " + samplesContract + " Rel: " + samplesRelax)
			}
		}

		// The displayed guide is reset to 2049 rest values at the calibrated minimum; the timer
		// then appends samples 1024 ticks ahead of the scored position, so upcoming targets are
		// visible before they apply.
		guideDataSet.lineType = DataSet.LineType.FULL
		guideDataSet.clearData()

		guideDataSet.setMin(minRms)
		guideDataSet.setMax(maxRms)

		val guideValue = normalizedToRms(0.0f)
		for (i in 0..2048) {
			guideDataSet.addSample(guideValue)
		}

		// The recorded guide gets 1025 matching rest values, lining its stream up with the
		// 1024-tick delay used when scoring.
		for (i in 0..1024) {
			dataCollector?.putSample("emg.guide", guideValue, 100, channel)
		}

		sampleIndex = 0
	}

	/**
	 * The DataCollector must exist before buildSchedule, which writes the leading guide padding
	 * into it, and the schedule must exist before the timer, whose task idles while samples is
	 * empty.
	 */
	private fun onServicesBound() {
		deviceService?.registerChannelDataListener(null, channelDataListener)
		deviceService?.registerStateListener(deviceStateListener)

		// Set before fetching the service status so the placeholder matches the selected channel
		// if no status is found.
		prevStatus.channel = channel

		deviceService?.channelsStatus?.let { updateChannelStatus(it) }

		dataCollector = if (dataService != null && deviceService != null)
			DataCollector(dataService!!, deviceService!!)
		else null

		appProfile?.let {
			dataCollector?.select(it, appCalibration)
			dataCollector?.resume()
		}

		buildSchedule()

		startTimer()
	}

	/**
	 * Any earlier task is cancelled and a fresh one created, so after onPause and onResume the
	 * hold and low timers and the threshold restart from zero while sampleIndex carries on.
	 */
	private fun startTimer() {
		timerTask?.cancel()
		timerTask = object : TimerTask() {
			var lowTime = 0
			var highTime = 0
			var highToneOn = false
			var lowToneOn = false
			var threshold = 0.0f
			var skipCounter = 0

			override fun run() {
				// The timer already runs from onResume before the services connect; nothing is
				// plotted until buildSchedule has filled samples.
				if (samples.isEmpty())
					return

				// Readings below the calibrated minimum are drawn at it, and a NaN reading is
				// drawn at the minimum too.
				signalDataSet.addSample(if (!rmsValue.isNaN())
					Math.max(rmsValue, channelCalibration?.rmsMin ?: 0f)
				else normalizedToRms(0f))

				totalTimeCounter += period

				// Counts down once per tick; the status line is refreshed every 10th tick (1000 /
				// 10 / 10), so every 100 ms, and only while no cue text is fading.
				if (highTimeCounter > period) {
					highTimeCounter -= period

					if (!statusShowing && skipCounter == 0) {
						runOnUiThread { status_text.text = String.format("%.1fs", highTimeCounter / 1000.0f) }
					}
					skipCounter = (skipCounter + 1) % (1000 / period / 10)
				}

				// The active part, which can differ from the step the guide is currently playing.
				val part = parts[partIndex]

				// The session ends once the scored position, 1024 ticks behind, has passed the
				// last guide sample.
				if (++sampleIndex >= samples.size + 1024) {
					timerTask?.cancel()

					leader.text = null
					audioPlayer.stopAll()

					finishSession()
					return
				}

				// Past the end the displayed guide is padded with rest.
				val actionValue = if (sampleIndex < samples.size) samples[sampleIndex] else 0.0f
				guideDataSet.addSample(normalizedToRms(actionValue))

				// Runs before the early return below, so actions with negative keys fire during
				// the first 1024 ticks.
				val action = scheduledActions[sampleIndex - 1024]
				action?.invoke()

				if (sampleIndex < 1024)
					return

				// The value scored now is the one displayed 1024 ticks earlier.
				val guideValue = samples[sampleIndex - 1024]
				val guideRms = normalizedToRms(guideValue)
				dataCollector?.putSample("emg.guide", guideRms, 100, channel)
				// During rest the last contraction's threshold is kept, so low-signal detection
				// still works between contractions.
				threshold = if (guideValue > 0) guideValue else threshold

				// Each flag is set while its tone plays: highTone is the relax beep, lowTone the
				// hold tone. During rest stretches of the guide, both tones stop.
				if (soundOn && guideValue == 0.0f) {
					if (highToneOn) {
						highTone.pause()
						highToneOn = false
					}
					if (lowToneOn) {
						lowTone.pause()
						lowToneOn = false
					}
				}

				// The reverse of normalizedToRms, clamped at 0; with 60..260 an RMS of 170 gives
				// 0.55. A NaN reading stays NaN, so neither comparison below holds and both timers
				// stay unchanged. Without calibration it stays 0.
				var signalValue = 0.0f
				channelCalibration?.let {
					val range = it.rmsMax - it.rmsMin
					signalValue = (rmsValue - it.rmsMin) / range
					if (signalValue < 0) signalValue = 0.0f
				}

				// A 0.05 band around the threshold ignores small changes: at 0.5, values of 0.55
				// or more count as high, 0.45 or less as low, and values between change neither
				// timer.
				if (signalValue >= threshold + 0.05f) {
					highTime += period
					lowTime = 0
				}
				if (signalValue <= threshold - 0.05f) {
					lowTime += period
					highTime = 0
				}

				// Once the signal has been high longer than the smaller of 500 ms and the active
				// part's timeRange.min, each tick adds to the hold time and the low tone replaces
				// the high tone.
				if (highTime > Math.min(500, part.timeRange.min.toInt())) {
					timeCounter += period
					if (soundOn) {
						highTone.pause()
						highToneOn = false
						if (!lowToneOn) {
							lowTone.play()
							lowToneOn = true
						}
					}
					part.panel.setTime(timeCounter)
				}

				// More than a second of low signal closes the hold: its length is credited to each
				// part whose range accepts it, then reset to 0. Since lowTime is not reset, this
				// block runs again on every further low tick, then with timeCounter 0.
				if (lowTime > 1000) {
					runOnUiThread(object : Runnable {
						override fun run() {
							part.panel.clearProgress()
						}
					})

					// The high tone sounds only while the guide asks for a contraction.
					if (soundOn && guideValue > 0.0f) {
						if (!highToneOn) {
							highTone.play()
							highToneOn = true
						}
						lowToneOn = false
						lowTone.pause()
					}

					for (part in parts) {
						if (part.timeRange.inRange(timeCounter)) {
							part.addPoint()
							runOnUiThread(object : Runnable {
								override fun run() {
									part.panel.setCounterValue(part.count)
									part.panel.clearProgress()
								}
							})
						}
					}

					// Checked against the active part only; when its goal is reached the next
					// part, wrapping to the first, becomes the only active panel. The index
					// changes on the UI thread, so the timer sees it on a later tick.
					if (part.timeRange.inRange(timeCounter)) {
						if (part.goalReached) {
							runOnUiThread {
								Log.i(tag, "Goal reached " + part.count + ">=" + part.goal + " part=" + partIndex)
								partIndex = (partIndex + 1) % parts.size
								for (p in parts) {
									p.panel.setActive(false)
								}

								parts[partIndex].panel.setActive(true)
							}
						}
					}
					timeCounter = 0
				}
			}
		}

		// Runs every 10 ms on the Timer's own thread, starting one period from now.
		timer.scheduleAtFixedRate(timerTask, period.toLong(), period.toLong())
	}

	/**
	 * Shows the finished message, then after 4 s finalizes the collector with true and closes the
	 * activity.
	 */
	private fun finishSession() {
		runOnUiThread {
			Toast.makeText(this, R.string.bio_feedback_finished, Toast.LENGTH_LONG).show()
			handler.postDelayed({
				dataCollector?.finish(true)
				finish()
			}, 4000)
		}
	}

	val handler = Handler()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		requestWindowFeature(Window.FEATURE_NO_TITLE)
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN)

		setContentView(R.layout.activity_biofeedback)

		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		supportActionBar?.hide()

		back_button.setOnClickListener { finish() }

		parts.clear()

		// A config extra takes precedence; otherwise a profile id ending in "glazertest" selects
		// the Glazer steps, and anything else the default ones.
		config = intent.extras?.getParcelable("biofeedback")
		appProfile = intent.getSerializableExtra("app_profile") as AppProfile

		if (config == null && appProfile?.id?.endsWith("glazertest") == true) {
			config = glazerTestConfig()
			title = getString(R.string.glazer_test)
		} else if (config == null) {
			config = defaultConfig()
		}

		activity_title.text = title.toString().toUpperCase()

		appCalibration = intent.getSerializableExtra("app_calibration") as AppProfileCalibration

		channelCalibration = appCalibration?.channels?.get("signal")
		Log.i(tag, "Calibration $channelCalibration")

		// Without calibration, channel 0 is used and the chart keeps its 0..200 range.
		channel = channelCalibration?.channel ?: 0

		chart.samplesCount = 1024 * 2
		chart.setColor(Color.WHITE)

		channelCalibration?.let {
			Log.i(tag, "Biofeedback calibration $it")

			minRms = it.rmsMin
			// The top sits 20% of the range above the calibrated maximum; with 60..260 the chart
			// spans 60 to 60 + 200 * 1.2 = 300.
			maxRms = (it.rmsMin + (it.rmsMax - it.rmsMin) * 1.2).toFloat()

			// Both lines are prefilled with 1025 minimum values; buildSchedule later replaces the
			// guide's contents.
			listOf(guideDataSet, signalDataSet).forEach {
				it.setAutoRescale(false)
				it.setMin(minRms)
				it.setMax(maxRms)
				it.isVisible = true
				for (i in 0..1024) {
					it.addSample(minRms)
				}
			}

			Log.i(tag, "Min: $minRms max: $maxRms")

			scale.max = maxRms
			scale.min = minRms
			scale.setFormat("%.0fuV").setSubFormat("%.2fuV").setSteps(8)
		}

		signalDataSet.setLeader(leader)
		signalDataSet.lineType = DataSet.LineType.GRADIENT

		config?.let {
			// A copy of the steps is iterated and each part needs the following step, so the loop
			// ends after the step with no successor. For defaultConfig the ranges are 200..3000,
			// 3000..120000 and 120000..300000 ms, the last closed at 300 s.
			val stepsItor = ArrayList(it.steps).iterator()
			var current = stepsItor.next()
			var i = 0

			// Each part's time range runs from its own contraction time to the next part's one
			while (true) {
				val nextStep: BiofeedbackPart? = if (stepsItor.hasNext()) stepsItor.next() else null

				val range = Range(
						(1000 * current.contractionDuration).toLong(),
						((nextStep?.contractionDuration ?: 300f) * 1000L).toLong(),
						current.threshold)

				val params = LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						0)
				params.weight = 1.0f
				params.topMargin = 20
				params.bottomMargin = 20
				params.leftMargin = 20
				params.rightMargin = 20

				val panel = ScorePanel(this, null, i % 3)
				panel.setTimeRange(range)
				panel.setGoalValue(current.count)

				// A step with no contractions, like the Glazer closing rest, gets a part but no
				// visible panel.
				if (current.count == 0 && current.contractionDuration == 0f) {
					panel.visibility = View.GONE
				}
				parts.add(Part(current, range, panel, current.threshold, goal = current.count))
				panels.addView(panel, params)
				i++

				if (nextStep == null)
					break

				current = nextStep
			}

			if (!parts.isEmpty()) {
				parts[partIndex].panel.setActive(true)
			}
		}

		chart.maxScale = 2000.0f
		// With the 60..300 chart range from the test calibration this gives 120.
		chart.setMinDiff((maxRms - minRms) / 2)

		levelMarker.setReference(signalDataSet)
		fadeOutAlpha.startOffset = 500
		fadeOutAlpha.duration = 1000
		fadeOut.addAnimation(fadeOutAlpha)
		fadeOut.setAnimationListener(object : Animation.AnimationListener {
			override fun onAnimationRepeat(animation: Animation?) {

			}

			// Ends the status display so the timer may show the countdown again.
			override fun onAnimationEnd(animation: Animation?) {
				status_text.text = ""
				statusShowing = false
			}

			override fun onAnimationStart(animation: Animation?) {

			}
		})

		showStatus(getString(R.string.preparing))

		// Only the device service is bound here; the data service follows from its connection
		// callback.
		this.bindService(Intent(this, DeviceService::class.java), deviceConnection, BIND_AUTO_CREATE)
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.biofeedback_menu, menu)
		return true
	}

	override fun onDestroy() {
		super.onDestroy()

		dataCollector?.finish()
		audioPlayer.dispose()
		// Cancelled before the tones are released below, so no further ticks are scheduled once
		// the tracks are gone.
		timer.cancel()

		if (deviceService != null) {
			// The listeners are removed before unbinding, so no frames or states arrive after the
			// service is released.
			deviceService?.unregisterChannelDataListener(channelDataListener)
			deviceService?.unregisterStateListener(deviceStateListener)

			deviceService = null
		}
		// Bound in onCreate, so unbound also when the service never connected or has gone.
		unbindService(deviceConnection)

		// The data service is unbound only if it connected.
		if (dataService != null) {
			unbindService(dataConnection)
			dataService = null
		}

		highTone.release()
		lowTone.release()
	}

	/**
	 * Each toggle flips its checkbox, applies the setting at once and saves it in this activity's
	 * preferences; turning sound off also pauses both tones.
	 */
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			R.id.sound -> {
				item.isChecked = !item.isChecked
				soundOn = item.isChecked
				if (!soundOn) {
					highTone.pause()
					lowTone.pause()
				}
				getPreferences(Context.MODE_PRIVATE).edit().putBoolean("sound", soundOn).apply()

				return true
			}
			R.id.voice_commands -> {
				item.isChecked = !item.isChecked
				voiceCommandsOn = item.isChecked
				getPreferences(Context.MODE_PRIVATE).edit().putBoolean("voiceCommands", voiceCommandsOn).apply()

				return true
			}
		}

		return false
	}

	/**
	 * Stops frames and ticks while hidden; onResume re-registers and starts a new timer task,
	 * keeping the schedule position.
	 */
	override fun onPause() {
		super.onPause()

		dataCollector?.pause()
		deviceService?.unregisterChannelDataListener(channelDataListener)
		timerTask?.cancel()
	}

	override fun onPrepareOptionsMenu(menu: Menu): Boolean {
		super.onPrepareOptionsMenu(menu)

		// Saved settings are read only here, when the menu is prepared; until then sound and voice
		// cues use the true defaults.
		soundOn = getPreferences(Context.MODE_PRIVATE).getBoolean("sound", true)
		voiceCommandsOn = getPreferences(Context.MODE_PRIVATE).getBoolean("voiceCommands", true)

		var soundCheckbox = menu.findItem(R.id.sound)
		soundCheckbox.isChecked = soundOn

		var voiceCheckbox = menu.findItem(R.id.voice_commands)
		voiceCheckbox.isChecked = voiceCommandsOn

		return true
	}

	override fun onResume() {
		super.onResume()

		dataCollector?.resume()
		deviceService?.registerChannelDataListener(null, channelDataListener)
		startTimer()
	}
}
