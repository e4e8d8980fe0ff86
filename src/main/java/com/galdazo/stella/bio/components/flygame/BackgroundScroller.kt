/*
 * Draws a bitmap as a horizontally tiled, bottom-aligned strip across the canvas, offset by a
 * scroll amount that onTimer advances. Each pass of the loop in draw paints one scaled tile, then
 * stretches that tile's top pixel row up to the canvas top.
 */
package com.galdazo.stella.bio.components.flygame

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import kotlin.math.min

class BackgroundScroller(private val image: Bitmap, private val speed: Float, val scale: Double = 1.0) {
    val src: Rect = Rect(0, 0, 0, image.height)
    val dst: Rect = Rect(0, 0, 0, 0)
    val paint = Paint()

    var scroll = 0f

    fun draw(canvas: Canvas) {
        var remainingWidth = canvas.width
        var targetOffset = 0


        // scroll counts image widths, so 1.3 with a 1000 px image starts the first tile at source
        // column 300.
        var cropped = (scroll * image.width).toInt() % image.width
        var size = (image.width * scale).toInt()

        while (remainingWidth > 0) {
            val count = min(size, remainingWidth)

            dst.left = targetOffset
            dst.right = targetOffset + count
            dst.top = (canvas.height - image.height * scale).toInt()
            dst.bottom = canvas.height

            src.top = 0
            src.bottom = image.height

            src.left = cropped
            src.right = (cropped + (count / scale)).toInt()
            canvas.drawBitmap(image, src, dst, paint)

            // Filling free space

            src.top = 0
            src.bottom = 1

            dst.bottom = dst.top
            dst.top = 0

            canvas.drawBitmap(image, src, dst, paint)

            // With scale 0.5, that first tile advances 500 - 150 = 350 px; later tiles start at
            // column 0 and advance by their full drawn width.
            targetOffset += count - (cropped * scale).toInt()
            remainingWidth -= (count - (cropped * scale)).toInt()
            cropped = 0
        }
    }

    fun onTimer(rate: Long) {
        scroll += rate / 1000f * speed
    }
}
