/*
 * Drives the patient's screens end to end under Robolectric. A training row opens the exercise
 * guide, which hands off to calibration and then to a biofeedback session, and that session's
 * recording is synced to the CloudServer. A game's calibration from the channel selector and the
 * fly game are driven the same way. setUp gives every test a wiped Realm, a connected EmgDevice, a
 * logged-in user and a non-empty trainings list. The helpers open an intent's activity, poll
 * started activities for a class, and fire the web view callback that the guide's steps wait on.
 */
package com.galdazo.stella.bio.activities

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import com.galdazo.stella.bio.AppSettings
import com.galdazo.stella.bio.R
import com.galdazo.stella.bio.await
import com.galdazo.stella.bio.storedExercises
import com.galdazo.stella.bio.cloud.CalibrationData
import com.galdazo.stella.bio.cloud.DataService
import com.galdazo.stella.bio.components.flygame.FlyGameView
import com.galdazo.stella.bio.components.flygame.Sprite
import com.galdazo.stella.bio.driver.calibration.ChannelCalibration
import com.galdazo.stella.bio.driver.DeviceService
import com.galdazo.stella.bio.driver.DeviceServiceLocalBinder
import com.galdazo.stella.bio.events.EventDispatcherService
import com.galdazo.stella.bio.profiles.AppProfile
import com.galdazo.stella.bio.profiles.AppProfileCalibration
import com.galdazo.stella.bio.profiles.CalibrationType
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.AppHost
import standin.CloudServer
import standin.EmgDevice

@RunWith(RobolectricTestRunner::class)
class TrainingFlowTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server = CloudServer()
    // Channel 0 rests for a second, then contracts for a second, unless the test asks for a
    // slow rise on every channel.
    private var slow = false
    /**
     * With slow, channel ch reads 20 + ch + (t % 8000 / 100), a ramp that climbs by up to 79 every
     * 8 s; for example, t = 4500 on channel 1 gives 20 + 1 + 45 = 66. Without slow, the channel is
     * ignored: t = 2500 gives 200 and t = 3200 gives 20.
     */
    private val device = EmgDevice(app, 0x03) { ch, t -> if (slow) 20 + ch + (t % 8000 / 100).toInt() else if (t % 2000 >= 1000) 200 else 20 }
    private lateinit var services: Map<Class<out Service>, Service>
    /**
     * Both getters look the service up in the map on every use, so they only work after setUp has
     * filled services.
     */
    private val data get() = services[DataService::class.java] as DataService
    private val dispatcher get() = services[EventDispatcherService::class.java] as EventDispatcherService

    @Before
    fun setUp() {
        // Wiping the default Realm keeps stored exercises, calibrations and trainings from earlier
        // tests out of this test's assertions.
        Realm.deleteRealm(Realm.getDefaultConfiguration())
        // The address returned by server.start(0) goes into the "stella.cloud.url" system property
        // before any service is started.
        System.setProperty("stella.cloud.url", server.start(0))
        device.plugIn()
        services = AppHost.start(app)
        // The device service is started by calling onStartCommand directly. The await below keeps
        // polling its binder, because takeIf turns a false isConnected into null.
        services[DeviceService::class.java]!!.onStartCommand(null, 0, 1)
        // Connected before any screen opens, so the exercise guide skips its connect step.
        await("device connection") { (services[DeviceService::class.java]!!.onBind(Intent()) as DeviceServiceLocalBinder).service.isConnected.takeIf { it } }
        var result: Any? = null
        // result takes either the user or the error, so a failed login also ends the wait instead
        // of hanging.
        data.login("patient@cloud.example", "stella").subscribe({ result = it }, { result = it })
        await("login") { result }
        // Only a non-empty emission replaces result. result still holds the login answer until
        // then, so the cast in the next await stays null until a list arrives.
        data.getTrainings().subscribe { if (it.isNotEmpty()) result = it }
        await("trainings") { result as? List<*> }
    }

    @After
    fun tearDown() {
        device.stop()
        server.stop()
    }

    /**
     * The intent must name an explicit component, or the !! throws. setup runs the activity
     * through create, start and resume before it is returned.
     */
    private fun <T : Activity> open(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Drains the application's started intents until the sequence yields null and returns the
     * first one for type. Intents for other classes are consumed along the way and lost. Polling
     * stops after timeoutMillis, 15 s by default.
     */
    private fun started(type: Class<out Activity>, timeoutMillis: Long = 15000) = await("${type.simpleName} started", timeoutMillis) {
        generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == type.name }
    }

    /**
     * Robolectric's WebView loads nothing, so the test calls the client's onPageFinished with the
     * last loaded URL itself; each guide step waits for this before enabling its button.
     */
    private fun pageLoaded(exercise: Activity) {
        val web = exercise.findViewById<WebView>(R.id.browser)
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun trainingGuideCalibrationAndBiofeedbackSessionRecordTheExercise() {
        val training = open<TrainingActivity>(Intent(app, TrainingActivity::class.java).putExtra("training", "t1"))
        val list = training.findViewById<RecyclerView>(R.id.exercise_list)
        // Waiting for a second row means the list has been laid out before the first row's start
        // button is clicked.
        await("exercise rows") { list.getChildAt(1) }
        list.getChildAt(0).findViewById<View>(R.id.start).performClick()
        // The first row's start launches ExerciseActivity for a result with request code 1 and
        // exercise index 0.
        val toExercise = shadowOf(training).nextStartedActivityForResult
        assertEquals(1, toExercise.requestCode)
        assertEquals(0, toExercise.intent.getIntExtra("exercise", -1))

        // Connect step: skipped, the device is connected. Channel step: allowed while channel 0 is.
        val exercise = open<ExerciseActivity>(toExercise.intent)
        val go = exercise.findViewById<View>(R.id.go_button)
        // Every step loads its page, so pageLoaded runs before each wait for go_button to be
        // enabled.
        pageLoaded(exercise)
        await("channel 0 connected") { go.isEnabled.takeIf { it } }
        go.performClick()
        pageLoaded(exercise)
        await("info step") { go.isEnabled.takeIf { it } }
        go.performClick()
        val toCalibration = started(ControlsCalibrationActivity::class.java)
        // The calibration receives the profile's control "signal" on channel 0, an app time of
        // 120000, and the profile of training "t1".
        assertEquals(linkedMapOf("signal" to 0), toCalibration.getSerializableExtra("channels"))
        assertEquals(120000L, (toCalibration.getSerializableExtra("app_settings") as AppSettings).time)
        val profile = toCalibration.getSerializableExtra("app_profile") as AppProfile
        assertEquals("t1", profile.trainingId)

        // MIN_MAX: a 2 s check and a 5 s run over a contraction, then 3-2-1 into the session.
        open<ControlsCalibrationActivity>(toCalibration)
        // The 25 s limit covers the check, the run and the countdown described above.
        val toSession = started(BioFeedbackActivity::class.java, 25000)
        val signal = (toSession.getSerializableExtra("app_calibration") as AppProfileCalibration).channels["signal"]!!
        // Max is the highest RMS of the run; min the RMS a third of the way up its sorted history.
        assertTrue("$signal", signal.rmsMax > 150f && signal.rmsMin > 15f && signal.rmsMin < 120f)
        // The profile counts as calibrated as soon as the session starts. The raw samples are
        // written later, so the test waits until the first channel holds more than 1000 of them.
        assertTrue(dispatcher.isCalibrated(profile))
        await("calibration samples stored") {
            Realm.getDefaultInstance().where(CalibrationData::class.java).equalTo("appId", profile.id).findFirst()
                    ?.samplesPerChannel?.firstOrNull()?.data?.takeIf { it.size > 1000 }
        }

        // One part of one 1 s contraction: the guide, 10 s of look-ahead, then 4 s of the toast.
        val session = open<BioFeedbackActivity>(toSession)
        // The session closes itself, and 40 s leaves room for the guide, the look-ahead and the
        // toast.
        await("the session to finish", 40000) { session.isFinishing.takeIf { it } }
        val recorded = await("the recorded exercise") {
            // The last stored exercise only counts once it carries its "finished" event.
            storedExercises().lastOrNull()
                    ?.takeIf { e -> e.events.any { it.name == "finished" } }
        }
        assertEquals("{\"completed\":true}", recorded.events.single { it.name == "finished" }.value)
        assertTrue(recorded.data.any { it.name == "emg.guide" })

        var synced = false
        // The sync callback sets synced. The test then waits for an uploaded exercise with events
        // and checks that its T_training_id is "t1".
        data.sync { synced = true }
        await("sync") { synced.takeIf { it } }
        val uploaded = await("upload") { server.exercises().lastOrNull()?.takeIf { it.events.isNotEmpty() } }
        assertEquals("t1", uploaded.data.get("T_training_id").asString)
    }

    @Test
    fun standardCalibrationOfAGameFromTheChannelSelector() {
        // The ramp is switched on before anything streams, so each channel's readings rise slowly
        // and differ by the channel offset.
        slow = true
        val game = dispatcher.getAppProfile("com.example.arcade")!!
        assertEquals(CalibrationType.STANDARD, game.calibrationType)
        val selector = open<ChannelSelectorActivity>(Intent(app, ChannelSelectorActivity::class.java).putExtra("app_profile_id", game.id))
        val calibrate = selector.findViewById<View>(R.id.calibrate_button)
        await("connected channels in the slots") { calibrate.isEnabled.takeIf { it } }
        calibrate.performClick()
        val toCalibration = started(ControlsCalibrationActivity::class.java)
        // The game's profile puts "up" on channel 0 and "down" on channel 1.
        assertEquals(linkedMapOf("up" to 0, "down" to 1), toCalibration.getSerializableExtra("channels"))

        // The controller is kept so the same activity can be paused and resumed.
        val calibration = Robolectric.buildActivity(ControlsCalibrationActivity::class.java, toCalibration).setup()
        // Covered by another screen while it counts down, it starts again on return.
        val counter = calibration.get().findViewById<View>(R.id.time_counter)
        await("the countdown") { (counter.visibility == View.VISIBLE).takeIf { it } }
        // Pausing and resuming while the countdown shows must still end with a stored calibration.
        calibration.pause().resume()
        // getCalibration returns null until a calibration is stored, so the await keeps polling
        // it.
        val stored = await("stored calibration", 25000) { dispatcher.getCalibration(game) }
        val down = stored.channels["down"]!!
        // STANDARD: the device's min, and its max raised by 115% of the range.
        assertEquals(1, down.channel)
        // Under the ramp, channel 1 rests at 21 or more, which puts min above 15 and leaves max
        // clearly above min.
        assertTrue("$down", down.rmsMin > 15f && down.rmsMax > down.rmsMin + 5f)
    }

    @Test
    fun flyGameFollowsTheMuscleScoresAndRecordsItsGuide() {
        // Channel 0 named "signal", with a range of 10..250, puts the rest readings of 20 near the
        // bottom and the contraction readings of 200 near the top.
        val calibration = AppProfileCalibration().apply { calibrateChannel("signal", ChannelCalibration(0).apply { rmsMin = 10f; rmsMax = 250f }) }
        val controller = Robolectric.buildActivity(FlyGameActivity::class.java,
                FlyGameActivity.getStartTestIntent(app).putExtra("app_calibration", calibration)).setup()
        val game = controller.get()
        val timer = game.findViewById<android.widget.TextView>(R.id.game_timer)
        val first = await("the clock") { timer.text.toString().takeIf { it.isNotEmpty() } }
        await("a second later") { timer.text.toString().takeIf { it != first } }
        // The bird as the game's thread last drew it: low at rest and high in a contraction, and
        // gliding from one to the other. The clock moves in small steps, so that every frame takes
        // time, as on a phone.
        val view = game.findViewById<FlyGameView>(R.id.game_view)
        // The private player field is read by reflection so the test can follow the sprite's y.
        val bird = FlyGameView::class.java.getDeclaredField("player").apply { isAccessible = true }.get(view) as Sprite
        val heights = arrayListOf(bird.y)
        // Polling every millisecond records each new height until the spread exceeds a third of
        // the view's height.
        await("the bird up and down", stepMillis = 1) {
            if (bird.y != heights.last()) heights += bird.y
            (heights.maxOrNull()!! - heights.minOrNull()!! > view.height / 3).takeIf { it }
        }
        // No step between two recorded heights may reach a fifth of the view's height, so the bird
        // moves in small steps.
        assertTrue("$heights", heights.zipWithNext().all { (a, b) -> Math.abs(a - b) < view.height / 5 })
        val score = game.findViewById<android.widget.TextView>(R.id.score_counter)
        await("a score") { score.text.toString().takeIf { it.isNotEmpty() && it != "0" } }
        // The recorded guide is looked for only after the game is paused.
        controller.pause()
        val recorded = await("recorded guide") {
            storedExercises().lastOrNull()?.data?.firstOrNull { it.name == "emg.guide" }
        }
        assertTrue(recorded.data.isNotEmpty())
    }
}
