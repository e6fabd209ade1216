/*
 * Gson-mapped plan entry with installment number, due date string and amount, all required.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class CuotaPlan(
    @SerializedName("numero")           val numero: Int,
    @SerializedName("fecha_vencimiento") val fechaVencimiento: String,
    @SerializedName("monto")            val monto: Double,
)
