/*
 * Bundles a biofeedback step with its time range, panel and threshold, and counts points.
 * goalReached holds once count >= goal, so it is true immediately when goal is 0.
 */
package com.galdazo.stella.bio.activities

import com.galdazo.stella.bio.cloud.BiofeedbackPart
import com.galdazo.stella.bio.components.Range
import com.galdazo.stella.bio.components.ScorePanel

class Part(
        val step: BiofeedbackPart,
        val timeRange: Range,
        val panel: ScorePanel,
        val threshold: Float,
        var count: Int = 0,
        var goal: Int = 0
) {
    fun addPoint() {
        count++
    }

    val goalReached: Boolean
        get() = count >= goal
}
