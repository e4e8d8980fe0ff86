/*
 * Runs a biofeedback game in which one device channel's calibrated signal moves the player in the
 * game view while coins are spawned on a timer. Startup is a chain. onCreate binds DeviceService,
 * and its connection binds DataService. The DataService connection calls setUpGame, which reads
 * the intent extras, builds the DataCollector, registers the frame listener and calls start. Each
 * frame on the selected channel is calibrated and, if it falls in 0..1, sets the player position.
 * onPause and onResume stop and restart the collector, listener, timer and view together.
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
import android.view.MotionEvent
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import com.galdazo.stella.bio.R
import com.galdazo.stella.bio.cloud.BiofeedbackConfig
import com.galdazo.stella.bio.cloud.BiofeedbackPart
import com.galdazo.stella.bio.cloud.DataCollector
import com.galdazo.stella.bio.cloud.DataService
import com.galdazo.stella.bio.components.AudioPlayer
import com.galdazo.stella.bio.components.flygame.FlyGameView
import com.galdazo.stella.bio.driver.DeviceService
import com.galdazo.stella.bio.driver.DeviceServiceLocalBinder
import com.galdazo.stella.bio.driver.IDeviceService
import com.galdazo.stella.bio.driver.calibration.ChannelCalibration
import com.galdazo.stella.bio.driver.data.ChannelData
import com.galdazo.stella.bio.driver.data.ChannelDataListener
import com.galdazo.stella.bio.profiles.AppProfile
import com.galdazo.stella.bio.profiles.AppProfileCalibration
import com.galdazo.stella.bio.profiles.CalibrationType
import com.galdazo.stella.bio.profiles.Control
import com.galdazo.stella.bio.profiles.MultiString

class FlyGameActivity : AppCompatActivity() {

    companion object {
        /**
         * Targets this activity directly. It passes no "app_calibration" extra, so
         * channelCalibration stays null and incoming frames never move the player.
         */
        fun getStartTestIntent(context: Context): Intent {
            val intent = Intent(context, FlyGameActivity::class.java)

            val appProfile = AppProfile()
            appProfile.id = FlyGameActivity::class.java.canonicalName
            appProfile.packageName = FlyGameActivity::class.java.canonicalName
            appProfile.name = MultiString("Biofeedback Game")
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
         * Builds the same profile as getStartTestIntent, but routes it through
         * ChannelSelectorActivity.
         */
        fun getStartIntent(context: Context): Intent {
            val intent = Intent(context, ChannelSelectorActivity::class.java)

            val appProfile = AppProfile()
            appProfile.id = FlyGameActivity::class.java.canonicalName
            appProfile.packageName = FlyGameActivity::class.java.canonicalName
            appProfile.name = MultiString("Biofeedback Game")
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
    }

    private val tag = javaClass.simpleName

    /**
     * Lazily built on first use, with a map from each GameSounds entry to its raw sound resource.
     */
    private val audioPlayer by lazy {
        AudioPlayer(this, GameSounds.values().associate { it to it.soundRes })
    }

    private val gameView by lazy { findViewById<FlyGameView>(R.id.game_view) }
    private val handler: Handler = Handler()

    /**
     * The countdown shown by tick; start sets it from the configured durations.
     */
    private var remainingSeconds = 0.0

    private var biofeedbackConfig: BiofeedbackConfig? = null
    private var appProfile: AppProfile? = null
    private var deviceService: IDeviceService? = null
    private var dataService: DataService? = null

    private var channelCalibration: ChannelCalibration? = null
    /**
     * The device channel whose frames drive the game; it stays 0 when no calibration is given.
     */
    private var channel = 0

    private var timer = StarTimer()
    private var dataCollector: DataCollector? = null
    private var score: Int = 0

    private val deviceServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // Binding the data service from here means setUpGame always sees deviceService already
            // set.
            deviceService = (service as DeviceServiceLocalBinder).service

            // Connect to data service
            bindService(Intent(this@FlyGameActivity, DataService::class.java), dataServiceConnection, Context.BIND_AUTO_CREATE)
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            deviceService = null
        }
    }

    private val dataServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            dataService = (service as DataService.CloudLocalBinder).service
            // Everything in the game starts from this callback, so it only runs once both services
            // are connected.
            setUpGame()
        }

        override fun onServiceDisconnected(arg0: ComponentName) {

        }
    }

    private val channelDataListener = object : ChannelDataListener {
        override fun onFrameReceived(channelData: ChannelData) {
            if (channelData.channel == channel) {
                channelCalibration?.let {
                    // Values outside 0..1 are dropped, so the player keeps its last position. For
                    // example, a normalized value of 1.2 is ignored.
                    val normalized = it.calibrate(channelData.rmsValue, channelData.rmsValue)
                    if (normalized >= 0 && normalized <= 1) {
                        gameView.setPosition(normalized)
                    }
                }
            }
            // This runs for every frame, including frames from other channels and frames that
            // arrive with no calibration.
            channelData.discard()
        }
    }

    /**
     * Schedules floor(1000 * duration / 300) + 1 spawn tasks, because the range is inclusive. For
     * example, duration 10 gives floor(33.3) + 1 = 34 tasks, and duration 0 still gives one. Each
     * spawn adds a star and writes 30 guide samples at the threshold.
     */
    private fun spawnCoin(coinType: Coins, duration: Float, threshold: Float) {

        val spawn = {
            gameView.addStar(coinType.res, coinType, threshold)
            // One 300 ms slot of the guide at 100 Hz.
            for (i in 0 until 300 / 10) {
                // The value 100 is the guide rate. 30 samples at 100 Hz cover one 300 ms slot.
                dataCollector?.putSample("emg.guide", threshold, 100, channel)
            }
        }

        for (i in 0..(1000f * duration / 300L).toInt()) {
            timer.scheduleTask(300L, spawn)
        }
    }

    private fun setUpGame() {
        // When there is no "biofeedback" extra, the built-in flyGameConfig is used below.
        biofeedbackConfig = intent?.extras?.getParcelable("biofeedback")
        appProfile = intent.getSerializableExtra("app_profile") as AppProfile?
        if (biofeedbackConfig == null) {
            biofeedbackConfig = flyGameConfig()
        }

        val appCalibration = intent.getSerializableExtra("app_calibration") as AppProfileCalibration?
        channelCalibration = appCalibration?.channels?.get("signal")
        // The channel comes from the calibration's "signal" entry and falls back to 0.
        channel = channelCalibration?.channel ?: 0

        // When the collector is null, every later dataCollector?. call does nothing.
        dataCollector = if (dataService != null && deviceService != null) {
            DataCollector(dataService!!, deviceService!!)
        } else {
            null
        }

        // Without an "app_profile" extra, this block is skipped: there is no select or resume, no
        // initial guide and no listener registration.
        appProfile?.let { profile ->
            dataCollector?.select(profile, appCalibration)
            dataCollector?.resume()

            // Send initial guide samples
            for (i in 0..100 * 3) {
                dataCollector?.putSample("emg.guide", 0f, 100, channel)
            }

            deviceService?.registerChannelDataListener(null, channelDataListener)
        }

        start()
    }

    /**
     * Decrements the counter before showing it, then reschedules itself every 1000 ms while the
     * value stays above 0. For example, 75 becomes 74 and shows "01:14".
     */
    private fun tick() {
        remainingSeconds -= 1f
        findViewById<TextView>(R.id.game_timer).text = String.format("%02d:%02d", remainingSeconds.toInt() / 60, remainingSeconds.toInt() % 60)
        if (remainingSeconds > 0) {
            handler.postDelayed({ tick() }, 1000)
        }
    }

    /**
     * The toast shows at once. The collector is finished with true, and the activity closes, 4 s
     * later.
     */
    private fun finishGame() {
        Log.i(tag, "Game finished")
        Toast.makeText(this, R.string.game_finished, Toast.LENGTH_LONG).show()
        handler.postDelayed({
            dataCollector?.finish(true)
            finish()
        }, 4000)
    }

    /**
     * The default steps, used when the intent carries none. start walks them in order.
     */
    fun flyGameConfig(): BiofeedbackConfig {
        val conf = BiofeedbackConfig()
        conf.channel = 0
        conf.steps.add(BiofeedbackPart(1f, 0f, 10f, 5f, .6f, count = 5))
        conf.steps.add(BiofeedbackPart(10f, 0f, 10f, 10f, .3f, count = 5))
        conf.steps.add(BiofeedbackPart(60f, 0f, 10f, 0f, .1f, count = 1))
        conf.steps.add(BiofeedbackPart(0f, 0f, 20f, 0f, .1f, count = 0))

        return conf
    }


    /**
     * Only binds the device service here; the rest of the setup follows from the service
     * connections.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.hide()

        setContentView(R.layout.activity_fly_game)

        // Bind to local DeviceService
        bindService(Intent(this, DeviceService::class.java), deviceServiceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Finishes the collector without the true argument that finishGame passes.
     */
    override fun onDestroy() {
        super.onDestroy()

        dataCollector?.finish()

        audioPlayer.dispose()

        // The device service is bound in onCreate; the data service only once it has connected.
        // The listener is removed before the unbind.
        if (deviceService != null) {
            deviceService?.unregisterChannelDataListener(channelDataListener)
            deviceService = null
        }
        // Unbound unconditionally because the binding was made in onCreate.
        unbindService(deviceServiceConnection)
        if (dataService != null) {
            unbindService(dataServiceConnection)
            dataService = null
        }
    }

    /**
     * Until the services connect, deviceService and dataCollector are null, so those calls do
     * nothing.
     */
    override fun onPause() {
        super.onPause()

        dataCollector?.pause()
        deviceService?.unregisterChannelDataListener(channelDataListener)

        timer.pause()
        gameView.pause()
    }

    /**
     * The resumed listener registration replaces the one setUpGame made only after the services
     * are bound.
     */
    override fun onResume() {
        super.onResume()

        dataCollector?.resume()
        deviceService?.registerChannelDataListener(null, channelDataListener)

        gameView.resume()
        timer.go()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Only ACTION_DOWN reaches the view. The super result is still returned for every event.
        if (event?.action == MotionEvent.ACTION_DOWN) {
            gameView.onPress()
        }

        return super.onTouchEvent(event)
    }

    /**
     * remainingSeconds starts at 14, then adds each part's start relax plus (count + 1)
     * contraction and relax pairs, since the range is inclusive. For example, startRelax 5,
     * contraction 2, relax 4 and count 1 adds 5 + 2 × (2 + 4) = 17, and contraction under 3 makes
     * those coins gold.
     */
    fun start() {

        biofeedbackConfig?.let { biofeedbackConfig ->
            remainingSeconds = 14.0

            biofeedbackConfig.steps.forEach { part ->
                spawnCoin(Coins.BRONZE, part.startRelaxDuration, 0f)
                remainingSeconds += part.startRelaxDuration

                for (i in 0..part.count) {
                    val coin = if (part.contractionDuration < 3) Coins.GOLD else Coins.SILVER
                    remainingSeconds += part.contractionDuration + part.relaxDuration
                    spawnCoin(coin, part.contractionDuration, part.threshold)
                    spawnCoin(Coins.BRONZE, part.relaxDuration, 0f)
                }
            }
        }

        tick()
        // Scheduled after all coin tasks. finishGame shows a toast, so it is posted to the UI
        // thread.
        timer.scheduleTask(3000L, {
            runOnUiThread {
                finishGame()
            }
        })

        // Gold adds 50, silver 10 and bronze 1. Each score also plays the SCORE sound, and the
        // counter text is set on the UI thread.
        gameView.setOnScore { coins ->

            when (coins) {
                Coins.GOLD -> score += 50
                Coins.SILVER -> score += 10
                Coins.BRONZE -> score += 1
            }


            audioPlayer.call(GameSounds.SCORE)
            runOnUiThread {
                findViewById<TextView>(R.id.score_counter).text = "" + score
            }
        }

        // Sets the starting position before any frame arrives.
        gameView.setPosition(0.05f)
    }
}
