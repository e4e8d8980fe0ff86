/*
 * Robolectric tests of the launcher path, each screen's start intent, the external web pages and
 * two list adapters. setUp clears Realm, starts a CloudServer whose URL is set as a system
 * property, and starts the services. It then waits for a login to finish either way, so screens
 * that read trainings and messages find a logged-in DataService. Screens are built through
 * Robolectric activity controllers, and await is used where they wait on background results.
 */
package com.galdazo.stella.bio.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.widget.TextView
import com.galdazo.stella.bio.R
import com.galdazo.stella.bio.adapters.ChannelsAdapter
import com.galdazo.stella.bio.adapters.MainAdapter
import com.galdazo.stella.bio.await
import com.galdazo.stella.bio.cloud.DataService
import com.galdazo.stella.bio.driver.SingleChannelStatus
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server = CloudServer()
    private lateinit var data: DataService

    @Before
    fun setUp() {
        Realm.deleteRealm(Realm.getDefaultConfiguration())
        System.setProperty("stella.cloud.url", server.start(0))
        data = AppHost.start(app)[DataService::class.java] as DataService
        var done: Any? = null
        // Waits on success and error alike, so a failed login shows up in the tests that need its
        // data rather than here.
        data.login("patient@cloud.example", "stella").subscribe({ done = it }, { done = it })
        await("login") { done }
    }

    @After
    fun tearDown() = server.stop()

    /**
     * setup runs the activity through create, start and resume before returning it.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent = Intent(app, type)): T =
            Robolectric.buildActivity(type, intent).setup().get()

    /**
     * Lays the list out at 1080 by up to 20000 pixels so that it creates the rows that fit. Each
     * row's title, or its section name for section headers, is then read, and rows with neither
     * are skipped.
     */
    private fun texts(list: RecyclerView): List<String> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.childCount).map { list.getChildAt(it) }
                .mapNotNull { (it.findViewById<TextView>(R.id.title) ?: it.findViewById(R.id.section_name))?.text?.toString() }
    }

    @Test
    fun launcherLeadsThroughTheSplashToTheMainScreenWithItsSections() {
        // Built on the launch intent the package manager gives for this app, as a launcher would
        // be.
        val start = Robolectric.buildActivity(StartActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        // StartActivity finishes straight away after starting the splash.
        assertTrue(start.isFinishing)
        val splashIntent = shadowOf(app).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, splashIntent.component!!.className)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, splashIntent).setup().get()
        // The splash moves on later, so its next start is polled; nextStartedActivity is null
        // until then.
        val mainIntent = await("the splash to move on") { shadowOf(splash).nextStartedActivity }
        assertEquals(MainActivity::class.java.name, mainIntent.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, mainIntent).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.main_list)
        // Waits until rows from the server appear: a training, and the message row matched by the
        // text 0.15.0.
        val rows = await("trainings and messages") { texts(list).takeIf { it.contains("Pelvic floor, week 1") && it.contains("0.15.0") } }
        assertTrue(rows.containsAll(listOf("Exercises", "Signal chart", "Fly game", "Games", "Arcade Runner", "Trainings", "Messages")))
    }

    @Test
    fun eachScreenOpensOnItsCallersIntentWithItsKeyViews() {
        var trainings: Any? = null
        // Polled until a non-empty list arrives, because screens below open training t1.
        data.getTrainings().subscribe { if (it.isNotEmpty()) trainings = it }
        await("stored trainings") { trainings }
        // Each pair is a start intent, with the extras its callers pass, and a view that its
        // screen must contain.
        val screens = listOf(
                Intent(app, LoginActivity::class.java).putExtra("fromMain", true) to R.id.register_button,
                Intent(app, TrainingActivity::class.java).putExtra("training", "t1") to R.id.exercise_list,
                Intent(app, ExerciseActivity::class.java).putExtra("training", "t1").putExtra("exercise", 0) to R.id.browser,
                Intent(app, ExternalActivity::class.java).setAction("support") to R.id.web_view,
                Intent(app, SignalActivity::class.java) to R.id.chart_switcher,
                Intent(app, DeviceActivity::class.java) to R.id.channels,
                Intent(app, CalibrationActivity::class.java).putExtra("step", 1) to R.id.data_chart,
                Intent(app, ChannelConfigActivity::class.java).putExtra("step", 1).putExtra("profile", "default") to R.id.key_list,
                BioFeedbackActivity.getStartIntent(app) to R.id.channels_list,
                Intent(app, ControlsCalibrationActivity::class.java).putExtra("app_profile", BioFeedbackActivity.getStartIntent(app).getSerializableExtra("app_profile"))
                        .putExtra("channels", linkedMapOf("signal" to 0)) to R.id.time_counter,
                Intent(app, EventMappingActivity::class.java) to R.id.profile_select,
                BioFeedbackActivity.getTestStartIntent(app) to R.id.panels,
                FlyGameActivity.getStartTestIntent(app) to R.id.game_view,
                Intent(app, CustomBiofeedbackActivity::class.java) to R.id.work,
                Intent(app, AllTrainingsActivity::class.java) to R.id.main_list,
                Intent(app, AppSelectorActivity::class.java) to R.id.app_list)
        for ((intent, view) in screens) {
            // The class comes from the intent's component, so intents built by the factory methods
            // need no separate type.
            val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            val controller = Robolectric.buildActivity(type, intent).setup()
            assertNotNull(type.simpleName, controller.get().findViewById<View>(view))
            // Each screen is paused, stopped and destroyed before the next one is built.
            controller.pause().stop().destroy()
        }
        // A training that is not stored leaves its exercise screen nothing to show.
        val unknown = Robolectric.buildActivity(ExerciseActivity::class.java, Intent(app, ExerciseActivity::class.java)
                .putExtra("training", "t9").putExtra("exercise", 0)).setup().get()
        // t9 matches no stored training; the screen finishes asynchronously, hence the await.
        await("the exercise screen of an unknown training to close") { unknown.isFinishing.takeIf { it } }
    }

    @Test
    fun externalPagesOpenAndTheirPageClosesThem() {
        // The register action picks which page is loaded and which title is shown.
        val register = Robolectric.buildActivity(ExternalActivity::class.java, Intent(app, ExternalActivity::class.java).setAction("register")).setup().get()
        val web = register.findViewById<android.webkit.WebView>(R.id.web_view)
        assertEquals("https://app.vendor.example/register", shadowOf(web).lastLoadedUrl)
        assertEquals(register.getString(R.string.registration_title), register.title)
        // The page loads though one of its icons is missing.
        val client = shadowOf(web).webViewClient
        val icon = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://app.vendor.example/favicon.ico")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        client.onPageStarted(web, shadowOf(web).lastLoadedUrl, null)
        client.onReceivedHttpError(web, icon, WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null, null))
        client.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        assertEquals(View.VISIBLE, web.visibility)
        val external = shadowOf(web).getJavascriptInterface("external")
        // closeBrowser is invoked by reflection, as the page's script would call it through the
        // external interface.
        external.javaClass.getMethod("closeBrowser").apply { isAccessible = true }.invoke(external)
        assertTrue(register.isFinishing)
        // Without an action, the screen finishes at once.
        assertTrue(Robolectric.buildActivity(ExternalActivity::class.java, Intent(app, ExternalActivity::class.java)).setup().get().isFinishing)
    }

    @Test
    fun listsCountAndReportTheirRowsAsTheyHoldThem() {
        // A plain Activity serves as the adapters' context.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertEquals(0, MainAdapter(activity).itemCount)

        val channels = ChannelsAdapter(activity, 2)
        val inserted = ArrayList<Int>()
        // Only insertions are recorded, so rows that change in place are not counted.
        channels.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { inserted += positionStart }
        })
        // Two channels fill the two slots, a third is appended; after a clear, one channel takes the
        // no-channels row and an empty slot is appended.
        for (ch in 3..5) channels.setChannelState(SingleChannelStatus(ch).apply { positiveConnected = true })
        channels.clearChannels()
        channels.setChannelState(SingleChannelStatus(3).apply { positiveConnected = true })
        // An insert at 2 for the third channel, and an insert at 1 for the empty slot after the
        // clear. Filling the slots and taking over the no-channels row raise no insert.
        assertEquals(listOf(2, 1), inserted)
    }
}
