/*
 * A reply model with an ok flag and a non-null string array, data.
 */
package com.galdazo.stella.bio.cloud

import android.support.annotation.Keep

@Keep
data class GlobalEventResponse(
    val data:Array<String>,
    val ok: Boolean
)
