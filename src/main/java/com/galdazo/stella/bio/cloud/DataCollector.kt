/*
 * Collects EMG data and channel events for one exercise and passes them to the data service as
 * packed streams and events. select starts an exercise, reports the current channel connections
 * and calibration, replays stored calibration samples and installs a state listener. resume then
 * registers a frame listener that feeds raw and RMS values into packers kept per name and channel.
 * pause and finish unregister both listeners and flush the packers as final, and finish also stops
 * the exercise. The sending, paused and finished flags carry state between these calls, so select
 * has to come before resume.
 */
package com.galdazo.stella.bio.cloud

import android.util.Log
import com.galdazo.stella.bio.driver.ChannelsStatus
import com.galdazo.stella.bio.driver.DefaultDeviceStateListener
import com.galdazo.stella.bio.driver.DeviceStateListener
import com.galdazo.stella.bio.driver.IDeviceService
import com.galdazo.stella.bio.driver.data.ChannelData
import com.galdazo.stella.bio.driver.data.ChannelDataListener
import com.galdazo.stella.bio.profiles.AppProfile
import com.galdazo.stella.bio.profiles.AppProfileCalibration
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import java.util.TreeMap
import java.util.concurrent.TimeUnit

/**
 * Provides way for applications to send data to cloud server while exercise is in progress
 */
class DataCollector
/**
 * Constructor of DataCollector (internal use only)
 * @param dataService DataService instance
 * @param deviceService IDeviceService instance
 */
internal constructor(internal val dataService: DataService,
                     /**
                      * Device service instance
                      */
                     private val deviceService: IDeviceService) {
    // Both listener instances are kept so that pause, resume, finish and select can unregister or
    // re-register the same objects.
    private var dataListener: ChannelDataListener? = null
    private var stateListener: DeviceStateListener? = null

    // resume sets sending, and select and finish clear it; a frame that arrives while it is false
    // causes a final flush and detaches the frame listener.
    private var sending = false
    private var paused = false
    // Makes finish stop the exercise once per select; select clears it.
    private var finished = false
    // Start time in seconds, stamped on every flushed pack; set by select and replaced by resume
    // after a pause.
    private var timestamp: Long? = null
    // Last channel status reported; the state listener compares against it to skip unchanged
    // updates.
    private var channelsStatus: ChannelsStatus? = null

    // One packer per name and channel pair, searched linearly and emptied by select.
    private val packers = ArrayList<DataPacker>()

    // Field names are written in lower case with underscores, so positiveConnected is serialized
    // as positive_connected.
    internal val gson: Gson = GsonBuilder()
        .setExclusionStrategies(GsonExclusionStrategy())
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
    internal val tag: String = javaClass.simpleName

    // Built-in streams: raw samples in int32le and RMS values in float32le, both at a sampling
    // rate of 1000.
    private val rawPackerFactory: (Int) -> DataPacker = { channel ->
        DataPacker("emg.raw", channel, "int32le", 1000)
    }
    private val rmsPackerFactory: (Int) -> DataPacker = { channel ->
        DataPacker("emg.rms", channel, "float32le", 1000)
    }

    // Returns the packer whose name and channel both match, otherwise creates one with the factory
    // and keeps it; the first frame on channel 2 creates emg.raw/2 and emg.rms/2, and later frames
    // reuse them.
    private fun findOrCreatePacker(name: String, channel: Int, factory: (Int) -> DataPacker): DataPacker {
        for (i in packers.indices) {
            if (packers[i].name == name && packers[i].channel == channel) return packers[i]
        }
        val p = factory(channel)
        packers.add(p)
        return p
    }

    private fun startListening() {
        // Removes an earlier frame listener first, so one frame is not packed twice by two
        // listeners.
        if (dataListener != null) {
            deviceService.unregisterChannelDataListener(dataListener)
        }
        dataListener = object : ChannelDataListener {
            override fun onFrameReceived(data: ChannelData) {
                findOrCreatePacker("emg.raw", data.channel, rawPackerFactory).addData(data.value)
                findOrCreatePacker("emg.rms", data.channel, rmsPackerFactory).addData(data.rmsValue)
                // Flushes after every frame; once sending is off, the flush is final and the
                // listener removes itself.
                flush(!sending)
                if (!sending) {
                    deviceService.unregisterChannelDataListener(dataListener)
                }
            }
        }
        deviceService.registerChannelDataListener(null, dataListener)
    }

    // The last flag is passed to each packer; every non-null pack gets the exercise timestamp and
    // is stored through the data service.
    private fun flush(last: Boolean) {
        for (p in packers) {
            p.flush(last)?.let {
                it.timestamp = timestamp
                dataService.storeDataPack(it)
            }
        }
    }

    /**
     * Stop data collection. After call to this method you can safely select another application profile.
     * It is safe to call this method multiple times.
     * @param completed set to true if exercise was completed successfully (as per training program)
     */
    fun finish(completed: Boolean = false) {
        // Acts only when collection was started or paused and not yet finished, so repeated calls
        // do nothing.
        if (paused || sending) {
            if (!finished) {
                finished = true
                deviceService.unregisterChannelDataListener(dataListener)
                deviceService.unregisterStateListener(stateListener)
                paused = false
                sending = false
                // Listeners are removed and flags cleared before the final flush, so no new frames
                // go into the closing packs before stopExercise.
                flush(true)
                dataService.stopExercise(completed)
            }
        }
    }

    /**
     * Pause data collection. Data will not be sent to cloud server, device state will not be checked.
     */
    fun pause() {
        // Logs only on the first pause, but unregisters and flushes on every call.
        if (!paused) {
            Log.i(tag, "Pausing data collection")
        }
        deviceService.unregisterChannelDataListener(dataListener)
        deviceService.unregisterStateListener(stateListener)
        flush(true)
        paused = true
    }

    /**
     * Add a single sample to the named data stream of the given channel.
     */
    fun putSample(name: String, data: Float, samplingRate: Int = 1000, channel: Int = 0) {
        // Custom streams use float32le; the rate matters only when the packer is first created, so
        // a later call with another rate for the same name and channel keeps the first rate.
        findOrCreatePacker(name, channel) {
            DataPacker(name, channel, "float32le", samplingRate)
        }.addData(data)
        // Not final, so only packs the packer has ready are stored.
        flush(false)
    }

    /**
     * Resume data collection. Data will be sent to cloud server.
     * This method must be called after calling select method.
     */
    fun resume() {
        // A pause after a start re-registers the existing listeners with a new timestamp; if
        // already sending, nothing happens; otherwise collection starts with a fresh frame
        // listener.
        if (paused && sending) {
            Log.i(tag, "Resuming data collection")
            timestamp = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
            deviceService.registerChannelDataListener(null, dataListener)
            deviceService.registerStateListener(stateListener)
            paused = false
            return
        } else if (sending) {
            return
        }
        sending = true
        startListening()
    }

    /**
     * Select application profile for data collection.
     *
     * If application data collection has been already started (select/resume has been called without finish);
     * the previous data collection will be stopped, and new application profile selected.
     *
     * @param appProfile Application profile instance
     * @param calibration Application profile calibration instance (can be null)
     */
    fun select(appProfile: AppProfile, calibration: AppProfileCalibration?) {
        // Clearing the flags makes the next resume take the start path with a new frame listener,
        // not the unpause path.
        if (sending || paused) {
            sending = false
            paused = false
        }
        finished = false

        // Packers from the previous selection are dropped, so every stream starts empty for the
        // new exercise.
        packers.clear()
        // Whole seconds since the epoch, for example 1700000123456 ms becomes 1700000123.
        val time = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())

        // The profile id is used when present, otherwise the package name.
        dataService.startExercise(appProfile.id ?: appProfile.packageName, deviceService.deviceInfo, time,
                trainingId = appProfile.trainingId, exerciseIdx = appProfile.exerciseIdx)

        val obj = JsonObject()
        // The TreeMap orders the serialized channel list by channel number.
        val channelMap = TreeMap<Int, ChannelCloudInfo>()
        @Suppress("NAME_SHADOWING") val channelsStatus = deviceService.channelsStatus
        // Channel info is reported only when the device status is connected.
        if (channelsStatus.isConnected) {
            this.channelsStatus = deviceService.channelsStatus
            for (ch in deviceService.channelsStatus.channels) {
                channelMap[ch.channel] = ChannelCloudInfo(ch.connected, ch.positiveConnected, ch.negativeConnected)
            }
            if (calibration != null) {
                @Suppress("NAME_SHADOWING")
                val channels = calibration.channels
                if (channels != null) {
                    // Keyed by channel, so a later entry for the same channel replaces an earlier
                    // one; channels missing from the device status are skipped.
                    val calibrationMap = channels.values.associateBy({it.channel}, {it})
                    for ((channel, calibrationData) in calibrationMap) {
                        channelMap[channel]?.apply {
                            // NaN RMS bounds become 0 through sanitize before serialization.
                            this.calibration = CalibrationInfo(
                                    Rms(calibrationData.rmsMin.sanitize(), calibrationData.rmsMax.sanitize()),
                                    calibrationData.auto)
                        }
                    }
                }
            }
            // A serialization failure is logged, and the event is still sent without the channels
            // array.
            try {
                obj.add("channels", gson.toJsonTree(channelMap.values.toList()))
            } catch (e: IllegalArgumentException) {
                Log.e(tag, "Bad channels: ${channelMap.values.toList()}", e)
            }
            // The cable type is added only when the status has one.
            deviceService.channelsStatus?.cableType?.let {
                obj.addProperty("cable_type", it.typeId)
            }
            dataService.exerciseEvent(
                    ExerciseEvent(
                            name = "channels.info",
                            timestamp = time,
                            value = obj.toString()))
        }

        // Stored calibration samples for the profile are replayed into the emg.calib.rms stream
        // and flushed as final.
        @Suppress("NAME_SHADOWING") val calibration = dataService.getCalibrationData(appProfile.id ?: appProfile.packageName)
        if (calibration != null) {
            for (samplesInChannel in calibration.samplesPerChannel) {
                Log.d(tag, "Adding ${samplesInChannel.data.size} calibration samples for channel ${samplesInChannel.channel}")
                for (v in samplesInChannel.data) {
                    putSample("emg.calib.rms", v, channel = samplesInChannel.channel)
                }
            }
            flush(true)
        }

        // A select while collecting replaces the previous listener.
        deviceService.unregisterStateListener(stateListener)
        stateListener = object : DefaultDeviceStateListener() {
            // Starts from the connection state at select time, so a change that leaves the device
            // disconnected is ignored.
            var lastConnected = deviceService.channelsStatus.isConnected

            override fun onChannelStatusChanged(channelsStatus: ChannelsStatus) {
                @Suppress("NAME_SHADOWING") val time = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
                val obj = JsonObject()
                val channelMap = TreeMap<Int, ChannelCloudInfo>()
                // Skips updates while the device stays disconnected; the first update after a
                // reconnect, or a drop to disconnected, still goes through.
                if (!channelsStatus.isConnected && !lastConnected) {
                    return
                }
                lastConnected = channelsStatus.isConnected
                val oldChannelsStatus = this@DataCollector.channelsStatus
                // A status equal to the last one sent produces no event.
                if (oldChannelsStatus != null && oldChannelsStatus == channelsStatus) {
                    return
                }
                this@DataCollector.channelsStatus = channelsStatus
                for (ch in channelsStatus.channels) {
                    channelMap[ch.channel] = ChannelCloudInfo(ch.connected, ch.positiveConnected, ch.negativeConnected)
                }
                try {
                    obj.add("channels", gson.toJsonTree(channelMap.values.toList()))
                } catch (e: IllegalArgumentException) {
                    Log.e(tag, "Bad channels: ${channelMap.values.toList()}", e)
                }
                // The cable type comes from the service's current status, not from the status
                // passed in.
                deviceService.channelsStatus?.cableType?.let {
                    obj.addProperty("cable_type", it.typeId)
                }
                dataService.exerciseEvent(
                        ExerciseEvent(
                                name = "channels.changed",
                                timestamp = time,
                                value = obj.toString()))
            }

            // The disconnection event carries only its name.
            override fun onDisconnected() {
                dataService.exerciseEvent(
                        ExerciseEvent(
                                name = "device.disconnected"))
            }
        }
        deviceService.registerStateListener(stateListener)

        timestamp = time
    }
}

/**
 * Maps NaN to 0 and leaves every other value unchanged, infinities included.
 */
fun Float.sanitize(): Float =
        if (this.isNaN()) 0f
        else this
