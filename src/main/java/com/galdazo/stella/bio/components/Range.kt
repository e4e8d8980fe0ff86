/*
 * Holds a millisecond span that prints in seconds.
 */
package com.galdazo.stella.bio.components

class Range(var min: Long, var max: Long, val threshold: Float) {
    val length: Long
        get() = max - min

    fun format() = "%.1fs - %.1fs".format(min / 1000.0, max / 1000.0)

    /**
     * Both ends are excluded with a margin of one; for min 1000 and max 2000, values 1001 through
     * 1999 pass.
     */
    fun inRange(value: Long) = (min + 1) <= value && (max - 1) >= value
}
