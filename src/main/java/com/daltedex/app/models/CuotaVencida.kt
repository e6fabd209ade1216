/*
 * Gson-mapped overdue-installment row in which only cuotaId and prestamoId lack declared defaults.
 * Unlike the nullable strings, cliente defaults to an empty string rather than null.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * falta is a Double amount and dias an Int count, and both default to zero.
 */
data class CuotaVencida(
    @SerializedName("cuota_id")          val cuotaId: Int,
    @SerializedName("numero")            val numero: Int = 0,
    @SerializedName("num_cuotas")        val numCuotas: Int = 0,
    @SerializedName("fecha_vencimiento") val fechaVencimiento: String? = null,
    @SerializedName("falta")             val falta: Double = 0.0,
    @SerializedName("dias")              val dias: Int = 0,
    @SerializedName("prestamo_id")       val prestamoId: Int,
    @SerializedName("cliente")           val cliente: String = "",
    @SerializedName("telefono")          val telefono: String? = null,
    @SerializedName("cobrador")          val cobrador: String? = null,
)
