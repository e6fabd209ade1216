/*
 * Represents one of a client's loans as read from JSON, plus a derived flag that marks whether the
 * loan is active.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class PrestamoDelCliente(
    @SerializedName("id")                val id: Int = 0,
    @SerializedName("num")               val num: String? = null,
    @SerializedName("modalidad")         val modalidad: String? = null,
    @SerializedName("estado")            val estado: String? = null,
    @SerializedName("capital")           val capital: Double = 0.0,
    @SerializedName("monto_cuota")       val montoCuota: Double = 0.0,
    @SerializedName("saldo")             val saldo: Double = 0.0,
) {
    /**
     * True only when estado is exactly "activo"; a null status or any other spelling or casing
     * gives false.
     */
    val activo: Boolean get() = estado == "activo"
}
