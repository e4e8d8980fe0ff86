/*
 * Carries an email and password pair as a Keep-annotated data class.
 */
package com.galdazo.stella.bio.cloud

import android.support.annotation.Keep

@Keep
data class UserLogin(val email: String, val password: String)
