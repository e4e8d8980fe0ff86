/*
 * The same shape as the event reply, except that data may be null.
 */
package com.galdazo.stella.bio.cloud

import android.support.annotation.Keep

@Keep
data class ExerciseResponse(
    val data:Array<String>?,
    val ok: Boolean
)
