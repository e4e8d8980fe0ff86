/*
 * Cloud error carrying a numeric code alongside its message text.
 */
package com.galdazo.stella.bio.cloud

class ServerException(val code: Int, msg: String) : CloudException(msg)
