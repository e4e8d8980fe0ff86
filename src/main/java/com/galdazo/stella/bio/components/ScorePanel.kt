/*
 * Draws one score panel as a custom view: a tinted background, a counter-over-goal line, and a
 * bottom progress bar with the range text when a non-empty time range is set. Each setter stores
 * its value and requests a redraw, and onDraw reads all of them. Only setTime may be called off
 * the main thread, because it posts its change.
 */
package com.galdazo.stella.bio.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Score of one biofeedback part: its time range, contractions counted against the goal and the
 * progress of the contraction held now. Styles 0-2 differ in colour; an inactive panel is dimmed.
 */
class ScorePanel(context: Context, attrs: AttributeSet?, style: Int) : View(context, attrs) {

    private val colors = intArrayOf(0xFF43A047.toInt(), 0xFF1E88E5.toInt(), 0xFFFB8C00.toInt())
    /**
     * The style wraps around the three colours, so style 4 uses the second one.
     */
    private val color = colors[style % colors.size]
    /**
     * This alpha holds only until the first draw, which sets 120 or 40 from the active flag.
     */
    private val background = Paint().apply { color = this@ScorePanel.color; alpha = 60 }
    private val bar = Paint().apply { color = this@ScorePanel.color }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY; textSize = 36f }

    private var range: Range? = null
    private var goal = 0
    private var counter = 0
    private var time = 0L
    private var active = false

    fun setTimeRange(range: Range) {
        this.range = range
        invalidate()
    }

    fun setGoalValue(goal: Int) {
        this.goal = goal
        invalidate()
    }

    fun setCounterValue(counter: Int) {
        this.counter = counter
        invalidate()
    }

    fun setActive(active: Boolean) {
        this.active = active
        invalidate()
    }

    /**
     * May be called from any thread.
     */
    fun setTime(time: Long) {
        post {
            this.time = time
            invalidate()
        }
    }

    fun clearProgress() {
        time = 0
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        background.alpha = if (active) 120 else 40
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), background)
        val r = range
        if (r != null && r.length > 0) {
            // Example: min 2000, length 4000 and time 4000 give 0.5, a bar half the width. Times
            // before min or past the end clamp to an empty or full bar.
            val progress = ((time - r.min).toFloat() / r.length).coerceIn(0f, 1f)
            canvas.drawRect(0f, height - 12f, width * progress, height.toFloat(), bar)
            canvas.drawText(r.format(), 16f, 44f, text)
        }
        canvas.drawText("$counter / $goal", 16f, 88f, text)
    }
}
