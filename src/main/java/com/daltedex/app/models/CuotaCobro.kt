/*
 * Gson-mapped collection row that pairs one installment's cuotaId, due date and amounts with its
 * loan and client contact details. The overdue flag is derived only from diasMora.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class CuotaCobro(
    @SerializedName("cuota_id")          val cuotaId: Int,
    @SerializedName("numero")            val numero: Int,
    @SerializedName("fecha_vencimiento") val fechaVencimiento: String,
    @SerializedName("pendiente")         val pendiente: Double = 0.0,
    @SerializedName("monto")             val monto: Double = 0.0,
    @SerializedName("prestamo_id")       val prestamoId: Int,
    @SerializedName("prestamo_num")      val prestamoNum: String? = null,
    @SerializedName("cliente")           val cliente: String? = null,
    @SerializedName("telefono")          val telefono: String? = null,
    @SerializedName("direccion")         val direccion: String? = null,
    @SerializedName("cobrador")          val cobrador: String? = null,
    @SerializedName("dias_mora")         val diasMora: Int = 0,
) {
    /**
     * True only for a positive count: diasMora 0, including its declared default, or any negative
     * value gives false, while 3 gives true.
     */
    val vencida: Boolean get() = diasMora > 0
}
