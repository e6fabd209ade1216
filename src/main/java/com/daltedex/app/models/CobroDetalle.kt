/*
 * Holds one cobro from JSON by Gson, with a derived flag for a missing reference.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

data class CobroDetalle(
    @SerializedName("id")             val id: Int = 0,
    @SerializedName("cliente")        val cliente: String? = null,
    @SerializedName("metodo")         val metodo: String = "",
    @SerializedName("nombre_metodo")  val nombreMetodo: String = "",
    @SerializedName("referencia")     val referencia: String? = null,
    @SerializedName("monto")          val monto: Double = 0.0,
    @SerializedName("es_efectivo")    val esEfectivo: Boolean = false,
    @SerializedName("hora")           val hora: String = "",
) {
    /**
     * True only for non-cash payments whose referencia is null, empty or whitespace; for example
     * esEfectivo=false with referencia " " gives true, while cash is never flagged.
     */
    val faltaReferencia: Boolean
        get() = !esEfectivo && referencia.isNullOrBlank()
}
