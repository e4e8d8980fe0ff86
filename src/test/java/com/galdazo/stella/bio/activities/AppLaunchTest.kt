/*
 * Robolectric tests of launching a muscle-controlled game and of editing its key mapping, run
 * against the services that AppHost.start returns by class, a CloudServer, and an EmgDevice whose
 * signal is a function of channel and time. The launch test walks the start dialog through login,
 * keyboard enabling and selection, the overlay permission and device connection. It then checks
 * that the game starts and that a contraction on channel 0 reaches the game as an Up key. The
 * other tests cover the store offer for a game that isn't installed, and storing a channel's mode
 * and keys edited through the mapping screens.
 */
package com.galdazo.stella.bio.activities

import android.app.Activity
import android.app.Dialog
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ListView
import android.widget.TextView
import com.galdazo.stella.bio.R
import com.galdazo.stella.bio.await
import com.galdazo.stella.bio.cloud.DataService
import com.galdazo.stella.bio.driver.DeviceService
import com.galdazo.stella.bio.driver.calibration.ChannelCalibration
import com.galdazo.stella.bio.events.EventDispatcherService
import com.galdazo.stella.bio.keys.KeyboardEmulatorService
import com.galdazo.stella.bio.profiles.AppProfileCalibration
import com.galdazo.stella.bio.profiles.KeyMode
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import standin.AppHost
import standin.CloudServer
import standin.EmgDevice
import standin.FocusedApp

@RunWith(RobolectricTestRunner::class)
class AppLaunchTest {

    private val app = RuntimeEnvironment.getApplication()
    private val game = "com.example.arcade"
    private val server = CloudServer()
    // Channel 0 rests for a second, then contracts for a second.
    private val device = EmgDevice(app, 0x03) { ch, t -> if (ch == 0 && t % 2000 >= 1000) 200 else 20 }
    private lateinit var services: Map<Class<out Service>, Service>
    /**
     * Looked up on each access, because services is only assigned in setUp.
     */
    private val dispatcher get() = services[EventDispatcherService::class.java] as EventDispatcherService

    @Before
    fun setUp() {
        // Deletes the Realm before each test, so data stored by an earlier test can't affect this
        // one.
        Realm.deleteRealm(Realm.getDefaultConfiguration())
        // Set before AppHost.start, so the services started next see this server's URL.
        System.setProperty("stella.cloud.url", server.start(0))
        services = AppHost.start(app)
    }

    @After
    fun tearDown() {
        device.stop()
        server.stop()
    }

    /** The game, installed with a launcher activity, as the phone's package manager holds it. */
    private fun installGame() {
        // Registers both a PackageInfo and a launcher ResolveInfo, so the game counts as installed
        // and its launch intent resolves to $game.Main, the class the launch test expects later.
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = game; applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = game; name = "$game.App" } })
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(game),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = game; name = "$game.Main" } })
    }

    /**
     * Null unless the latest dialog is still showing, so await keeps polling until the next
     * requirement's dialog is up.
     */
    private fun dialogText() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /**
     * Drains started activities until one has a class name, action or package equal to type.
     * Intents started before the match are dropped, so a later call can't find them.
     */
    private fun started(type: String) = await(type) { generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == type || it.action == type || it.`package` == type } }

    @Test
    fun launchAsksForEachRequirementThenStartsTheGameWhoseKeysFollowTheMuscle() {
        // Installed first, so the start dialog offers launch and hides the install button, as
        // asserted below.
        installGame()
        // Stores calibrations for the game's up and down controls with rmsMin 20 and rmsMax 200,
        // the device's rest and contraction levels.
        dispatcher.storeCalibration(dispatcher.getAppProfile(game)!!, AppProfileCalibration().apply {
            calibrateChannel("up", ChannelCalibration(0).apply { rmsMin = 20f; rmsMax = 200f })
            calibrateChannel("down", ChannelCalibration(1).apply { rmsMin = 20f; rmsMax = 200f })
        })
        // Channel 0 is mapped to SINGLE presses of DPAD_UP, the key the final await looks for.
        dispatcher.getChannelConfig(game, 0).apply { mode = KeyMode.SINGLE; keyCodes.add(KeyEvent.KEYCODE_DPAD_UP) }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val data = services[DataService::class.java] as DataService
        // Waits for the main screen's anonymous login and then logs out, so launching has to pass
        // through the login requirement.
        await("the main screen's anonymous login") { data.isLogged().takeIf { it } }
        data.logout()

        val list = main.findViewById<RecyclerView>(R.id.main_list)
        // A RecyclerView adds no children until it is measured and laid out. Each poll therefore
        // lays it out at 1080 wide and up to 20000 tall until the game's row appears.
        val row = await("the game row") {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
            list.layout(0, 0, 1080, 20000)
            (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.title)?.text == "Arcade Runner" }
        }
        row.performClick()
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        val launch = dialog.findViewById<View>(R.id.launch_button)
        // Waits for launch to become enabled before reading the dialog's fields.
        await("the dialog filled") { launch.isEnabled.takeIf { it } }
        assertEquals("Arcade Runner", dialog.findViewById<TextView>(R.id.app_name).text)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.install_button).visibility)
        // From here each requirement is met only after its prompt shows, and the next prompt shows
        // that the previous one was accepted.
        launch.performClick()

        // Signed in
        started(LoginActivity::class.java.name)
        var user: Any? = null
        // login emits the user to the subscriber, and await polls until it is set.
        data.login("patient@cloud.example", "stella").subscribe { user = it }
        await("login") { user }
        // Keyboard enabled, then selected
        await("enable keyboard") { dialogText()?.takeIf { it == main.getString(R.string.enable_keyboard) } }
        // Its id is what gets written as the default input method below, so the keyboard counts as
        // selected.
        val keyboardInfo = InputMethodInfo(app.packageName, KeyboardEmulatorService::class.java.name, "StellaBio", null)
        // Enabling the keyboard is followed by the select prompt that is awaited next.
        shadowOf(app.getSystemService(InputMethodManager::class.java)).setEnabledInputMethodInfoList(listOf(keyboardInfo))
        await("select keyboard") { dialogText()?.takeIf { it == main.getString(R.string.select_keyboard) } }
        Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, keyboardInfo.id)
        // Overlay permission
        started(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
        // Granting the overlay permission after the settings screen opens leads to the prompt to
        // connect the device.
        ShadowSettings.setCanDrawOverlays(true)
        // Device connected; then a calibrated channel connected
        await("connect the device") { dialogText()?.takeIf { it == main.getString(R.string.please_connect_dev_descr) } }
        // Not yet in the app while the device is missing; the flag is checked again after the game
        // starts.
        assertFalse(EventDispatcherService.isInApp())
        device.plugIn()
        // Called directly with a null intent and startId 1. Nothing in this test delivers the
        // service start the way AppHost.deliverStarts does in DeviceScreensTest.
        services[DeviceService::class.java]!!.onStartCommand(null, 0, 1)

        // The game's own start, matched by its package, shows that every requirement was met.
        val gameStart = started(game)
        assertEquals("$game.Main", gameStart.component!!.className)
        assertTrue(EventDispatcherService.isInApp())

        // A keyboard service built on its own. FocusedApp collects in keys the events that reach
        // the game through this keyboard.
        val keyboard = Robolectric.buildService(KeyboardEmulatorService::class.java).create().get()
        val focused = FocusedApp(game).also { it.focus(keyboard) }
        // Reads keys under their monitor, so the poll never iterates the list while events are
        // being added. Contractions recur every two seconds, well within await's default 15
        // seconds.
        await("a contraction typed as Up") { synchronized(focused.keys) { focused.keys.firstOrNull { it.keyCode == KeyEvent.KEYCODE_DPAD_UP && it.action == KeyEvent.ACTION_DOWN } } }
    }

    @Test
    fun aGameThatIsNotInstalledIsOfferedForInstall() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // getAppProfile is null until the dispatcher holds its profiles, so this await also waits
        // for the services to be ready.
        await("services") { dispatcher.getAppProfile(game) }
        // The dialog is built directly on the profile, without going through the main list.
        val dialog = com.galdazo.stella.bio.dialogs.AppStartDialog(main)
        dialog.setProfile(dispatcher.getAppProfile(game)!!)
        dialog.show()
        val install = ShadowDialog.getLatestDialog().findViewById<View>(R.id.install_button)
        // Install shows only after the dialog has checked the package, hence the await.
        await("install offered") { install.takeIf { it.visibility == View.VISIBLE } }
        install.performClick()
        val store = started(Intent.ACTION_VIEW)
        assertEquals("market://details?id=$game", store.dataString)
        // Destroyed explicitly, because the test created the dialog itself.
        dialog.destroy()
    }

    @Test
    fun keyMappingEditedInChannelConfigIsStored() {
        installGame()
        val mapping = Robolectric.buildActivity(EventMappingActivity::class.java).setup().get()
        // profiles is empty until the screen's dispatcher is bound; reading it earlier would see
        // no profiles.
        await("dispatcher bound") { dispatcher.profiles.takeIf { it.isNotEmpty() } }

        // Add the game's profile through the app selector.
        mapping.findViewById<View>(R.id.add_button).performClick()
        // Pops the request made by the add button. Its intent is handed back unchanged in
        // receiveResult, so the mapping screen matches the result to the request.
        val toSelector = shadowOf(mapping).nextStartedActivityForResult
        val selector = Robolectric.buildActivity(AppSelectorActivity::class.java, toSelector.intent).setup().get()
        val apps = selector.findViewById<ListView>(R.id.app_list)
        // The game's row is found by package name rather than by a fixed position.
        val position = (0 until apps.adapter.count).first { (apps.adapter.getItem(it) as com.galdazo.stella.bio.adapters.AppListAdapter.AppInfo).packageName == game }
        // A click picks the app and finishes the selector with its result, which is checked next.
        apps.performItemClick(null, position, 0)
        assertTrue(selector.isFinishing)
        // Delivers the selector's result to the mapping screen as RESULT_OK; after that the game
        // has a profile.
        shadowOf(mapping).receiveResult(toSelector.intent, Activity.RESULT_OK, shadowOf(selector).resultIntent)
        assertTrue(dispatcher.profiles.contains(game))

        // Channel 2 of that profile: hold Space.
        val rows = mapping.findViewById<android.widget.LinearLayout>(R.id.channels)
        // Rows follow channel order, so child 2 is channel 2, the channel read back below.
        rows.getChildAt(2).findViewById<View>(R.id.config_button).performClick()
        val toConfig = shadowOf(mapping).nextStartedActivityForResult
        // The request names the profile being edited by the game's package.
        assertEquals(game, toConfig.intent.getStringExtra("profile"))
        val config = Robolectric.buildActivity(ChannelConfigActivity::class.java, toConfig.intent).setup().get()
        // Hold mode, then Space from the key list, then save; the saved config comes back through
        // the result delivered afterwards.
        config.findViewById<View>(R.id.hold_mode).performClick()
        val keys = config.findViewById<ListView>(R.id.key_list)
        // Key items hold a keyCode object, and its code is compared with the int constant.
        val space = (0 until keys.adapter.count).first { (keys.adapter.getItem(it) as com.galdazo.stella.bio.adapters.KeyListAdapter.KeyItem).keyCode.code == KeyEvent.KEYCODE_SPACE }
        keys.performItemClick(null, space, 0)
        config.findViewById<View>(R.id.save_button).performClick()
        shadowOf(mapping).receiveResult(toConfig.intent, Activity.RESULT_OK, shadowOf(config).resultIntent)

        // Both the stored config and the row title reflect the edit. key_info is formatted with
        // the key's label and the mode name.
        assertEquals(KeyMode.HOLD, dispatcher.getChannelConfig(game, 2).mode)
        assertEquals(listOf(KeyEvent.KEYCODE_SPACE), dispatcher.getChannelConfig(game, 2).keyCodes)
        assertEquals(mapping.getString(R.string.key_info, "Space", "HOLD"), rows.getChildAt(2).findViewById<TextView>(R.id.channel_title).text)

        // Remove it again, once the spinner shows it.
        val spinner = mapping.findViewById<android.widget.Spinner>(R.id.profile_select)
        // Removal acts on the spinner's selection, so it waits until the game is selected there.
        await("the game selected") { spinner.takeIf { (it.selectedItem as com.galdazo.stella.bio.adapters.AppListAdapter.AppInfo).packageName == game } }
        mapping.findViewById<View>(R.id.remove_button).performClick()
        (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        await("the profile removed") { (!dispatcher.profiles.contains(game)).takeIf { it } }
    }
}
