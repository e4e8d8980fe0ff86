/*
 * Draws a round indicator for one channel: a black border circle, a ring inside it in the
 * channel's colour, and a solid fill in that colour when the status reports a connection. The
 * `setChannelStatus` method sets both the colour and the status that onDraw reads.
 */
package com.galdazo.stella.bio.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import com.galdazo.stella.bio.ChannelColors
import com.galdazo.stella.bio.driver.SingleChannelStatus

class ChannelStatusIndicator(context: Context, attributeSet: AttributeSet) : View(context, attributeSet) {

    private val borderPaint = Paint()
    private val channelPaint = Paint()
    private val fillPaint = Paint()
    private var status: SingleChannelStatus? = null

    init {
        borderPaint.color = Color.BLACK
        borderPaint.strokeWidth = 5.0f
        channelPaint.style = Paint.Style.STROKE
        channelPaint.strokeWidth = 5.0f
        channelPaint.color = Color.DKGRAY
        fillPaint.style = Paint.Style.FILL_AND_STROKE
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // Both sizes shrink by twice the border stroke; for a 100x60 view with stroke 5 this gives
        // 90x50, radius 25 and centre (45, 25).
        val width = this.width.toFloat() - (borderPaint.strokeWidth * 2)
        val height = this.height.toFloat() - (borderPaint.strokeWidth * 2)

        val radius = minOf(width, height) / 2

        canvas?.drawCircle(width / 2, height / 2, radius, borderPaint) // Border

        // The radius is reduced by the border stroke width so the ring sits inside the border
        // circle.
        canvas?.drawCircle(width / 2, height / 2, radius - (borderPaint.strokeWidth), channelPaint) // Channel

        // A null status, or one not connected, leaves only the outline drawn.
        if (status?.connected == true) {
            canvas?.drawCircle(width / 2, height / 2, radius - (borderPaint.strokeWidth), fillPaint) // Connection fill
        }
    }

    fun setChannel(channel: Int) {
        // The channel number is used as an index into ChannelColors.COLORS, so it must lie within
        // its bounds.
        channelPaint.color = ChannelColors.COLORS[channel]
        fillPaint.color = channelPaint.color
    }

    fun setChannelStatus(status: SingleChannelStatus?) {
        // A null status is ignored, so the previous status and colour stay in place.
        status?.let {
            setChannel(it.channel)
            this.status = it
        }
    }

}
