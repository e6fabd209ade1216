/*
 * Gson-mapped installment record. Its two computed properties derive an outstanding balance and a
 * receipt flag from the deserialized fields on every read, without storing either value.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName
import kotlin.ranges.coerceAtLeast

data class Cuota(
    @SerializedName("id")                 val id: Int,
    @SerializedName("numero")             val numero: Int,
    @SerializedName("fecha_vencimiento")  val fechaVencimiento: String?,
    @SerializedName("monto")              val monto: Double = 0.0,
    @SerializedName("monto_pagado")       val montoPagado: Double = 0.0,
    @SerializedName("estado")             val estado: String?,
    // pago_id: si no es null, la cuota ya fue cobrada y tiene recibo disponible
    @SerializedName("pago_id")            val pagoId: Int? = null,
) {
    /**
     * The value is clamped at zero, so overpayment never shows as negative: monto 100.0 and
     * montoPagado 120.0 give 0.0, while 100.0 and 40.0 give 60.0.
     */
    val pendiente: Double get() = (monto - montoPagado).coerceAtLeast(0.0)
    val tieneRecibo: Boolean get() = pagoId != null
}
