package com.galdazo.stella.bio.components

import android.os.SystemClock
import java.util.HashMap
import java.util.TreeMap

/**
 * A simple timer which can be ticked at any moment
 */
class TickingTimer {
    /**
     * Stores tasks to be executed sorted by time of execution
     */
    private val tasksByTime = TreeMap<Long, ArrayList<() -> Unit>>()

    /**
     * Repeats the task endlessly
     */
    fun repeat(delay: Int, task: () -> Unit) {
        single(delay) {
            task()
            // Rescheduled only after the task runs, so each interval counts from the tick that
            // fired it, not from a fixed start.
            repeat(delay, task)
        }
    }

    /**
     * Executes a task only once after a given delay
     */
    fun single(time: Int, task: () -> Unit) {
        val endTime = SystemClock.elapsedRealtime() + time

        tasksByTime.getOrPut(endTime) { ArrayList() }
                .add(task)
    }

    /**
     * Triggers any pending actions
     */
    fun tick() {
        // Copied because due tasks may schedule new tasks while this view is being iterated.
        val toExecuteMap = HashMap(tasksByTime.headMap(SystemClock.elapsedRealtime(), true))
        for (tasks in toExecuteMap.values) {
            for (task in tasks) {
                task()
            }
        }

        for (time in toExecuteMap.keys) {
            tasksByTime.remove(time)
        }
    }
}
