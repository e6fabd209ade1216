/*
 * Carries a KPI tile read by Gson; unlike KpiDia, valor here is an integer, and tono falls back to
 * "info".
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class KpiTile(
    @SerializedName("etiqueta") val etiqueta: String = "",
    @SerializedName("valor") val valor: Int = 0,
    @SerializedName("pie") val pie: String? = null,
    @SerializedName("tono") val tono: String = "info",
)
