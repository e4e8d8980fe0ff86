/*
 * Runs queued tasks one at a time on a background thread. Each task sleeps for its own delay and
 * then runs, so delays add up one after another. Tasks are taken in scheduling order, and only
 * while the timer is not paused. The timer starts paused, so nothing runs until go() is called.
 */
package com.galdazo.stella.bio.activities

import java.util.LinkedList

class StarTimer {
    private val tasks = LinkedList<Task>()
    @Volatile
    private var paused = true

    init {
        Thread {
            while (true) {
                var task: Task? = null
                synchronized(tasks) {
                    if (!paused) task = tasks.pollFirst()
                }
                if (task != null) {
                    Thread.sleep(task!!.delay)
                    task!!.runnable()
                } else {
                    Thread.sleep(100)
                }
            }
        }.start()
    }

    fun go() {
        this.paused = false
    }

    fun pause() {
        this.paused = true
    }

    fun scheduleTask(time: Long, task: () -> Unit) {
        synchronized(tasks) {
            tasks.addLast(Task(time, task))
        }
    }

    private class Task(val delay: Long, val runnable: () -> Unit )
}
