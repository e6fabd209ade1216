/*
 * Groups one day's installments with today's and overdue totals and a collect flag.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Only dia lacks a default, so every constructor call must pass it.
 */
data class CobrosData(
    @SerializedName("dia")           val dia: String,
    @SerializedName("cuotas")        val cuotas: List<CuotaCobro> = emptyList(),
    @SerializedName("total_hoy")     val totalHoy: Double = 0.0,
    @SerializedName("total_vencido") val totalVencido: Double = 0.0,
    @SerializedName("puede_cobrar")  val puedeCobrar: Boolean = false
)
