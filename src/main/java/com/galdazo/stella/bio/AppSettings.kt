/*
 * Serializable launch options passed with a profile to the event dispatcher.
 */
package com.galdazo.stella.bio

import java.io.Serializable

class AppSettings(val training: String? = null, val time: Long = 0, val startDelay: Long = 0): Serializable
