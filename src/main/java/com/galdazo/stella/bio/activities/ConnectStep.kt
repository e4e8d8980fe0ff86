/*
 * Connection guide step that skips itself when the device is already connected, but once it has
 * seen a disconnect it waits for a reconnect.
 */
package com.galdazo.stella.bio.activities

import com.galdazo.stella.bio.driver.SingleChannelStatus

class ConnectStep(
    ctrl: StepController,
    val guideUrl: String
): ConfigStep(ctrl) {
    override fun canAutoNext(): Boolean {
        return true
    }

    override val url: String get() = guideUrl

    private var wasDisconnected = false

    /**
     * Example: updates of false then true give deny, then allow, while a first update of true
     * gives skip.
     */
    override fun stateUpdate(state: Boolean, channels: Map<Int, SingleChannelStatus>) {
        if (state) {
            if (wasDisconnected) {
                controller.allowNextStep()
            } else {
                controller.skipStep()
            }
        } else {
            controller.denyNextStep()
            wasDisconnected = true
        }
    }
}
