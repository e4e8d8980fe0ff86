/*
 * Gates the launch of a target app behind an ordered chain of requirements: login, the emulated
 * keyboard being enabled and then selected, the overlay permission, a connected device, and a
 * connected channel from the profile's calibration. launch clears the previous run's polling and
 * device listener, rebuilds the chain and calls processRequirements. processRequirements walks the
 * chain from the front, dropping each requirement whose check passes and asking the user about the
 * first one that fails. After that it re-checks every second on a shared Handler, and the device
 * listeners can resume the walk sooner. Once the chain is empty, startApp starts the dispatcher
 * service, sets the active profile and opens the app.
 */
package com.galdazo.stella.bio

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import com.crashlytics.android.Crashlytics
import com.galdazo.stella.bio.activities.LoginActivity
import com.galdazo.stella.bio.cloud.DataService
import com.galdazo.stella.bio.driver.ChannelsStatus
import com.galdazo.stella.bio.driver.DefaultDeviceStateListener
import com.galdazo.stella.bio.driver.DeviceStateListener
import com.galdazo.stella.bio.driver.DeviceInfo
import com.galdazo.stella.bio.driver.IDeviceService
import com.galdazo.stella.bio.events.EventDispatcherService
import com.galdazo.stella.bio.keys.KeyboardEmulatorService
import com.galdazo.stella.bio.profiles.AppProfile

import java.util.LinkedList

/**
 * Must be constructed on a thread with a Looper, because the Handler field binds to the looper of
 * the constructing thread.
 */
class AppLauncher(val context: Activity, val deviceService: IDeviceService, private val eventService: EventDispatcherService, val cloudService: DataService) {
    private val logTag = javaClass.simpleName
    /**
     * Requirements still to be met, in order. The head is the one being checked or asked for, and
     * it is removed once its check passes.
     */
    private val requirements = LinkedList<Requirement>()

    /**
     * profile is captured by the channel requirement, which uses it to look up the calibration.
     */
    private fun initRequirements(profile: AppProfile, settings: AppSettings?) {
        requirements.clear()
        requirements.add(object: Requirement {
            // Opens the login screen without calling onFinished, so only the one-second poll
            // notices that the user has logged in.
            override fun askFor(onFinished: ()->Unit) {
                context.startActivity(Intent(context, LoginActivity::class.java))
            }

            override fun check(): Boolean {
                return cloudService.isLogged()
            }
        })

        requirements.add(object : Requirement {

            override fun askFor(onFinished: ()->Unit) {
                val messageBox = AlertDialog.Builder(context)
                messageBox.setMessage(R.string.enable_keyboard)
                messageBox.setPositiveButton("OK") { _, _ ->
                    val intent = Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(intent)
                }
                messageBox.show()
            }

            // Passes when any enabled input method's service class is KeyboardEmulatorService.
            // Being enabled does not make it the current keyboard; the next requirement checks
            // that.
            override fun check(): Boolean {
                val imeManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

                val imes = imeManager.enabledInputMethodList
                val currentInputMethod = Settings.Secure.getString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
                Log.i(logTag, "Current input method: $currentInputMethod")
                var enabled = false

                for (inputMethod in imes) {
                    if (inputMethod.serviceName == KeyboardEmulatorService::class.java.canonicalName) {
                        enabled = true
                        break
                    }
                }
                return enabled
            }
        })

        requirements.add(object: Requirement {
            // Fetched when the requirement object is created, which happens during
            // initRequirements.
            var imeManager: InputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            override fun askFor(onFinished: ()->Unit) {

                val messageBox = AlertDialog.Builder(context)
                messageBox.setMessage(R.string.select_keyboard)
                messageBox.setPositiveButton("OK") { _, _ ->
                    imeManager.showInputMethodPicker()
                }
                messageBox.show()
            }

            // Fails only when the emulator is enabled and its id differs from the secure default
            // input method. If the emulator is not enabled, the loop finds no match and the check
            // passes, but the previous requirement already stops the walk in that case.
            override fun check(): Boolean {
                val imes = imeManager.enabledInputMethodList
                val currentInputMethod = Settings.Secure.getString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
                Log.i(logTag, "Current input method: $currentInputMethod")

                for (inputMethod in imes) {
                    if (inputMethod.serviceName == KeyboardEmulatorService::class.java.canonicalName) {
                        if (inputMethod.id != currentInputMethod) {
                            Log.i(logTag, "App input method: ${inputMethod.id}")
                            return false
                        }
                    }
                }
                return true
            }
        })

        requirements.add(object: Requirement {
            override fun askFor(onFinished: ()->Unit) {
                val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + context.packageName))
                // The activity result is not read here; the polling check sees when the permission
                // has been granted.
                context.startActivityForResult(intent, 1234)
            }

            override fun check(): Boolean {
                // Below Android M the overlay permission needs no runtime grant, so the check
                // passes outright.
                return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context))
            }
        })

        requirements.add(object: Requirement {
            override fun askFor(onFinished: ()->Unit) {
                val builder = AlertDialog.Builder(context)
                builder.setCancelable(true)
                        .setMessage(R.string.please_connect_dev_descr).setTitle(R.string.please_connect_dev_title)
                val dialog = builder.show()

                // On the first connection the listener dismisses the dialog, removes itself and
                // resumes the walk. It is kept in askListener so that launch or destroy can remove
                // it if no device ever connects.
                deviceService.registerStateListener(object : DefaultDeviceStateListener() {
                    override fun onConnected(deviceInfo: DeviceInfo) {
                        dialog.dismiss()
                        deviceService.unregisterStateListener(this)
                        onFinished()
                    }
                }.also { askListener = it })
            }

            override fun check(): Boolean {
                return deviceService.isConnected()
            }
        })

        requirements.add(object: Requirement {
            override fun askFor(onFinished: ()->Unit) {
                val builder = AlertDialog.Builder(context)
                builder.setCancelable(true)
                        .setMessage(R.string.please_connect_channels_descr).setTitle(R.string.please_connect_channels_title).setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
                val dialog = builder.show()

                deviceService.registerStateListener(object : DefaultDeviceStateListener() {
                    override fun onChannelStatusChanged(channelsStatus: ChannelsStatus) {
                        // Re-runs this requirement's check on every channel status change, so the
                        // walk resumes only once a calibrated channel is connected.
                        if (check()) {
                            dialog.dismiss()
                            deviceService.unregisterStateListener(this)
                            onFinished()
                        }
                    }
                }.also { askListener = it })
            }

            override fun check(): Boolean {
                // Indexes the current channel statuses by channel so that each calibrated channel
                // can be looked up.
                val channelsStatus = deviceService.getChannelsStatus().channels.map { it.channel to it }.toMap()
                val calibration = eventService.getCalibration(profile)

                // Passes if at least one channel in the profile's calibration is reported as
                // connected. A missing calibration, an empty one or no connected match all give
                // false. For example, calibration channels {1, 3} with only channel 3 connected
                // passes.
                return calibration?.channels?.values?.firstOrNull { channel ->
                    channelsStatus[channel.channel]?.connected ?: false
                } != null
            }
        })
    }

    /**
     * Set once the head requirement has been asked for, so that repeated polls do not reopen its
     * dialog or screen. Cleared when a requirement passes.
     */
    private var askPending = false
    /**
     * The state listener of the requirement being asked for, removed on destroy or a new launch.
     */
    private var askListener: DeviceStateListener? = null
    /**
     * The most recently posted polling callback, kept so it can be removed.
     */
    private var checker: (() -> Unit)? = null
    private val handler = Handler()
    /**
     * Once true, processRequirements returns true immediately, without further checks, until
     * launch resets it.
     */
    private var ready = false

    /**
     * Returns true when every requirement is satisfied and onResult has run. Returns false when
     * the head requirement is still outstanding and a re-check has been scheduled; onResult then
     * runs later from a poll or an askFor callback.
     */
    private fun processRequirements(onResult: (Boolean) -> Unit): Boolean {
        if (ready) {
            return true
        }

        // All requirements have passed, so polling stops, ready is set and onResult fires. Later
        // calls in the same launch return at the ready check.
        if (requirements.isEmpty()) {
            handler.removeCallbacks(checker)
            ready = true
            onResult(true)
            return true
        }

        val requirement = requirements.first

        if (requirement.check()) {
            requirements.removeFirst()
            askPending = false
            // Recurses straight into the next requirement, so several requirements that are
            // already met are skipped in one call.
            return processRequirements(onResult)
        }

        if (!askPending) {
            askPending = true
            // The callback continues the walk as soon as the requirement reports that it is done,
            // instead of waiting for the next poll.
            requirement.askFor {
                checker?.let {
                    handler.removeCallbacks {  }
                }
                processRequirements(onResult)
            }
        }

        // Re-check the pending requirement after a second
        checker = {
            processRequirements(onResult)
        }
        // Each unsatisfied call posts another one-second re-check. This is how requirements whose
        // askFor never calls back, such as login, the keyboards and the overlay permission, are
        // eventually passed.
        handler.postDelayed(checker, 1000)

        return false
    }

    /**
     * If starting the dispatcher service or setting the profile fails, the error is logged and the
     * launch continues.
     */
    private fun startApp(profile: AppProfile, settings: AppSettings?) {
        try {
            context.startService(Intent(context, EventDispatcherService::class.java))
            eventService.setActiveAppProfile(profile.id, settings)
        } catch (e: Exception) {
            Log.e(logTag, "Unable to set app activity: ${profile.packageName}", e)
        }
        var intent = context.packageManager.getLaunchIntentForPackage(profile.packageName)

        // With no launcher intent for the package name, the name is tried as a class in this app,
        // and the profile is passed as the app_profile extra. If that class does not load, the
        // user sees a toast and nothing starts.
        if (intent == null) {
            try {
                intent = Intent(context, Class.forName(profile.packageName))
                intent.putExtra("app_profile", profile)
            } catch (e: Exception) {
                Log.e(logTag, "Unable to start activity: ${profile.packageName}", e)
                Crashlytics.getInstance().core.log("Unable to start activity ${profile.packageName}")
                Toast.makeText(context, "Unable to start app ${profile.packageName}", Toast.LENGTH_LONG).show()
                return
            }
        }
        context.startActivity(intent)
    }

    /**
     * Removes the stored device listener and every queued callback on the handler, so no dialog or
     * app launch is triggered afterwards.
     */
    fun destroy() {
        askListener?.let { deviceService.unregisterStateListener(it) }
        checker?.let {
            handler.removeCallbacks(checker)
        }
        handler.removeCallbacksAndMessages(null)
    }

    fun install(profile: AppProfile) {
        try {
            // Targets the Play Store app's URL handler directly. If that activity is missing, the
            // catch falls back to the store web page, opened by whatever handles https links.
            val intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=" + profile.packageName))
            intent.component = ComponentName("com.android.vending", "com.google.android.finsky.activities.LaunchUrlHandlerActivity")
            context.startActivity(intent)
        } catch (x: ActivityNotFoundException) {
            val viewIntent = Intent(Intent.ACTION_VIEW)
            viewIntent.data = Uri.parse("https://play.google.com/store/apps/details?id="+profile.packageName)
            context.startActivity(viewIntent)
        }
    }

    /**
     * Uses the same lookup as startApp: the app counts as installed if a launcher intent exists or
     * the package name loads as a class.
     */
    fun isInstalled(profile: AppProfile): Boolean {
        val intent = context.packageManager.getLaunchIntentForPackage(profile.packageName)
        if (intent == null) {
            try {
                Class.forName(profile.packageName)
            } catch (e: Exception) {
                return false
            }
        }

        return true
    }

    /**
     * Stops the previous run's poll and its last stored device listener before building the new
     * chain. onFinished runs right after startApp, either before this returns true or later if it
     * returns false.
     */
    fun launch(profile: AppProfile, settings: AppSettings? = null, onFinished: (()->Unit)?): Boolean {
        checker?.let {
            handler.removeCallbacks(it)
        }
        ready = false
        handler.removeCallbacksAndMessages(null)
        askListener?.let { deviceService.unregisterStateListener(it) }

        initRequirements(profile, settings)

        return processRequirements {
            startApp(profile, settings)
            onFinished?.invoke()
        }
    }
}
