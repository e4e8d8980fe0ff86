/*
 * Runs one exercise of a training as a series of setup steps shown in a browser view, then hands
 * off to calibration. Once the data, device and event-dispatcher services are all bound,
 * startExercise loads the training, and ExerciseSetupTask resolves the app profile and builds the
 * step list on the UI thread. Each step reports readiness through the StepController callbacks,
 * which enable the go button and may start the countdown that calls advanceStep. Device state
 * changes reach both the page, through JavaScript calls, and the current step. After the last
 * step, a channel map is built and ControlsCalibrationActivity is started.
 */
package com.galdazo.stella.bio.activities

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast

import com.crashlytics.android.Crashlytics
import com.galdazo.stella.bio.AppLauncher
import com.galdazo.stella.bio.AppSettings
import com.galdazo.stella.bio.BrowserEngine
import com.galdazo.stella.bio.R
import com.galdazo.stella.bio.cloud.DataService
import com.galdazo.stella.bio.cloud.Training
import com.galdazo.stella.bio.cloud.TrainingExercise
import com.galdazo.stella.bio.components.ResetableTimer
import com.galdazo.stella.bio.driver.ChannelsStatus
import com.galdazo.stella.bio.driver.DefaultDeviceStateListener
import com.galdazo.stella.bio.driver.DeviceService
import com.galdazo.stella.bio.driver.DeviceServiceLocalBinder
import com.galdazo.stella.bio.driver.IDeviceService
import com.galdazo.stella.bio.driver.SingleChannelStatus
import com.galdazo.stella.bio.events.EventDispatcherService
import com.galdazo.stella.bio.profiles.AppProfile
import com.galdazo.stella.bio.profiles.CalibrationType
import com.galdazo.stella.bio.profiles.Control
import com.galdazo.stella.bio.profiles.MultiString

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import java.util.concurrent.TimeUnit

class ExerciseActivity : AppCompatActivity(), StepController {
    var browserEngine: BrowserEngine? = null

    private var dataService: DataService? = null
    private var deviceService: IDeviceService? = null
    var eventDispatcher: EventDispatcherService? = null

    // Services are bound one after another: data, device, event dispatcher; then the exercise starts.
    private val dataServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            dataService = (service as DataService.CloudLocalBinder).service
            bindService(Intent(this@ExerciseActivity, DeviceService::class.java),
                    deviceServiceConnection, Context.BIND_AUTO_CREATE)
        }

        override fun onServiceDisconnected(className: ComponentName) {
        }
    }

    private val deviceServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            deviceService = (service as DeviceServiceLocalBinder).service
            bindService(Intent(this@ExerciseActivity, EventDispatcherService::class.java),
                    eventServiceConnection, Context.BIND_AUTO_CREATE)
        }

        override fun onServiceDisconnected(className: ComponentName) {
        }
    }

    private val eventServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            eventDispatcher = (service as EventDispatcherService.LocalBinder).service
            startExercise()
        }

        override fun onServiceDisconnected(className: ComponentName) {
        }
    }

    private var currentStep: ConfigStep? = null
    private val steps = ArrayList<ConfigStep>()
    /**
     * The tick callback maps elapsed ticks onto the progress bar as a share of 6, using integer
     * division; for example, elapsed 2 gives (6 - 2) * 100 / 6 = 66. Elapsed 0 hides the bar
     * instead. The completion callback moves to the next step on its own.
     */
    private val stepTimer = ResetableTimer(6, {advanceStep()}, 500, { elapsed: Int ->
        if (elapsed > 0) {
            findViewById<ProgressBar>(R.id.next_progress).visibility = View.VISIBLE
            findViewById<ProgressBar>(R.id.next_progress).progress = (6 - elapsed) * 100 / 6
        } else {
            findViewById<ProgressBar>(R.id.next_progress).visibility = View.INVISIBLE
        }
    })
    private var stepIndex = 0

    var appProfile: AppProfile? = null
    var exercise: TrainingExercise? = null
    var appLauncher: AppLauncher? = null

    private var trainingId: String? = null
    private var trainingLoad: Disposable? = null

    val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        try {
            setContentView(R.layout.activity_exercise)
            browserEngine = BrowserEngine(this, findViewById(R.id.browser),
                    findViewById(R.id.progressBar), findViewById(R.id.reload))
        } catch (e: Exception) {
            Log.e(LogTag, "Browser exception", e)
            Toast.makeText(this, "Browser error: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
        }

        bindService(Intent(this, DataService::class.java),
                dataServiceConnection, Context.BIND_AUTO_CREATE)

        findViewById<Button>(R.id.go_button).setOnClickListener({advanceStep()})
    }

    override fun onDestroy() {
        // The null checks below unbind only the services whose connection actually arrived.
        // Services that were never connected were never stored, so they are skipped.
        findViewById<WebView>(R.id.browser)?.destroy()
        trainingLoad?.dispose()
        stepTimer.pause()

        if (dataService != null) {
            unbindService(dataServiceConnection)
            dataService = null
        }
        if (deviceService != null) {
            // The listener is removed before unbinding, while the device service reference is
            // still valid.
            deviceService?.unregisterStateListener(deviceListener)
            unbindService(deviceServiceConnection)
            deviceService = null
        }
        if (eventDispatcher != null) {
            unbindService(eventServiceConnection)
            eventDispatcher = null
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun startExercise() {
        // All three services are non-null here, because this runs only from the last connection in
        // the binding chain.
        appLauncher = AppLauncher(this, deviceService!!, eventDispatcher!!, dataService!!)

        val trainingId: String? = intent.getStringExtra("training")
        val exerciseIdx = intent.getIntExtra("exercise", -1)

        // Both the training id and a non-negative exercise index come from the launching intent.
        // Without them, the screen has nothing to show.
        if (trainingId == null || exerciseIdx < 0) {
            finish()
        } else {
            this.trainingId = trainingId
            // A training that cannot be loaded leaves nothing to show, so the screen closes.
            trainingLoad = dataService?.getTraining(trainingId)?.subscribe(
                    TrainingLoadCallback(this, exerciseIdx, trainingId), Consumer { e ->
                Log.e(LogTag, "Training load failed", e)
                // The error callback may arrive off the main thread, so finish is posted to the UI
                // thread.
                runOnUiThread { finish() }
            })
            // The listener is registered only on the path where a training is actually being
            // loaded.
            deviceService?.registerStateListener(deviceListener)
        }
    }

    /**
     * Receives the loaded training and passes the selected exercise to the UI thread. It also
     * carries the training id and index that ExerciseSetupTask later stores on the profile.
     */
    class TrainingLoadCallback(val activity: ExerciseActivity,
                               val exerciseIndex: Int,
                               val trainingId: String) : Consumer<Training> {
        fun onTrainingLoaded(training: Training) {
            // A null entry at this index schedules nothing, so no steps are loaded and the screen
            // stays idle.
            training.exercises[exerciseIndex]?.let {
                activity.runOnUiThread(ExerciseSetupTask(it, this))
            }
        }

        override fun accept(t: Training) {
            onTrainingLoaded(t)
        }
    }

    class ExerciseSetupTask(private val exercise: TrainingExercise,
                            private val callback: TrainingLoadCallback) : Runnable {
        /**
         * Picks the app profile for the exercise, then loads its steps. An exercise with non-empty
         * biofeedback steps gets a built-in profile with a single "signal" control. An external
         * app that is not installed triggers an install and closes the screen before any steps are
         * loaded.
         */
        override fun run() {
            // Local copy, so that inside with() it is not taken for the activity's property
            val exercise = this.exercise
            with(callback.activity) {
                this.exercise = exercise
                    val appProfileId = exercise.appId
                appProfile = if (appProfileId != null && eventDispatcher != null) {
                    eventDispatcher!!.getAppProfile(appProfileId)
                } else {
                    null
                }

                val biofeedbackTraining = exercise.biofeedback
                val biofeedbackSteps = biofeedbackTraining?.steps
                if (biofeedbackTraining != null && biofeedbackSteps != null && biofeedbackSteps.isNotEmpty()) {
                    // This replaces any profile looked up from the event dispatcher just above.
                    this.appProfile = AppProfile().apply {
                        internal = true
                        id = BioFeedbackActivity::class.java.canonicalName
                        packageName = BioFeedbackActivity::class.java.canonicalName
                        calibrationType = CalibrationType.MIN_MAX
                        name = MultiString("Biofeedback")

                        controls?.set("signal", Control().apply {
                            val feedbackChannel = exercise.steps?.filter { step ->
                                step.type == "channel"
                            }?.map {
                                it.channelId
                            }?.firstOrNull()

                            feedbackChannel?.let {
                                channel = it
                            }

                            id = "signal"
                            channel = biofeedbackTraining.channel
                        })
                    }
                } else if (this.appProfile != null && appLauncher?.isInstalled(this.appProfile!!) == false) {
                    appLauncher?.install(this.appProfile!!)
                    finish()
                    return
                }

                // The exercise name is shown first and then overridden by the profile name when a
                // profile exists.
                setTitle(exercise.name)
                this.appProfile?.let {
                    setTitle(it.name?.get())
                }

                // The training id and exercise index travel inside the profile, which advanceStep
                // passes to the calibration screen.
                this.appProfile?.trainingId = callback.trainingId
                this.appProfile?.exerciseIdx = callback.exerciseIndex.toLong()

                loadSteps()
            }
        }
    }

    /**
     * Builds the step list from the exercise, registers the JavaScript bridge and shows the first
     * step. "connect" and "info" steps are kept only when they have a guide. Unknown types are
     * dropped. The results are appended to steps.
     */
    fun loadSteps() {
        exercise?.steps?.map {
            when (it.type) {
                "channel" -> ChannelStep(this, it)
                "connect" -> it.guide?.let { ConnectStep(this, it) }
                "info" -> it.guide?.let { InfoStep(this, it) }
                else -> null
            }
        }?.filterNotNullTo(steps)

        // An exercise with no usable steps is logged and closes the screen.
        if (steps.isEmpty()) {
            Crashlytics.getInstance().core.log("Empty exercise steps list")

            finish()
            return
        }

        findViewById<Button>(R.id.go_button).isEnabled = false
        stepIndex = 0
        currentStep = steps[stepIndex]
        // The page reads the current step through this object. The getters cast currentStep to
        // ChannelStep, while isChannelConnected checks the type first and answers false on any
        // other step.
        browserEngine?.addInterface("device", object {
            @JavascriptInterface fun getMuscle() = (currentStep as ChannelStep).step.attachedTo
            @JavascriptInterface fun getControlId() = (currentStep as ChannelStep).step.controlId
            @JavascriptInterface fun getControlName() = (currentStep as ChannelStep).let {
                appProfile?.controls?.get(it.step.controlId)?.name?.get()
            }
            @JavascriptInterface fun getChannel() = (currentStep as ChannelStep).step.channelId
            @JavascriptInterface fun isChannelConnected() =
                    (currentStep is ChannelStep) &&
                            (deviceService?.channelsStatus?.get(getChannel())?.connected ?: false)
        })
        refreshStepState()
    }

    /**
     * Pausing first stops a running countdown from firing a second advance.
     */
    private fun advanceStep() {
        stepTimer.pause()

        stepIndex += 1
        // Past the last step, the calibration screen is started when a profile exists. This screen
        // finishes in either case.
        if (stepIndex >= steps.size) {
            appProfile?.let {
                val controlsActivity = Intent(this, ControlsCalibrationActivity::class.java)

                // Builds a map of controlId to channelId from the channel steps. With duplicate
                // control ids, associate keeps the last one.
                val controlsMapping = exercise?.steps?.filter {
                    it.type == "channel"
                }?.associate {
                    it.controlId to it.channelId
                }
                Log.i(LogTag, "Channels map: $controlsMapping")

                // Only controls that the profile defines are kept, in the profile's order. For
                // example, steps {left→2, right→5} with profile controls [left, jump] give {left:
                // 2}.
                val channelsMap = LinkedHashMap<String, Int>()
                it.controls?.forEach {
                    controlsMapping?.get(it.key)?.let { control ->
                        channelsMap[it.key] = control
                    }
                }

                // When no step matches a control, each profile control falls back to its own
                // configured channel.
                if (channelsMap.isEmpty()) {
                    it.controls?.mapValuesTo(channelsMap) {
                        it.value.channel
                    }
                }

                // For biofeedback, the "signal" entry always takes the biofeedback channel,
                // overriding anything set above.
                exercise?.biofeedback?.let {
                    channelsMap.set("signal", it.channel)
                }

                Log.i(LogTag, "Channels map: $channelsMap")

                controlsActivity.putExtra("channels", channelsMap)
                controlsActivity.putExtra("app_profile", it)
                controlsActivity.putExtra("biofeedback", exercise?.biofeedback)
                // Duration and start delay are converted from seconds to milliseconds; for
                // example, 30 becomes 30000. Without an exercise, both are 0.
                controlsActivity.putExtra("app_settings", AppSettings(trainingId,
                        exercise?.let { TimeUnit.SECONDS.toMillis(it.duration.toLong()) } ?: 0,
                        exercise?.let { TimeUnit.SECONDS.toMillis(it.startDelay.toLong()) } ?: 0))
                startActivity(controlsActivity)
            }

            finish()
            return
        }

        currentStep = steps[stepIndex]
        refreshStepState()
    }

    /**
     * Tracks the last known status of each channel so that only real changes are forwarded to the
     * page.
     */
    private val deviceListener = object : DefaultDeviceStateListener() {
        // Before any device report arrives, the map is seeded with default statuses for channels 0
        // through 7.
        var channelStatus = (0..7).map {
            SingleChannelStatus(it)
        }.associateBy {
            it.channel
        }

        override fun onChannelStatusChanged(channelsStatus: ChannelsStatus) {
            val newChannelStatus = channelsStatus.channels.associateBy {
                it.channel
            }
            newChannelStatus.entries.forEach {
                val oldStatus = channelStatus[it.key]
                val newStatus = it.value.connected

                // An unchanged connection flag is skipped. A channel missing from the previous map
                // is always reported.
                if (oldStatus != null && newStatus == oldStatus.connected) {
                    return@forEach
                }

                browserEngine?.call("onChannelChanged(${it.key}, ${it.value.connected})") {
                    Log.v(LogTag, "Channel changed result: $it")
                }
            }

            // The whole map is replaced, so channels absent from this report are no longer
            // compared next time.
            this.channelStatus = newChannelStatus
            currentStep?.stateUpdate(deviceService?.isConnected() ?: false, channelStatus)
        }

        override fun onDisconnected() {
            browserEngine?.call("onDeviceDisconnected()")
            currentStep?.stateUpdate(deviceService?.isConnected() ?: false, channelStatus)
        }

        override fun onReady() {
            browserEngine?.call("onDeviceReady()")
            currentStep?.stateUpdate(deviceService?.isConnected() ?: false, channelStatus)
        }
    }

    /**
     * Resets the controls for a new step and loads its page. It then pushes the current device
     * state at once, so the step can decide right away whether to call allowNextStep.
     */
    private fun refreshStepState() {
        // The button stays disabled until the step itself calls allowNextStep.
        findViewById<Button>(R.id.go_button).isEnabled = false
        findViewById<ProgressBar>(R.id.next_progress).visibility = View.INVISIBLE

        currentStep?.run {
            browserEngine?.loadUrl(url, NoOpAction,
                    {
                        runOnUiThread {
                            Toast.makeText(this@ExerciseActivity, "Page load error: ${it.message}", Toast.LENGTH_LONG).show()
                        }
                    })

            val isConnected = deviceService?.isConnected() ?: false
            // Without a device service, an empty ChannelsStatus is used, so the step sees no
            // channels.
            val channelsStatus = deviceService?.channelsStatus ?: ChannelsStatus()
            stateUpdate(isConnected, channelsStatus.channels.associateBy {
                it.channel
            })
        }
    }

    // Page load success callback that does nothing
    object NoOpAction : (() -> Unit) {
        override fun invoke() {
        }
    }

    /**
     * Enables the button. Unless the step refuses automatic advance, it starts the countdown that
     * ends in advanceStep. With no current step, the elvis default counts as allowing automatic
     * advance.
     */
    override fun allowNextStep() {
        findViewById<Button>(R.id.go_button).isEnabled = true
        if (currentStep?.canAutoNext() ?: true) {
            stepTimer.start()
        } else {
            stepTimer.pause()
            findViewById<ProgressBar>(R.id.next_progress).visibility = View.INVISIBLE
        }
    }

    override fun denyNextStep() {
        findViewById<Button>(R.id.go_button).isEnabled = false
        stepTimer.pause()
        findViewById<ProgressBar>(R.id.next_progress).visibility = View.INVISIBLE
    }

    /**
     * The cast selects Activity's CharSequence overload; calling with the String directly would
     * call this method again.
     */
    override fun setTitle(title: String) {
        setTitle(title as CharSequence)
    }

    /**
     * Skipping uses the same path as the go button, including the hand-off after the last step.
     */
    override fun skipStep() {
        advanceStep()
    }

    fun getTAG() = LogTag

    companion object {
        /**
         * This tag is used for all log output from this activity.
         */
        private val LogTag = ExerciseActivity::class.java.simpleName
    }
}
