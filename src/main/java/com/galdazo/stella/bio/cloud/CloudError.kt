/*
 * Value that pairs a numeric errorcode with its error message text.
 */
package com.galdazo.stella.bio.cloud

import android.support.annotation.Keep

@Keep
data class CloudError(
        val errorcode: Int,
        val error: String
)
