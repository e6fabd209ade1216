/*
 * Holds one history row of a cash-box movement with its box's id, name, type and open flag, read
 * through Gson's serialized names. In hora, a creadoEn of "x 09:15:30" gives "09:15". With no
 * space, it gives the first five characters of the whole string, and null gives "".
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Un movimiento de caja en el historial, con el nombre de su caja y si
 * esta sigue abierta.
 */
data class ApunteHistorial(
    @SerializedName("fecha")        val fecha: String = "",
    @SerializedName("caja_id")      val cajaId: Int = 0,
    @SerializedName("caja")         val caja: String = "",
    @SerializedName("caja_tipo")    val cajaTipo: String = "",
    @SerializedName("caja_abierta") val cajaAbierta: Boolean = false,
    @SerializedName("tipo")         val tipo: String = "gasto",
    @SerializedName("categoria")    val categoria: String = "general",
    @SerializedName("categoria_nom") val categoriaNombre: String = "",
    @SerializedName("concepto")     val concepto: String = "",
    @SerializedName("monto")        val monto: Double = 0.0,
    @SerializedName("registrado_por") val registradoPor: String? = null,
    @SerializedName("creado_en")    val creadoEn: String? = null
) {
    /**
     * Matches only the exact string "gasto".
     */
    val esGasto get() = tipo == "gasto"
    // Los cinco primeros caracteres tras el primer espacio de creadoEn
    val hora get() = creadoEn?.substringAfter(' ')?.take(5) ?: ""
}
