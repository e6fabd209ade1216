/*
 * Holds a payment history over a desde–hasta range, with the summed total, payment and client
 * counts, and per-day entries, parsed by Gson.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Only hoy is nullable; the other fields default to empty or zero.
 */
data class HistorialData(
    @SerializedName("desde")    val desde: String            = "",
    @SerializedName("hasta")    val hasta: String            = "",
    @SerializedName("hoy")      val hoy: String?             = null,
    @SerializedName("total")    val total: Double            = 0.0,
    @SerializedName("pagos")    val pagos: Int               = 0,
    @SerializedName("clientes") val clientes: Int            = 0,
    @SerializedName("dias")     val dias: List<DiaHistorial> = emptyList()
)
