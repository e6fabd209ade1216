package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/** Facturación de un mes: total y cantidad. */
data class SaMesFacturacion(
    @SerializedName("ym")       val ym: String = "",
    @SerializedName("etiqueta") val etiqueta: String = "",
    @SerializedName("total")    val total: Double = 0.0,
    @SerializedName("n")        val n: Int = 0
)
