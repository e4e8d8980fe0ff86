/*
 * Connection phases of HeartRateSensor; connectTo acts only in DISCONNECTED.
 */
package com.galdazo.stella.bio

enum class State {
	DISCONNECTED,
	CONNECTING,
	CONNECTED
}
