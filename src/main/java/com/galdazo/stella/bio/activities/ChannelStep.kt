/*
 * Guide step that allows continuing only while the step's own channel is reported connected.
 */
package com.galdazo.stella.bio.activities

import com.galdazo.stella.bio.cloud.GuideStep
import com.galdazo.stella.bio.driver.SingleChannelStatus

class ChannelStep(
    ctrl: StepController,
    val step: GuideStep
) : ConfigStep(ctrl) {
    override fun canAutoNext(): Boolean {
        return true
    }

    /**
     * Throws when the step has no guide page.
     */
    override val url: String get() = step.guide ?: throw NullPointerException()

    override fun stateUpdate(state: Boolean, channels: Map<Int, SingleChannelStatus>) {
        // The device state flag is ignored here, and a missing channel entry counts as not
        // connected.
        if (channels[step.channelId]?.connected == true) {
            controller.allowNextStep()
        } else {
            controller.denyNextStep()
        }
    }
}
