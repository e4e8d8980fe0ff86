/*
 * Holds latest-version fields mapped from JSON keys by Gson, plus a local check time.
 */
package com.galdazo.stella.bio.cloud

import android.support.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class VersionInfo(
        @SerializedName("latest_version_name") val latestVersionName: String? = null,
        @SerializedName("latest_version_code") val latestVersionCode: Int = 0,
        @SerializedName("must_update_code") val mustUpdateCode: Int = 0,
        @Transient var lastChecked: Long = 0
)
