/*
 * Builds the home list from four adapter sections in a fixed order: built-in exercises, installed
 * apps with profiles, trainings and messages. onCreate fills the built-in section and binds three
 * services, and each connection callback fills its own part. DataService logs in anonymously if
 * needed, loads the trainings and checks for a newer version. EventDispatcherService supplies the
 * external app profiles, and DeviceService gets a notifications controller registered as its state
 * listener. Service references stay null until their connection arrives. onDestroy releases the
 * dialog, the listener and all three bindings.
 */
package com.galdazo.stella.bio.activities

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import com.galdazo.stella.bio.R
import com.galdazo.stella.bio.adapters.AppSection
import com.galdazo.stella.bio.adapters.InternalApp
import com.galdazo.stella.bio.adapters.InternalAppsSection
import com.galdazo.stella.bio.adapters.MainAdapter
import com.galdazo.stella.bio.adapters.Message
import com.galdazo.stella.bio.adapters.MessageSection
import com.galdazo.stella.bio.adapters.TrainingsSection
import com.galdazo.stella.bio.cloud.DataService
import com.galdazo.stella.bio.dialogs.AppStartDialog
import com.galdazo.stella.bio.driver.DeviceService
import com.galdazo.stella.bio.driver.DeviceServiceLocalBinder
import com.galdazo.stella.bio.driver.IDeviceService
import com.galdazo.stella.bio.events.EventDispatcherService
import com.galdazo.stella.bio.notifications.NotificationsController
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The main screen: the app's own exercises, the games, the trainings and messages in one list.
 */
class MainActivity : AppCompatActivity() {

    private val tag = javaClass.simpleName
    private val adapter by lazy { MainAdapter(this) }
    /**
     * Created in onCreate before appSection, which needs it. onActivityResult and onDestroy also
     * use it.
     */
    private lateinit var startDialog: AppStartDialog
    private lateinit var appSection: AppSection
    private val trainingsSection by lazy { TrainingsSection(this) }
    private val messageSection by lazy { MessageSection(this) }

    /**
     * Null until the data connection arrives, and loadTrainings does nothing before then.
     */
    private var dataService: DataService? = null
    private var deviceService: IDeviceService? = null
    private var notifications: NotificationsController? = null
    /**
     * Makes sendStartData run once per launch. A reconnect within the same instance skips it, and
     * onCreate sets the flag when the activity is restored from saved state.
     */
    private var startDataSent = false

    private val dataConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val dataService = (service as DataService.CloudLocalBinder).service
            this@MainActivity.dataService = dataService
            // Trainings load only once a login exists. If the anonymous login fails, the error is
            // logged and the trainings stay unloaded.
            if (!dataService.isLogged()) {
                dataService.anonymousLogin().subscribe({ loadTrainings() }, { Log.e(tag, "Anonymous login error", it) })
            } else {
                loadTrainings()
            }
            dataService.getVersion().observeOn(AndroidSchedulers.mainThread()).subscribe({
                // Example with this build's 122: latest 125 with must-update 120 gives the
                // new-version message, and must-update 123 gives the must-update one. Latest 122
                // adds nothing.
                if (it.latestVersionCode > VERSION_CODE) {
                    // A missing version name is shown as empty text instead of null.
                    messageSection.add(Message(it.latestVersionName ?: "", getString(
                            if (it.mustUpdateCode > VERSION_CODE) R.string.must_update else R.string.new_version)))
                    adapter.notifyDataSetChanged()
                }
            }, { Log.e(tag, "Version check error", it) })
            if (!startDataSent) {
                startDataSent = true
                dataService.sendStartData()
            }
        }

        override fun onServiceDisconnected(className: ComponentName) {
        }
    }

    private val eventConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val profiles = (service as EventDispatcherService.LocalBinder).service.appProfiles
            // Only profiles not flagged internal are listed, and they replace whatever the section
            // held.
            appSection.replace(profiles.filter { !it.internal })
            adapter.notifyDataSetChanged()
        }

        override fun onServiceDisconnected(className: ComponentName) {
        }
    }

    private val deviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val deviceService = (service as DeviceServiceLocalBinder).service
            this@MainActivity.deviceService = deviceService
            // The controller is kept so that onDestroy can unregister it from the same service and
            // hide it.
            notifications = NotificationsController(this@MainActivity, deviceService).also {
                deviceService.registerStateListener(it)
            }
        }

        override fun onServiceDisconnected(className: ComponentName) {
        }
    }

    private fun loadTrainings() {
        // Without a data service the call chain stops at null and nothing loads. Results are
        // applied on the main thread because they change the list.
        dataService?.getTrainings()?.observeOn(AndroidSchedulers.mainThread())?.subscribe({
            trainingsSection.replace(it)
            adapter.notifyDataSetChanged()
        }, { Log.e(tag, "Trainings load error", it) })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        startDialog = AppStartDialog(this)
        appSection = AppSection(this, startDialog)
        val internalApps = InternalAppsSection(this)
        internalApps.add(InternalApp({ startActivity(Intent(this, SignalActivity::class.java)) },
                R.string.signal_chart, R.string.signal_chart_descr, R.drawable.ic_show_chart_black_48dp))
        internalApps.add(InternalApp({ startActivity(Intent(this, DeviceActivity::class.java)) },
                R.string.device_title, R.string.device_descr, R.mipmap.ic_launcher))
        internalApps.add(InternalApp({ startActivity(BioFeedbackActivity.getStartIntent(this)) },
                R.string.biofeedback_title, R.string.biofeedback_descr, R.drawable.ic_videogame_asset_black_48dp))
        internalApps.add(InternalApp({ startActivity(BioFeedbackActivity.getStartIntentForGlazer(this)) },
                R.string.glazer_test, R.string.glazer_test_descr, R.drawable.ic_videogame_asset_black_48dp))
        internalApps.add(InternalApp({ startActivity(BioFeedbackActivity.getTestStartIntent(this)) },
                R.string.biofeedback_test_title, R.string.biofeedback_test_descr, R.drawable.ic_videogame_asset_black_48dp))
        internalApps.add(InternalApp({ startActivity(FlyGameActivity.getStartIntent(this)) },
                R.string.fly_game_title, R.string.fly_game_descr, R.drawable.ic_videogame_asset_black_48dp))
        internalApps.add(InternalApp({ startActivity(FlyGameActivity.getStartTestIntent(this)) },
                R.string.fly_game_test_title, R.string.fly_game_test_descr, R.drawable.ic_videogame_asset_black_48dp))
        internalApps.add(InternalApp({ startActivity(Intent(this, CustomBiofeedbackActivity::class.java)) },
                R.string.custom_biofeedback_title, R.string.custom_biofeedback_descr, R.drawable.ic_videogame_asset_black_48dp))

        // The order of adding is the order in which the sections appear in the list.
        adapter.addSection(internalApps)
        adapter.addSection(appSection)
        adapter.addSection(trainingsSection)
        adapter.addSection(messageSection)

        val list = findViewById<RecyclerView>(R.id.main_list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter

        // True after a restore, such as a configuration change, so the start data goes out only on
        // a fresh launch.
        startDataSent = savedInstanceState != null
        bindService(Intent(this, DataService::class.java), dataConnection, Context.BIND_AUTO_CREATE)
        bindService(Intent(this, EventDispatcherService::class.java), eventConnection, Context.BIND_AUTO_CREATE)
        // The three connections may arrive in any order, so each callback touches only its own
        // section and fields. onDestroy releases all three bindings.
        bindService(Intent(this, DeviceService::class.java), deviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The string resource ids double as menu item ids, and onOptionsItemSelected matches on
        // them.
        menu.add(0, R.string.log_in_btn, 0, R.string.log_in_btn)
        menu.add(0, R.string.support_title, 0, R.string.support_title)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.string.log_in_btn -> startActivity(Intent(this, LoginActivity::class.java).putExtra("fromMain", true))
            R.string.support_title -> startActivity(Intent(this, ExternalActivity::class.java).setAction("support"))
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 0 is handed to the start dialog; other results are ignored here.
        if (requestCode == 0) startDialog.activityReturned()
    }

    override fun onDestroy() {
        // The listener is unregistered below while deviceService is still bound, before the unbind
        // calls.
        startDialog.destroy()
        notifications?.let {
            deviceService?.unregisterStateListener(it)
            // Unregistered, it would no longer hide on disconnect.
            it.hide()
        }
        unbindService(dataConnection)
        unbindService(eventConnection)
        unbindService(deviceConnection)
        super.onDestroy()
    }

    companion object {
        /**
         * This app's build number, which the version check compares with latestVersionCode and
         * mustUpdateCode.
         */
        private const val VERSION_CODE = 122
    }
}
