/*
 * Wraps a WebView so one page loads at a time, with a progress bar shown while it loads, the page
 * revealed on success and a reload button offered on failure, each outcome reported to the caller.
 * loadUrl stores the done and fail callbacks and starts the load. onPageStarted resets the flags
 * and arms a timeout. onPageFinished reveals the page and calls done unless a failure was
 * recorded. Main-frame errors, SSL errors and the timeout all go through fail. Page script reaches
 * the app through an object named "external", which can log and invoke close.
 */
package com.galdazo.stella.bio

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.os.Handler
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * progressBar and reloadBtn are optional, and their visibility changes are skipped when null;
 * webView itself is always shown or hidden.
 */
class BrowserEngine(val context: Context, val webView: WebView, val progressBar: ProgressBar? = null, val reloadBtn: Button? = null) {

	/**
	 * Set only by onPageFinished and cleared on each start; the timeout task reads it to decide
	 * whether to fail.
	 */
	private var pageLoaded: Boolean = false
	/**
	 * Stays true from fail until the next onPageStarted or loadUrl, so an onPageFinished for the
	 * same failed load neither reveals the page nor calls done.
	 */
	private var failed: Boolean = false

	private val tag: String = BrowserEngine::class.java.simpleName

	/**
	 * Invoked by page script through external.closeBrowser, which the WebView runs on a background
	 * thread, so the callback must not touch views directly.
	 */
	var close: (() -> Unit)? = null

	private var doneCallback: (() -> Unit)? = null
	private var failCallback: ((Exception) -> Unit)? = null

	private val handler: Handler by lazy { Handler() }

	/**
	 * One stored Runnable instance, so removeCallbacks can match the exact task posted by
	 * postDelayed.
	 */
	private val timeoutTask = Runnable {
		if (!pageLoaded) {
			fail(TimeoutException())
		}
	}

	/**
	 * 20 seconds, which is 20000 ms.
	 */
	private val timeoutMillis: Long = TimeUnit.SECONDS.toMillis(20)

	init {
		// forward web console messages to logcat
		webView.webChromeClient = object: WebChromeClient() {
			override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
				Log.i(tag, "WebConsole: " + consoleMessage?.toString())
				return super.onConsoleMessage(consoleMessage)
			}
		}
		// webview required settings
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			webView.settings.pluginState = WebSettings.PluginState.ON;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.settings.allowContentAccess = true
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
			webView.settings.domStorageEnabled = true;
		}
		webView.settings.javaScriptEnabled = true
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webView.settings.mediaPlaybackRequiresUserGesture = false
		}
		webView.settings.useWideViewPort = true

		progressBar?.visibility = View.VISIBLE
		webView.visibility = View.INVISIBLE
		reloadBtn?.visibility = View.INVISIBLE

		// Page script sees this object as "external". Only the two annotated methods are callable
		// from JavaScript.
		webView.addJavascriptInterface(object {
			@JavascriptInterface
			fun log(text: String) {
				Log.i(tag, text)
			}
			@JavascriptInterface
			fun closeBrowser() {
				close?.invoke()
			}
		}, "external")
		webView.setWebViewClient( object : WebViewClient() {
			override fun onPageFinished(view: WebView?, url: String?) {
				super.onPageFinished(view, url)
				Log.i(tag, "Page load finished")
				if (!failed) {
					progressBar?.visibility = View.INVISIBLE
					webView.visibility = View.VISIBLE
					reloadBtn?.visibility = View.INVISIBLE
					pageLoaded = true
					// Cancels the pending timeout, so a slow finish followed by the 20 s mark
					// cannot turn a success into a failure.
					handler.removeCallbacks(timeoutTask, null)
					doneCallback?.invoke()
				}
			}

			override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					// The empty callback discards the script's result.
					webView.evaluateJavascript("window.external=external") { }
				}
				super.onPageStarted(view, url, favicon)
				Log.i(tag, "Page load start")
				// Each start arms the 20 s timeout, in place of an earlier load's; it fires only if
				// pageLoaded is still false and is cancelled by a finish or a failure.
				handler.removeCallbacks(timeoutTask, null)
				handler.postDelayed(timeoutTask, timeoutMillis)
				progressBar?.visibility = View.VISIBLE
				webView.visibility = View.INVISIBLE
				reloadBtn?.visibility = View.INVISIBLE
				pageLoaded = false
				failed = false
			}

			override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
				super.onReceivedError(view, request, error)
				Log.i(tag, "Page load error: " + error.toString())
				// Only the page itself fails the load, not one of its parts such as an icon.
				if (request?.isForMainFrame == false) return
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// From API 23 the platform's description becomes the message; older versions
					// get a fixed text.
					fail(IOException(error?.description.toString()))
				}
				else fail(IOException("Internet connectivity error"))
			}

			override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, error: WebResourceResponse?) {
				super.onReceivedHttpError(view, request, error)
				Log.i(tag, "Page load error: " + error.toString())
				if (request?.isForMainFrame == false) return
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					fail(IOException(error?.reasonPhrase))
				}
				else fail(IOException("Server error"))
			}

			// The base implementation cancels the request, so any SSL error ends the load as a
			// failure.
			override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
				super.onReceivedSslError(view, handler, error)
				Log.i(tag, "Page SSL error: " + error.toString())
				fail(IOException(error?.toString()))
			}
		})
		// Reload triggers onPageStarted again, which resets the flags and the timeout. The
		// callbacks from the last loadUrl are kept.
		reloadBtn?.setOnClickListener {
			webView.reload()
		}
	}

	/**
	 * The fail callback runs before the views change and before the timeout is cancelled.
	 */
	private fun fail(e: Exception) {
		failed = true
		failCallback?.invoke(e)
		progressBar?.visibility = View.INVISIBLE
		webView.visibility = View.INVISIBLE
		reloadBtn?.visibility = View.VISIBLE
		handler.removeCallbacks(timeoutTask, null)
	}

	@SuppressLint("JavascriptInterface")
	fun addInterface(name: String, obj: Any) {
		webView.addJavascriptInterface(obj, name)
	}

	/**
	 * Below API 19 nothing runs and cb is never invoked. Otherwise cb receives the script's result
	 * as a JSON-encoded string.
	 */
	fun call(code: String, cb: ((String) -> Unit)? = null) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webView.evaluateJavascript(code) { r -> cb?.invoke(r) }
		}
	}

	/**
	 * Replaces any earlier callbacks, so only the latest caller hears about later finishes and
	 * failures. Clearing failed stops a previous failure from hiding this load's page.
	 */
	fun loadUrl(url: String, done: (() -> Unit)? = null, fail: ((Exception) -> Unit)? = null) {
		Log.i(tag, "Loading to browser engine: " + url)
		doneCallback = done
		failCallback = fail
		failed = false
		webView.loadUrl(url)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webView.evaluateJavascript("window.external=external") { }
		}
	}
}
