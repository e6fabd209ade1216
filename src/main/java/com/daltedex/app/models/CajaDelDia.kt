/*
 * Describes one cash box for a day, read by Gson, with every field defaulted.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class CajaDelDia(
    @SerializedName("caja_id")        val cajaId: Int = 0,
    @SerializedName("tipo")           val tipo: String = "",
    @SerializedName("cobrador_id")    val cobradorId: Int? = null,
    @SerializedName("nombre")         val nombre: String = "",
    @SerializedName("estado")         val estado: String = ""
) {
    /**
     * Case-sensitive exact match, so the empty default tipo counts as not an office.
     */
    val esOficina: Boolean get() = tipo == "oficina"
}
