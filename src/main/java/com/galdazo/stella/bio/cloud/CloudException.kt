/*
 * Exception type for cloud failures, built empty, from a cause, or from a message.
 */
package com.galdazo.stella.bio.cloud

open class CloudException : Exception {

    constructor() : super()

    constructor(ex: Exception) : super(ex)

    constructor(msg: String?) : super(msg)
}
