/*
 * Gson-mapped result of an adelanto whose fields all have defaults, so Kotlin gives the class a
 * no-argument constructor and any key missing from the JSON reads as zero or false.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class AdelantoResult(
    @SerializedName("pago_id")         val pagoId: Int = 0,
    @SerializedName("prestamo_id")     val prestamoId: Int = 0,
    @SerializedName("monto")           val monto: Double = 0.0,
    @SerializedName("saldo_restante")  val saldoRestante: Double = 0.0,
    @SerializedName("cuotas_pagadas")  val cuotasPagadas: Int = 0,
    @SerializedName("duplicado")       val duplicado: Boolean = false
)
