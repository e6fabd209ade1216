/*
 * Groups one fecha's cobros with their total and count n, read by Gson.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class DiaHistorial(
    @SerializedName("fecha") val fecha: String = "",
    @SerializedName("total") val total: Double = 0.0,
    @SerializedName("n") val n: Int = 0,
    @SerializedName("cobros") val cobros: List<CobroHistorial> = emptyList()
)
