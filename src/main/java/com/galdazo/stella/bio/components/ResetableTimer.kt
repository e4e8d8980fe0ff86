/*
 * Counts down maxTicks ticks, posted on a Handler every tickTime ms, and reports the ticks left to
 * updateDisplay, then calls action when the count reaches zero. Pause and resume keep the count,
 * and start resets it. Handler() binds to the constructing thread's Looper, so ticks and callbacks
 * run on that thread.
 */
package com.galdazo.stella.bio.components

import android.os.Handler
import android.util.Log

class ResetableTimer(
        val maxTicks: Int,
        val action: (() -> Unit),
        val tickTime: Long = 1000,
        val updateDisplay: ((Int) -> Unit)? = null) {
    private var ticksLeft: Int = 0
    private var running = false
    private val handler = Handler()

    private val tickAction = {
        this.tick()
    }

    // One shared Runnable so removeCallbacks matches what was posted
    private val tickRunnable = Runnable(tickAction)

    private fun tick() {
        if (!running) return

        // With maxTicks 3 and tickTime 1000, the display shows 3 at start, then 2, 1 and 0 at
        // one-second steps, and action runs at the third second.
        ticksLeft--

        updateDisplay?.invoke(ticksLeft)

        if (ticksLeft <= 0) {
            Log.i("Timer", "Timer action")
            // Running is cleared before action, so an action that calls start() sets it again and
            // the check below schedules the next tick.
            running = false
            action()
        }

        if (running)
            scheduleTick()
    }

    private fun scheduleTick() {
        // At most one tick is pending, also when action() has called start() from inside tick().
        handler.removeCallbacks(tickRunnable)
        handler.postDelayed(tickRunnable, tickTime)
    }

    fun pause() {
        Log.i("Timer", "Timer pause")
        running = false
        updateDisplay?.invoke(ticksLeft)
        handler.removeCallbacks(tickRunnable)
    }

    fun resume() {
        // Resuming after the count has run out leaves ticksLeft at 0, so the next tick drops it to
        // -1 and calls action straight away.
        if (!running) {
            running = true
            scheduleTick()
        }
    }

    fun start() {
        Log.i("Timer", "Starting timer")

        ticksLeft = maxTicks

        updateDisplay?.invoke(ticksLeft)

        // When already running, only the count is reset; the pending tick is kept, so the first
        // new tick can come sooner than tickTime.
        if (!running) {
            running = true
            scheduleTick()
        }
    }
}
