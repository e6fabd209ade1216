/*
 * Gson reads four integer counts from JSON under their snake_case keys, and each is zero when
 * absent.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class SituacionEmpresas(
    @SerializedName("activas") val activas: Int = 0,
    @SerializedName("por_vencer") val porVencer: Int = 0,
    @SerializedName("vencidas") val vencidas: Int = 0,
    @SerializedName("suspendidas") val suspendidas: Int = 0
)
