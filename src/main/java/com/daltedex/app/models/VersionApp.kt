/*
 * Holds one app version record read from JSON: version code and name, a mandatory flag, notes, apk
 * string, size and sha256 string.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor.
 */
data class VersionApp(
    @SerializedName("version_code") val versionCode: Int = 0,
    @SerializedName("version_name") val versionName: String = "",
    @SerializedName("obligatoria") val obligatoria: Boolean = false,
    @SerializedName("notas") val notas: List<String> = emptyList(),
    @SerializedName("apk") val apk: String = "",
    @SerializedName("tamano") val tamano: Long = 0L,
    @SerializedName("sha256") val sha256: String = ""
)
