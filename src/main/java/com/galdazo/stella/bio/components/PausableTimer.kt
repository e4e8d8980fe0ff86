/*
 * Runs repeating callbacks on one shared java.util.Timer thread. The `pause` method cancels each
 * task's TimerTask, and `resume` builds fresh ones, because a cancelled TimerTask cannot be
 * scheduled again. The list keeps every scheduled callback so that resume can restart it. After a
 * pause, the first run waits a full period again.
 */
package com.galdazo.stella.bio.components

import java.util.Timer
import java.util.TimerTask

class PausableTimer() {
    private val timer = Timer()

    internal class ScheduledTask(
            private val rate: Long,
            val runnable: () -> Unit,
            private var task: TimerTask? = null
    ) {
        fun start(timer: Timer): ScheduledTask {
            // Cancelling the old TimerTask first keeps a callback from running twice when start is
            // called on a task that is already running.
            task?.cancel()
            task = object : TimerTask() {
                override fun run() {
                    runnable()
                }
            }
            // The rate is both the first delay and the period, in milliseconds, and the callback
            // runs on the timer's thread.
            timer.scheduleAtFixedRate(task, rate, rate)

            return this
        }

        fun cancel() {
            task?.cancel()
            task = null
        }
    }

    private val tasks = mutableListOf<ScheduledTask>()

    fun pause() {
        tasks.forEach { it.cancel() }
    }

    fun resume() {
        tasks.forEach { it.start(timer) }
    }

    fun schedule(rate: Long, runnable: () -> Unit) {
        // After cancel(), Timer rejects new scheduling with IllegalStateException.
        tasks.add(ScheduledTask(rate, runnable).start(timer))
    }

    /**
     * Ends the timer's thread, for the owner to call when it is done; the timer cannot be used
     * afterwards.
     */
    fun cancel() {
        timer.cancel()
    }
}
