/*
 * Shows a full-screen splash and starts DeviceService. After two seconds it opens MainActivity in
 * a new task and finishes itself. onDestroy cancels the delayed navigation, so leaving the splash
 * early does not launch the main screen.
 */
package com.galdazo.stella.bio.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Window
import android.view.WindowManager
import android.widget.Toast
import com.galdazo.stella.bio.R
import com.galdazo.stella.bio.driver.DeviceService

class SplashActivity : AppCompatActivity() {
    private val tag: String = javaClass.simpleName
    private val handler = Handler()


    private fun navigateToMain() {
        Log.i(tag, "Starting main activity")
        startActivity(Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP with NEW_TASK removes any activities above an existing MainActivity; on
            // Lollipop and later, NEW_DOCUMENT is added as well.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                flags = flags.or(Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
            }
        })
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val deviceServiceStart = Intent(this@SplashActivity, DeviceService::class.java)
        try {
            // If the service fails to start, only a toast is shown and the splash still continues.
            startService(deviceServiceStart)
        } catch (e: Exception) {
            Toast.makeText(this@SplashActivity, "Unable to start device service", Toast.LENGTH_LONG).show()
        }

        this.window.requestFeature(Window.FEATURE_ACTION_BAR)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_splash)
        supportActionBar?.hide()

        handler.postDelayed(::navigateToMain, 2000L)

    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

}
