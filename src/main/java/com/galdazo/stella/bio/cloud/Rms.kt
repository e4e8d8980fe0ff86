/*
 * Immutable min and max float pair, kept through shrinking by Keep.
 */
package com.galdazo.stella.bio.cloud

import android.support.annotation.Keep

@Keep
data class Rms(
        val min: Float,
        val max: Float
)
