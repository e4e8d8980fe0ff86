/*
 * A configuration step showing a guide URL that allows the next step on every status update,
 * ignoring the state.
 */
package com.galdazo.stella.bio.activities

import com.galdazo.stella.bio.driver.SingleChannelStatus

class InfoStep(ctrl: StepController, val guideUrl: String) : ConfigStep(ctrl) {

    override val url get() = guideUrl

    override fun stateUpdate(state: Boolean, channels: Map<Int, SingleChannelStatus>) {
        controller.allowNextStep()
    }
}
