/*
 * Pairs an Rms value with an auto flag that defaults to false.
 */
package com.galdazo.stella.bio.cloud

import android.support.annotation.Keep

@Keep
data class CalibrationInfo(
        val rms: Rms,
        val auto: Boolean = false
)
