/*
 * Base for guide steps: each supplies a page url and reacts to device updates through its
 * StepController, and auto-advance is off unless a subclass overrides it.
 */
package com.galdazo.stella.bio.activities

import com.galdazo.stella.bio.driver.SingleChannelStatus

abstract class ConfigStep(val controller: StepController) {
    open fun canAutoNext(): Boolean = false

    abstract val url: String

    abstract fun stateUpdate(state: Boolean, channels: Map<Int, SingleChannelStatus>)
}
