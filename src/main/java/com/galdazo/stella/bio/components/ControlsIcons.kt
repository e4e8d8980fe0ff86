/*
 * Maps the control ids up, down, left and right to arrow drawables, and maps null or any other id
 * to a keyboard icon.
 */
package com.galdazo.stella.bio.components

import android.content.Context
import android.graphics.drawable.Drawable

import com.galdazo.stella.bio.R

fun getControlIcon(ctx: Context, id: String?): Drawable = when (id) {
    "up" -> ctx.resources.getDrawable(R.drawable.ic_keyboard_arrow_up_black_24dp)
    "down" -> ctx.resources.getDrawable(R.drawable.ic_keyboard_arrow_down_black_24dp)
    "left" -> ctx.resources.getDrawable(R.drawable.ic_keyboard_arrow_left_black_24dp)
    "right" -> ctx.resources.getDrawable(R.drawable.ic_keyboard_arrow_right_black_24dp)
    else -> ctx.resources.getDrawable(R.drawable.ic_keyboard_black_24dp)
}

/**
 * Both functions compile to static methods taking (Context, String?), so this one needs another
 * JVM name to avoid a clash.
 */
@JvmName("getControlIconFor")
fun Context.getControlIcon(id: String?) = getControlIcon(this, id)
