/*
 * Callbacks for skipping a step, gating the next step, and setting a title.
 */
package com.galdazo.stella.bio.activities

interface StepController {
    fun skipStep()
    fun allowNextStep()
    fun denyNextStep()
    fun setTitle(title: String)
}
