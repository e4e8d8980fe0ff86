/*
 * Lets HeartRateSensor report connection changes and parsed heart-rate values to a listener.
 */
package com.galdazo.stella.bio

interface SensorCallback<T> {
	fun onConnected()

	fun onDisconnected()

	fun onValue(value: T)
}
