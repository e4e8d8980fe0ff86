/*
 * An entry activity that initialises Crashlytics, decides whether to launch the splash, and always
 * finishes itself.
 */
package com.galdazo.stella.bio.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import com.crashlytics.android.Crashlytics
import com.galdazo.stella.bio.StellaBioApp
import com.galdazo.stella.bio.events.EventDispatcherService
import io.fabric.sdk.android.Fabric

class StartActivity : AppCompatActivity() {
    private val tag: String = javaClass.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Fabric.with(this, Crashlytics())

        // A USB attach intent that arrives while another activity is active is dropped, so
        // plugging in a device does not restart the flow.
        intent?.let { pendingIntent ->
            if (pendingIntent.action == "android.hardware.usb.action.USB_DEVICE_ATTACHED") {
                if ((application as StellaBioApp).isAnyOtherActivityActive()) {
                    Log.i(tag, "Another activity is running or app is running")
                    finish()
                    return
                }
            }
        }

        // The splash is started only when EventDispatcherService reports that the app is not in
        // use.
        if (!EventDispatcherService.isInApp()) {
            startActivity(Intent(this@StartActivity, SplashActivity::class.java))
        } else {
            Log.i(tag, "Another activity is running or app is running")
        }
        finish()
    }
}
