/*
 * Cloud error with a fixed message: the request succeeded but returned no IDs.
 */
package com.galdazo.stella.bio.cloud

class StrangeException : CloudException("Request ok. But no IDs.")
