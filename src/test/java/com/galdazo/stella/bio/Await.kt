/*
 * Helpers for Robolectric tests that wait on the app's asynchronous work or read its stored Realm
 * data.
 */
package com.galdazo.stella.bio

import android.os.Looper
import com.galdazo.stella.bio.cloud.Exercise
import io.realm.Realm
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Runs the main looper every stepMillis until value() gives a result; results of the app's
 * background threads come back through it. Its clock moves on with the time waited, so delayed
 * tasks run as on a phone.
 */
fun <T> await(what: String = "condition", timeoutMillis: Long = 15000, stepMillis: Long = 20, value: () -> T?): T {
    val end = System.currentTimeMillis() + timeoutMillis
    // Starts one step behind, so the first pass already advances the looper by stepMillis.
    var clock = System.currentTimeMillis() - stepMillis
    while (true) {
        val now = System.currentTimeMillis()
        // Uses real elapsed time rather than a fixed step, so a slow pass still moves the clock
        // fully.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock))
        clock = now
        value()?.let { return it }
        // Checked after value(), so a result arriving on the final pass still counts.
        if (now > end) fail("Timed out waiting for $what")
        Thread.sleep(stepMillis)
    }
}

/** Copies of the stored exercises: the app's threads go on writing the stored ones. */
fun storedExercises(): List<Exercise> = Realm.getDefaultInstance().run { copyFromRealm(where(Exercise::class.java).findAll()) }
