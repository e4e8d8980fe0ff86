/*
 * Opens a support or a registration page, chosen by the intent action, in an in-app WebView driven
 * by BrowserEngine. If the layout cannot be inflated, it hands the same address to an external
 * browser instead and then closes. resolveUrl both sets the title and returns the address. When
 * the engine reports a close, the activity finishes. onDestroy tears down the WebView, and the Up
 * button acts as Back.
 */
package com.galdazo.stella.bio.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.InflateException
import android.view.MenuItem
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Toast
import com.galdazo.stella.bio.BrowserEngine
import com.galdazo.stella.bio.R

class ExternalActivity : AppCompatActivity() {
    val TAG: String = javaClass.simpleName

    private var browser: BrowserEngine? = null

    /**
     * Sets the title as a side effect. Any other action, null included, finishes the activity and
     * returns an empty string.
     */
    private fun resolveUrl() : String {
        when (intent.action) {
            "support" -> {
                setTitle(getString(R.string.support_title))
                return "https://support.vendor.example/manual/59e9d506cbfe351f797e85c2"
            }

            "register" -> {
                setTitle(getString(R.string.registration_title))
                return "https://app.vendor.example/register"
            }

            else -> {
                finish()
                return ""
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This request must come before setContentView, which is called in the try block below.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        try {
            setContentView(R.layout.activity_external)

            supportActionBar?.setDisplayHomeAsUpEnabled(true)

            browser = BrowserEngine(this, findViewById(R.id.web_view))
            // When the engine invokes this close callback, the activity finishes.
            browser?.close = {
                finish()
            }

            browser?.loadUrl(resolveUrl())
        } catch (ie: InflateException) {
            // No WebView available: fall back to an external browser
            try {
                val viewIntent = Intent(Intent.ACTION_VIEW)

                try {
                    // If the address cannot be parsed or no app can handle the view intent, the
                    // exception is caught here and shown as a toast.
                    viewIntent.setData(Uri.parse(resolveUrl()))
                    startActivity(viewIntent)
                } catch (e: Exception) {
                    Toast.makeText(this, R.string.unable_to_open_url, Toast.LENGTH_SHORT).show()
                    Log.e(TAG, "Unable to open URL", e)
                }

            } finally {
                // The finally block closes this screen whether or not the external browser opened.
                finish()
            }
        }
    }

    override fun onDestroy() {
        // The lookup allows null because the layout may have failed to inflate; the WebView is
        // destroyed before the superclass teardown.
        findViewById<WebView?>(R.id.web_view)?.destroy()

        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The Up arrow enabled in onCreate is handled the same as the Back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

}
