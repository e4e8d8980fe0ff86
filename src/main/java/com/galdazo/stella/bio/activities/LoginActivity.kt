/*
 * Lets the user log in or out through a bound DataService. onCreate registers a connectivity
 * receiver and binds the service, and once the binder arrives setupListeners wires the buttons,
 * refreshes the labels through updateUi and runs one connectivity check. The login button toggles
 * between performLogin, which subscribes to the service's login observable and maps each kind of
 * error to a status message, and logout. The service field is shared by every handler and is null
 * before connection and after disconnect, so each use of it is null-checked.
 */
package com.galdazo.stella.bio.activities

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.galdazo.stella.bio.R
import com.galdazo.stella.bio.cloud.DataService
import com.galdazo.stella.bio.cloud.LoginException
import com.galdazo.stella.bio.cloud.ServerException
import com.galdazo.stella.bio.cloud.UserData
import io.reactivex.Observable
import io.reactivex.rxkotlin.subscribeBy
import java.io.IOException

class LoginActivity : AppCompatActivity() {

    private val tag = javaClass.simpleName
    private var service: DataService? = null
    /**
     * Button listeners are attached only after the service connects, so the buttons do nothing
     * before the binder arrives.
     */
    private val serviceConnection = object : ServiceConnection {
        @Suppress("DEPRECATION")
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            this@LoginActivity.service = (service as DataService.CloudLocalBinder).service
            setupListeners()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            this@LoginActivity.service = null
        }
    }
    /**
     * Used only to delay finish() after a successful login.
     */
    private var handler = Handler()
    /**
     * Enables the login button when there is no service yet, when the user is already logged in
     * (so logout stays possible), or when the network is connected; otherwise it disables the
     * button and shows the internet-required message. Any exception is logged and ignored,
     * including the failed cast when context is null.
     */
    private val connectivityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            try {
                val connMgr = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

                if (service == null || service?.isLogged() == true || connMgr.activeNetworkInfo?.isConnected == true) {
                    findViewById<Button>(R.id.login_button).isEnabled = true
                    findViewById<TextView>(R.id.status).text = ""
                } else {
                    findViewById<TextView>(R.id.status).text = getString(R.string.internet_required)
                    findViewById<Button>(R.id.login_button).isEnabled = false
                }
            } catch (e: Exception) {
                Log.e(tag, "Connectivity check error", e)
            }
        }
    }

    private fun setupListeners() {
        findViewById<Button>(R.id.login_button).apply {
            setOnClickListener {
                // Log in when logged out or anonymous, otherwise log out
                if (service != null && (!service!!.isLogged() || service!!.isAnonymous())) {
                    findViewById<Button>(R.id.login_button).text = getString(R.string.login_started)
                    performLogin()
                } else {
                    service?.logout()
                    updateUi()
                    this@LoginActivity.findViewById<TextView>(R.id.status).text = getString(R.string.logged_out)
                }
            }
        }
        findViewById<Button>(R.id.register_button).apply {
            setOnClickListener {
                // Opens ExternalActivity with the action string "register" as its only input.
                startActivityForResult(Intent(this@LoginActivity, ExternalActivity::class.java).apply {
                    action = "register"
                }, 0)
            }
        }
        updateUi()

        // The register button is made visible only when the launching intent carries
        // fromMain=true; otherwise it keeps its layout visibility.
        if (intent.getBooleanExtra("fromMain", false)) {
            findViewById<Button>(R.id.register_button).visibility = View.VISIBLE
        }

        // Runs the connectivity check once directly, with a null intent, so the button state is
        // correct before any broadcast arrives.
        connectivityReceiver.onReceive(this, null)
    }

    private fun updateUi() {
        // Anonymous sessions are shown as logged out, which matches the click handler offering
        // them login.
        if (service?.isLogged() == true && service?.isAnonymous() == false) {
            findViewById<EditText>(R.id.login_box).setText(service?.getLoggedUser()?.email, TextView.BufferType.EDITABLE)
            findViewById<TextView>(R.id.welcome_text).text =
                    getString(R.string.user_welcome, service?.getLoggedUser()?.firstname ?: "", service?.getLoggedUser()?.lastname ?: "")
            findViewById<Button>(R.id.login_button).text = getString(R.string.logout_text)
        } else {
            findViewById<Button>(R.id.login_button).text = getString(R.string.log_in_btn)
            findViewById<TextView>(R.id.welcome_text).text = getString(R.string.login_prompt)
        }
    }

    private fun performLogin() {
        // If the service is null, the method returns without starting a login.
        val login: Observable<UserData> = service?.login(findViewById<EditText>(R.id.login_box).text.toString(),
                findViewById<EditText>(R.id.password_box).text.toString()) ?: return
        // On success it shows the success message, refreshes the labels and finishes the activity
        // after 3000 ms.
        login.subscribeBy(
                onNext = { userData: UserData ->
                    findViewById<TextView>(R.id.status).text = getString(R.string.login_success)
                    updateUi()
                    handler.postDelayed({ finish() }, 3000)
                },
                onError = { throwable: Throwable ->
                    Log.e(tag, "Login error", throwable)

                    when {
                        // The order matters. An IOException cause is checked first, so even a
                        // ServerException wrapping one shows the internet message. Any other
                        // non-LoginException shows its own message, and only a LoginException maps
                        // to the bad user or password text.
                        throwable.cause is IOException -> {
                            findViewById<TextView>(R.id.status).text = getString(R.string.internet_required)
                        }

                        throwable is ServerException -> {
                            findViewById<TextView>(R.id.status).text = getString(R.string.server_error)
                        }

                        throwable !is LoginException -> {
                            findViewById<TextView>(R.id.status).text =
                                    getString(R.string.login_failed, throwable.message)
                        }

                        else -> {
                            findViewById<TextView>(R.id.status).text = getString(R.string.bad_user_password)
                        }
                    }
                    updateUi()
                })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Window features must be requested before setContentView, or the call throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_login)
        // Until the service connects, the receiver sees service == null and enables the button.
        this.registerReceiver(connectivityReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        bindService(Intent(this, DataService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        super.onDestroy()
        // These calls pair with the bind and register done in onCreate.
        unbindService(serviceConnection)
        this.unregisterReceiver(connectivityReceiver)
    }

    /**
     * The action bar's up arrow behaves like the back button.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }


}
