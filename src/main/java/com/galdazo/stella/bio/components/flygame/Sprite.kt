/*
 * Moves a bitmap sprite toward a target point, interpolating linearly over `duration` while
 * onTimer counts the remaining time down, and draws it centered on its current point, scaled to
 * width by height. Assigning x or y starts a new move from wherever the sprite is drawn now.
 * Assigning ix or iy places it at once. Callers must call onTimer between draws for the motion to
 * advance. overlap compares the distance between two sprite centers with a threshold based on
 * their sizes.
 */
package com.galdazo.stella.bio.components.flygame

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import kotlin.math.pow
import kotlin.math.sqrt

class Sprite(val tag: Any?, val frames: Bitmap, var width: Int, var height: Int, var sx: Int = 0, var sy: Int = 0, val duration: Long, val layer: Int = 0, val autoremove: Boolean = true, val scorable: Boolean = false) {
    // sprite already at the end of animation / destination
    var finished: Boolean
        get() = remaining <= 0
        set(value) {
            finished_ = value
        }
    // last callback after animation finished
    var onFinished: (() -> Unit)? = null

    // public param
    var x: Int
        get() {
            return this.currentX
        }
        set(x) {
            // Assigning the current target again is ignored, so repeated assignments don't restart
            // the timer.
            if (this.targetX != x) {
                // The new move starts from the last drawn position, so a retarget mid-flight
                // continues smoothly instead of jumping back to the old start.
                this.sx = this.currentX
                this.targetX = x
                this.remaining = this.duration
            }
        }
    var y: Int
        get() {
            return currentY
        }
        set(y) {
            if (this.targetY != y) {
                this.sy = this.currentY
                this.targetY = y
                this.remaining = this.duration
            }
        }
    // places the sprite immediately, without animation
    var ix: Int
        get() {
            return currentX
        }
        set(value) {
            sx = value
            targetX = value
            currentX = value
            remaining = 0L
        }
    var iy: Int
        get() {
            return currentY
        }
        set(value) {
            sy = value
            targetY = value
            currentY = value
            remaining = 0L
        }

    /**
     * Current and target both start at sx and sy, so a new sprite stays in place until x or y is
     * assigned.
     */
    private var currentX = sx
    private var currentY = sy
    private var targetX = sx
    private var targetY = sy

    private val srcRect = Rect()
    private val dstRect = Rect()
    private val paint = Paint()
    private var finished_ = false

    private var remaining = duration

    init {
        srcRect.right = frames.getWidth()
        srcRect.bottom = frames.getHeight()
    }

    fun draw(canvas: Canvas) {
        if (remaining in 0..duration) {
            // Progress rises from 0 to 1 as remaining falls. For example, duration 400 and
            // remaining 100 give 0.75, so going from sx 0 to targetX 200 gives currentX 150.
            val percent = (1 - remaining.toFloat() / duration.toFloat())

            currentX = (sx + (targetX - sx) * percent).toInt()
            currentY = (sy + (targetY - sy) * percent).toInt()
        }

        // Integer halving drops a pixel for odd sizes: width 41 yields a 40-pixel-wide box.
        dstRect.left = currentX - width / 2
        dstRect.top = currentY - height / 2
        dstRect.right = currentX + width / 2
        dstRect.bottom = currentY + height / 2

        canvas.drawBitmap(frames, srcRect, dstRect, paint)
    }

    /**
     * Subtracts the elapsed time, stopping at 0 so that draw places the sprite at its target.
     */
    fun onTimer(rate: Long) {
        remaining = maxOf(remaining - rate, 0L)
    }

    fun overlap(s: Sprite): Boolean {
        val x = s.currentX - currentX
        val y = s.currentY - currentY
        val d = sqrt(x.toDouble().pow(2.0) + y.toDouble().pow(2.0))
        // The threshold uses half the average width and half the average height. For two 40×40
        // sprites it is sqrt(20² + 20²) ≈ 28.3, so their centers must be closer than about 28
        // pixels to overlap.
        val m = sqrt((width + s.width).toDouble().div(4).pow(2.0) + (height + s.height).toDouble().div(4).pow(2.0))
        return d < m
    }
}
