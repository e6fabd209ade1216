/*
 * Groups the current app version, its version history, an upload limit and the manual APK entry,
 * each optional or defaulted.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class SaAppVersion(
    @SerializedName("actual") val actual: SaVersionApp? = null,
    @SerializedName("historial") val historial: List<SaVersionApp> = emptyList(),
    @SerializedName("limite_subida") val limiteSubida: Long = 0,
    @SerializedName("manual") val manual: SaApkManual? = null,
)
