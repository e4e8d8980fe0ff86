/*
 * Immutable user record with a numeric id, an email, a first name and a last name.
 */
package com.galdazo.stella.bio.cloud

import android.support.annotation.Keep

@Keep
data class UserData(
        val id: Int,
        val email: String,
        val firstname: String,
        val lastname: String
)
