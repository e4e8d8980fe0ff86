package com.galdazo.stella.bio

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper until value() gives a result; results of the app's background threads come
 * back through it.
 */
fun <T> await(what: String = "condition", timeoutMillis: Long = 15000, value: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        if (System.currentTimeMillis() > end) fail("Timed out waiting for $what")
        Thread.sleep(20)
    }
}
