/*
 * A CloudException built without a message, so callers tell it apart by type.
 */
package com.galdazo.stella.bio.cloud

class NoNetworkException : CloudException()
