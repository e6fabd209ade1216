/*
 * Gson-mapped reply to a payment, echoing its ids and the amount applied.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * estadoCuota alone is declared nullable; saldoRestante carries the balance left once this payment
 * is applied.
 */
data class PagoResult(
    @SerializedName("pago_id")       val pagoId: Int,
    @SerializedName("cuota_id")      val cuotaId: Int,
    @SerializedName("prestamo_id")   val prestamoId: Int,
    @SerializedName("monto")         val monto: Double,
    @SerializedName("saldo_restante")val saldoRestante: Double,
    @SerializedName("estado_cuota")  val estadoCuota: String?,
)
