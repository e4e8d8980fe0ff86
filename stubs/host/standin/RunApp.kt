// The start command's host: runs the app under Robolectric as a phone would (the application from
// the manifest, then the launcher's intent), with the stand-in cloud, EMG device and heart-rate
// belt, prints what the screens list and saves a PNG of each under target/screens, with what the
// SurfaceViews' threads drew where they stand, as a phone's compositor shows it. Not a test: it
// asserts nothing.
// Run: mvn -B test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false
package standin

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.SurfaceView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.galdazo.stella.bio.R
import com.galdazo.stella.bio.activities.AllTrainingsActivity
import com.galdazo.stella.bio.activities.BioFeedbackActivity
import com.galdazo.stella.bio.activities.ChannelSelectorActivity
import com.galdazo.stella.bio.activities.ControlsCalibrationActivity
import com.galdazo.stella.bio.activities.EventMappingActivity
import com.galdazo.stella.bio.activities.MainActivity
import com.galdazo.stella.bio.activities.DeviceActivity
import com.galdazo.stella.bio.activities.FlyGameActivity
import com.galdazo.stella.bio.activities.LoginActivity
import com.galdazo.stella.bio.activities.SignalActivity
import com.galdazo.stella.bio.activities.TrainingActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-xhdpi")
class RunApp {
    private val app = RuntimeEnvironment.getApplication()
    private val screens = File("target/screens").apply { mkdirs() }
    private var shot = 0

    private fun run(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            // The main looper is paused, so its clock moves and its due tasks run only here, 20 ms
            // at a time, while the real sleep lets the device and belt threads run on the wall
            // clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    private fun show(activity: Activity, millis: Long = 1500): Activity {
        run(millis)
        show(activity.window.decorView, activity.javaClass.simpleName)
        return activity
    }

    private fun show(root: View, name: String) {
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        surfaces(root).forEach { view ->
            val at = IntArray(2).also { view.getLocationInWindow(it) }
            // Surface frames are painted over the window's drawing, whereas a phone's compositor
            // by default places a SurfaceView's surface behind its window, so views that sit over
            // a SurfaceView are hidden in the picture.
            SurfaceViewShadow.frameOf(view)?.let { canvas.drawBitmap(it, at[0].toFloat(), at[1].toFloat(), null) }
        }
        val file = File(screens, "%02d-%s.png".format(++shot, name))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $name (${file.path})")
        texts(root).forEach { println("   $it") }
    }

    private fun surfaces(view: View): List<SurfaceView> = when {
        !view.isShown -> emptyList()
        view is SurfaceView -> listOf(view)
        view is android.view.ViewGroup -> (0 until view.childCount).flatMap { surfaces(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The texts shown, with every row of a list, laid out at full height after the picture. */
    private fun texts(view: View): List<String> = when (view) {
        is RecyclerView -> {
            view.measure(View.MeasureSpec.makeMeasureSpec(view.width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
            view.layout(view.left, view.top, view.right, view.top + view.measuredHeight)
            (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        }
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> if (view.isShown && view.text.isNotBlank()) listOf(view.text.toString()) else emptyList()
        else -> emptyList()
    }

    /**
     * setup() takes the activity through create, start and resume by itself; no activity stack
     * exists, so earlier activities are never paused or stopped as they would be on a phone.
     */
    private fun open(intent: Intent): Activity = Robolectric.buildActivity(
            Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()

    /** The intent that started this activity, once the app has sent it. */
    private fun started(type: Class<out Activity>): Intent {
        while (true) {
            // Robolectric records started intents rather than launching them, so each one is
            // opened here by hand.
            generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == type.name }?.let { return it }
            run(200)
        }
    }

    /** Clicks the main screen's row with this title. */
    private fun clickRow(main: Activity, title: String) = main.findViewById<RecyclerView>(R.id.main_list).let { list ->
        texts(list)
        (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.title)?.text == title }.performClick()
    }

    @Test
    fun run() {
        val cloud = CloudServer()
        System.setProperty("stella.cloud.url", cloud.start(0))
        val device = EmgDevice(app)
        device.plugIn()
        val services = AppHost.start(app)

        show(open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!))
        val splash = show(open(shadowOf(app).nextStartedActivity), 0)
        AppHost.deliverStarts(app, services)
        run(2500)
        show(open(shadowOf(splash).nextStartedActivity), 3000)

        val login = open(Intent(app, LoginActivity::class.java).putExtra("fromMain", true))
        login.findViewById<EditText>(R.id.login_box).setText("patient@cloud.example")
        login.findViewById<EditText>(R.id.password_box).setText("stella")
        login.findViewById<View>(R.id.login_button).performClick()
        show(login, 2000)
        show(open(Intent(app, AllTrainingsActivity::class.java)), 2000)
        show(open(Intent(app, TrainingActivity::class.java).putExtra("training", "t1")), 2000)
        show(open(Intent(app, DeviceActivity::class.java)), 3000)
        val belt = HeartRateBelt(app) { t -> 72 + (t / 3000 % 6).toInt() }
        belt.switchOn()
        show(open(Intent(app, SignalActivity::class.java)), 4000)

        // Another app, installed as the phone's package manager would hold it, plays the game.
        val game = "com.example.arcade"
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = game
            applicationInfo = ApplicationInfo().apply { packageName = game; name = "$game.App" }
        })
        val main = open(Intent(app, MainActivity::class.java))
        run(2000)
        clickRow(main, "Arcade Runner")
        run(1500)
        show(ShadowDialog.getLatestDialog().window!!.decorView, "AppStartDialog")
        show(open(Intent(app, EventMappingActivity::class.java)))
        show(open(BioFeedbackActivity.getTestStartIntent(app)), 6000)

        // The fly game from its row: channel selection, calibration over a contraction, the game.
        clickRow(main, app.getString(R.string.fly_game_title))
        val selector = show(open(started(ChannelSelectorActivity::class.java)))
        selector.findViewById<View>(R.id.calibrate_button).performClick()
        show(open(started(ControlsCalibrationActivity::class.java)), 1000)
        show(open(started(FlyGameActivity::class.java)), 8000)

        belt.switchOff()
        device.stop()
        cloud.stop()
    }
}
