/*
 * A reply model that pairs an ok flag with a non-null string array.
 */
package com.galdazo.stella.bio.cloud

import android.support.annotation.Keep

@Keep
data class ExerciseEventResponse(
        val data:Array<String>,
        val ok: Boolean
)
