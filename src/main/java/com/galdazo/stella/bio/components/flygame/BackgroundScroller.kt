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
        var lcount = canvas.width
        var off_target = 0


        // scroll counts image widths; its fractional part picks the first source column, e.g. 1.25
        // of an 800 px image starts at 200.
        var cropped = (scroll * image.width).toInt() % image.width
        var size = (image.width * scale).toInt()

        while (lcount > 0) {
            val count = min(size, lcount)

            dst.left = off_target
            dst.right = off_target + count
            // The image is bottom-aligned on the canvas.
            dst.top = (canvas.height - image.height * scale).toInt()
            dst.bottom = canvas.height

            src.top = 0
            src.bottom = image.height

            src.left = cropped
            src.right = (cropped + (count / scale)).toInt()
            canvas.drawBitmap(image, src, dst, paint)

            // Filling free space

            src.top = 0
            // The top pixel row is stretched over the space above the image.
            src.bottom = 1

            dst.bottom = dst.top
            dst.top = 0

            canvas.drawBitmap(image, src, dst, paint)

            off_target += count - (cropped * scale).toInt()
            lcount -= (count - (cropped * scale)).toInt()
            cropped = 0
        }
    }

    fun onTimer(rate: Long) {
        // rate is in milliseconds, so speed is image widths per second.
        scroll += rate / 1000f * speed
    }
}
