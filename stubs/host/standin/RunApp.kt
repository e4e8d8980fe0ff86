// The start command's host: runs the app under Robolectric as a phone would (the application from
// the manifest, then the launcher's intent), with the stand-in cloud and EMG device, prints what
// the screens list and saves a PNG of each under target/screens. Not a test: it asserts nothing.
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
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.galdazo.stella.bio.R
import com.galdazo.stella.bio.activities.AllTrainingsActivity
import com.galdazo.stella.bio.activities.BioFeedbackActivity
import com.galdazo.stella.bio.activities.EventMappingActivity
import com.galdazo.stella.bio.activities.MainActivity
import com.galdazo.stella.bio.activities.DeviceActivity
import com.galdazo.stella.bio.activities.LoginActivity
import com.galdazo.stella.bio.activities.SignalActivity
import com.galdazo.stella.bio.activities.TrainingActivity
import com.galdazo.stella.bio.components.chart.BarChart
import com.galdazo.stella.bio.components.chart.DataChart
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
        surfaces(root).forEach { drawSurface(canvas, it) }
        val file = File(screens, "%02d-%s.png".format(++shot, name))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $name (${file.path})")
        texts(root).forEach { println("   $it") }
    }

    private fun surfaces(view: View): List<View> = when {
        !view.isShown -> emptyList()
        view is DataChart || view is BarChart -> listOf(view)
        view is android.view.ViewGroup -> (0 until view.childCount).flatMap { surfaces(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The compositor's part: a SurfaceView's own frames go where the view stands. */
    private fun drawSurface(canvas: Canvas, view: View) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        canvas.save()
        canvas.translate(at[0].toFloat(), at[1].toFloat())
        canvas.clipRect(0, 0, view.width, view.height)
        when (view) {
            is DataChart -> view.drawInternal(canvas)
            is BarChart -> view.drawInternal(canvas)
        }
        canvas.restore()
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

    private fun open(intent: Intent): Activity = Robolectric.buildActivity(
            Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()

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
        show(open(Intent(app, SignalActivity::class.java)), 3000)

        // Another app, installed as the phone's package manager would hold it, plays the game.
        val game = "com.example.arcade"
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = game
            applicationInfo = ApplicationInfo().apply { packageName = game; name = "$game.App" }
        })
        val main = open(Intent(app, MainActivity::class.java))
        run(2000)
        main.findViewById<RecyclerView>(R.id.main_list).let { list ->
            texts(list)
            (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.title)?.text == "Arcade Runner" }.performClick()
        }
        run(1500)
        show(ShadowDialog.getLatestDialog().window!!.decorView, "AppStartDialog")
        show(open(Intent(app, EventMappingActivity::class.java)))
        // The user's sound setting is off: Robolectric's AudioTrack cannot play the session's tones.
        app.getSharedPreferences("activities.BioFeedbackActivity", 0).edit().putBoolean("sound", false).commit()
        show(open(BioFeedbackActivity.getTestStartIntent(app)), 6000)

        device.stop()
        cloud.stop()
    }
}
