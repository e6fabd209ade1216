/*
 * Describes a manually supplied APK by version code and name, with an optional error message.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class SaApkManual(
    @SerializedName("version_code") val versionCode: Int = 0,
    @SerializedName("version_name") val versionName: String = "",
    @SerializedName("error") val error: String? = null,
)
