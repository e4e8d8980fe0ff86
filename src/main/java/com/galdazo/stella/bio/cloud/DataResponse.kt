/*
 * Pairs an array of string data with an ok flag.
 */
package com.galdazo.stella.bio.cloud

import android.support.annotation.Keep

@Keep data class DataResponse(val data: Array<String>, val ok: Boolean)
