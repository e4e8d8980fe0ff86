/*
 * Overall, positive and negative connection flags, plus a calibration that can be set later.
 */
package com.galdazo.stella.bio.cloud

import android.support.annotation.Keep

@Keep
data class ChannelCloudInfo(
        val connected: Boolean,
        val positiveConnected: Boolean,
        val negativeConnected: Boolean,
        var calibration: CalibrationInfo? = null
)
