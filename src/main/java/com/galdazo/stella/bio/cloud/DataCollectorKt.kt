package com.galdazo.stella.bio.cloud

/**
 * NaN becomes 0f; infinities and all other values pass through unchanged.
 */
fun Float.sanitize(): Float =
        if (this.isNaN()) 0f
        else this
