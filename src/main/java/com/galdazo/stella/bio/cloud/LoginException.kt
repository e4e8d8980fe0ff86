/*
 * Cloud error for a failed login, carrying a numeric code with its message.
 */
package com.galdazo.stella.bio.cloud

class LoginException(val code: Int, message: String) : CloudException(message)
