/*
 * Lets the user pair each control of an app profile with a device channel before calibration.
 * onCreate binds the event dispatcher service, whose connection then binds the device service, and
 * only that second connection runs setupUi, so both services are in place when the lists are
 * built. setupUi loads the profile, fills the channel list from live channel statuses or from
 * saved state, and registers a listener that keeps the list and prompts in step with the device.
 * Dragging rows reorders channels against the fixed controls list, checkChannelSelection gates the
 * calibrate button, and openCalibration passes the position-matched mapping to
 * ControlsCalibrationActivity.
 */
package com.galdazo.stella.bio.activities

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.os.Bundle
import android.os.IBinder
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.galdazo.stella.bio.R
import com.galdazo.stella.bio.adapters.ChannelsAdapter
import com.galdazo.stella.bio.adapters.ControlsSelectorListAdapter
import com.galdazo.stella.bio.cloud.BiofeedbackConfig
import com.galdazo.stella.bio.driver.ChannelsStatus
import com.galdazo.stella.bio.driver.DefaultDeviceStateListener
import com.galdazo.stella.bio.driver.DeviceInfo
import com.galdazo.stella.bio.driver.DeviceService
import com.galdazo.stella.bio.driver.DeviceServiceLocalBinder
import com.galdazo.stella.bio.driver.DeviceStateListener
import com.galdazo.stella.bio.driver.IDeviceService
import com.galdazo.stella.bio.driver.SingleChannelStatus
import com.galdazo.stella.bio.events.EventDispatcherService
import com.galdazo.stella.bio.profiles.AppProfile
import com.galdazo.stella.bio.profiles.AppProfileCalibration

import java.io.Serializable

class ChannelSelectorActivity : AppCompatActivity() {

    private var deviceService: IDeviceService? = null
    private var eventDispatcher: EventDispatcherService? = null
    private var deviceStateListener: DeviceStateListener? = null
    private var controlsAdapter: ControlsSelectorListAdapter? = null
    private var channelsAdapter: ChannelsAdapter? = null
    /**
     * Set when the event dispatcher connects, just before the device service bind is requested;
     * onDestroy unbinds the device connection only when this is true.
     */
    private var deviceServiceBound = false
    private var calibration: AppProfileCalibration? = null
    private var biofeedbackConfig: BiofeedbackConfig? = null
    private var appProfile: AppProfile? = null
    /**
     * Limits the drag hint toast to one showing per activity instance.
     */
    private var hintShown = false

    /**
     * Allows vertical dragging only, with no swipe directions, so rows can be reordered but not
     * dismissed.
     */
    private val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
        }

        override fun onMove(recyclerView: RecyclerView?, source: RecyclerView.ViewHolder?, target: RecyclerView.ViewHolder?): Boolean {
            // Moves the channel from the dragged row's position to the target position, then
            // re-evaluates the calibrate button; returning true tells ItemTouchHelper that the
            // move was applied.
            channelsAdapter?.let {
                it.move(source?.adapterPosition, target?.adapterPosition)
                checkChannelSelection()
            }
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder?, direction: Int) {

        }

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            // A dragged row turns grey, and any other action state turns it yellow.
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                viewHolder?.itemView?.setBackgroundColor(Color.LTGRAY)
            } else {
                viewHolder?.itemView?.setBackgroundColor(Color.YELLOW)
            }
            super.onSelectedChanged(viewHolder, actionState)
        }

        override fun clearView(recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?) {
            // Runs when the interaction ends and removes whichever highlight onSelectedChanged
            // set.
            viewHolder?.itemView?.setBackgroundColor(Color.TRANSPARENT)
            super.clearView(recyclerView, viewHolder)
        }
    })

    private fun showConnectDevicePrompt() {
        findViewById<TextView>(R.id.current_title).setText(R.string.please_connect_dev_title)
        findViewById<TextView>(R.id.explanation).setText(R.string.please_connect_dev_descr)
        val calibrateButton = findViewById<Button>(R.id.calibrate_button)
        // Calibration needs a device, so the button is disabled here; only checkChannelSelection
        // turns it back on.
        calibrateButton.isEnabled = false
    }

    private fun showSelectElectrodesPrompt() {
        findViewById<TextView>(R.id.current_title).setText(R.string.select_electrodes_title)
        findViewById<TextView>(R.id.explanation).setText(R.string.select_electrodes_expl)
    }

    private fun setupUi() {
        val linearLayoutManager = LinearLayoutManager(applicationContext)
        findViewById<RecyclerView>(R.id.channels_list).layoutManager = linearLayoutManager
        findViewById<RecyclerView>(R.id.channels_list).itemAnimator = DefaultItemAnimator()
        itemTouchHelper.attachToRecyclerView(findViewById(R.id.channels_list))
        findViewById<RecyclerView>(R.id.channels_list).addItemDecoration(
            DividerItemDecoration(
                this,
                linearLayoutManager.getOrientation()
            )
        )
        // Show the "long press to move" hint once, on the first touch of the list
        findViewById<RecyclerView>(R.id.channels_list).setOnTouchListener { _, _ ->
            if (!hintShown) {
                Toast.makeText(this@ChannelSelectorActivity, R.string.long_press_to_move, Toast.LENGTH_SHORT).show()
                hintShown = true
            }
            // Returning false leaves the touch unconsumed, so scrolling and long-press dragging
            // still work.
            false
        }

        biofeedbackConfig = intent.getParcelableExtra<BiofeedbackConfig?>("biofeedback")
        // The profile comes either from an id looked up through the event dispatcher, which is
        // bound before setupUi can run, or as a serialized extra when no id is passed.
        val appProfileId = intent.getStringExtra("app_profile_id")
        appProfile = if (appProfileId == null) {
            intent.getSerializableExtra("app_profile") as AppProfile?
        } else {
            eventDispatcher?.getAppProfile(appProfileId)
        }
        if (appProfile != null) {
            controlsAdapter = ControlsSelectorListAdapter(this, appProfile!!)
            findViewById<RecyclerView>(R.id.controls_list).adapter = controlsAdapter
            val linearLayoutManager = LinearLayoutManager(applicationContext)
            findViewById<RecyclerView>(R.id.controls_list).layoutManager = linearLayoutManager
            findViewById<RecyclerView>(R.id.controls_list).addItemDecoration(
                DividerItemDecoration(
                    this,
                    linearLayoutManager.getOrientation()
                )
            )

            // A stored calibration, if any, decides which device channel each control was last
            // paired with.
            calibration = eventDispatcher?.getCalibration(appProfile!!)

            // A non-null adapter at this point was restored from saved state in onCreate, so the
            // saved order and selection are kept instead of being rebuilt.
            if (channelsAdapter == null) {
                channelsAdapter = ChannelsAdapter(this, appProfile!!.controls.size)
                val channelsMap = deviceService?.channelsStatus?.channels?.associateBy { it.channel }
                // Builds one entry per control, in profile order. Each entry takes the
                // calibration's channel for that control id, or the control's own channel when
                // there is no calibration, and looks it up in the current statuses, keeping it
                // only if it is connected. Example: controls on channels 1 and 2, with only 1
                // connected, give [status of 1, null].
                channelsAdapter!!.initWithStatuses(appProfile!!.controls.values.map { control ->
                    if (calibration != null) {
                        val calibrationItem = calibration?.channels?.get(control.id)
                        calibrationItem?.channel?.let { channelsMap?.get(it) }
                    } else {
                        channelsMap?.get(control.channel)
                    }?.takeIf { it.connected }
                })
            }
            findViewById<RecyclerView>(R.id.channels_list).adapter = channelsAdapter
        }

        // Picks the prompt from the device state at this moment; the listener below updates it
        // later.
        if (deviceService?.isConnected == true) {
            showSelectElectrodesPrompt()
        } else {
            showConnectDevicePrompt()
        }

        deviceStateListener = object : DefaultDeviceStateListener() {
            override fun onChannelStatusChanged(channelsStatus: ChannelsStatus) {
                // Pushes each channel's new state into the list, then re-checks the button, since
                // connections may have come or gone.
                channelsAdapter?.apply {
                    channelsStatus.channels.forEach { setChannelState(it) }
                    checkChannelSelection()
                }
            }

            override fun onConnected(info: DeviceInfo) {
                showSelectElectrodesPrompt()
            }

            override fun onDisconnected() {
                showConnectDevicePrompt()
                // Also asks the adapter to clear its channels, alongside the connect prompt that
                // disables the button.
                channelsAdapter?.clearChannels()
            }
        }

        // The listener is unregistered again in onDestroy.
        deviceService?.registerStateListener(deviceStateListener)
    }

    private fun openCalibration() {
        val intent = Intent(this, ControlsCalibrationActivity::class.java)
        val selectedChannels = channelsAdapter?.getSelectedChannels()
        // Maps each control key to the channel selected at the same position; unselected ones are skipped
        val channels = LinkedHashMap<String, Int>()
        // Position i in the selection pairs with the i-th control entry, the same order the
        // adapter was built in from controls.values. Example: controls {a, b} with selections [4,
        // null] give {a=4}.
        appProfile?.controls?.entries?.forEachIndexed { index, controlData ->
            selectedChannels?.get(index)?.let { channels[controlData.key] = it }
        }
        intent.putExtra("channels", channels)

        intent.putExtra("app_profile", appProfile)
        biofeedbackConfig?.let {
            intent.putExtra("biofeedback", it)
        }
        startActivity(intent)
        // Finishing removes this screen from the back stack, so going back from calibration does
        // not return here.
        this@ChannelSelectorActivity.finish()
    }

    fun checkChannelSelection() {
        val calibrateButton = findViewById<Button>(R.id.calibrate_button)

        val selectedChannels = channelsAdapter?.getSelectedChannels()?.filterNotNull()

        // The elvis operator binds tighter than >, so a null adapter counts as zero. The button is
        // enabled once at least one control has a channel.
        if (selectedChannels?.size ?: 0 > 0) {
            calibrateButton.isEnabled = true
        } else {
            calibrateButton.isEnabled = false
        }
    }

    private val eventServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, binder: IBinder) {
            // The device service bind waits for this connection so that setupUi, which runs from
            // the device connection, can read profiles and calibrations.
            eventDispatcher = (binder as EventDispatcherService.LocalBinder).service
            deviceServiceBound = true
            bindService(Intent(this@ChannelSelectorActivity, DeviceService::class.java), deviceServiceConnection, Context.BIND_AUTO_CREATE)
        }

        override fun onServiceDisconnected(componentName: ComponentName) {

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_channel_selector)
        findViewById<Button>(R.id.calibrate_button).setOnClickListener { openCalibration() }
        // Restores the channel list saved by onSaveInstanceState; when it is present, setupUi
        // keeps it instead of building one from live statuses.
        channelsAdapter = (savedInstanceState?.getSerializable("channels") as MutableList<SingleChannelStatus?>?)?.let { channels ->
            ChannelsAdapter(this, channels)
        }

        bindService(Intent(this, EventDispatcherService::class.java), eventServiceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the listener that setupUi registered before the services are unbound.
        deviceService?.unregisterStateListener(deviceStateListener)
        if (deviceServiceBound) unbindService(deviceServiceConnection)
        unbindService(eventServiceConnection)
    }

    private val deviceServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, binder: IBinder) {
            deviceService = (binder as DeviceServiceLocalBinder).service
            // UI setup happens here, once both services are bound; a later reconnection runs it
            // again.
            setupUi()
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            // Later calls through deviceService use safe calls, so they are skipped while it is
            // null.
            deviceService = null
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        channelsAdapter?.let { adapter ->
            adapter.getStatuses()?.let {
                // Stores the adapter's statuses under the key that onCreate reads back.
                outState?.putSerializable("channels", it.toMutableList() as Serializable)
            }
        }
    }
}
