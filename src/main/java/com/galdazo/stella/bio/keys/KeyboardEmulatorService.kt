/*
 * An input method whose only job is to deliver key events. The running instance records itself in
 * a static field. The static sendKey posts each event to the main thread and sends it through that
 * instance's current input connection.
 */
package com.galdazo.stella.bio.keys

import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo

/**
 * An input method without a keyboard view: it types the keys that the event dispatcher sends into
 * the focused app.
 */
class KeyboardEmulatorService : InputMethodService() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        // Cleared only if it is still this instance, so a newer instance created before this one
        // is destroyed keeps its reference.
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun onStartInput(attribute: EditorInfo?, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        Log.i(tag, "Input started in ${attribute?.packageName}")
    }

    companion object {
        private val tag = KeyboardEmulatorService::class.java.simpleName
        private val mainHandler = Handler(Looper.getMainLooper())

        @Volatile
        private var instance: KeyboardEmulatorService? = null

        /**
         * Sends one key event (ACTION_DOWN or ACTION_UP) to the focused app, on the main thread.
         */
        @JvmStatic
        fun sendKey(action: Int, code: Int) {
            // Posting keeps events in call order, so a key's down arrives before its up. With no
            // instance or no input connection, the key is dropped and logged.
            mainHandler.post {
                val connection = instance?.currentInputConnection
                if (connection == null) {
                    Log.w(tag, "No input connection for key $code")
                } else {
                    connection.sendKeyEvent(KeyEvent(action, code))
                }
            }
        }
    }
}
