package com.galdazo.stella.bio

/**
 * A precondition the app can test with check. askFor receives onFinished to call afterwards.
 */
interface Requirement {
/** Returns true if the requirement is fulfilled, false if not */
	fun check(): Boolean

	fun askFor(onFinished: (() -> Unit))
}
