/*
 * Holds one cash-box entry read from JSON through Gson's serialized names. The two properties
 * below are recomputed from tipo and creadoEn on every access.
 */
package com.daltedex.app.models

import com.google.gson.annotations.SerializedName

/**
 * Un movimiento de la caja: un gasto u otro tipo de apunte.
 */
data class ApunteCaja(
    @SerializedName("id")          val id: Int = 0,
    @SerializedName("tipo")        val tipo: String = "gasto",
    @SerializedName("categoria")   val categoria: String = "general",
    @SerializedName("categoria_nom") val categoriaNombre: String = "Movimiento",
    @SerializedName("concepto")    val concepto: String = "",
    @SerializedName("monto")       val monto: Double = 0.0,
    @SerializedName("prestamo_id") val prestamoId: Int? = null,
    @SerializedName("registrado_por") val registradoPor: String? = null,
    @SerializedName("creado_en")   val creadoEn: String? = null,
    @SerializedName("anulable")    val anulable: Boolean = false
) {
    /**
     * True only for the exact string "gasto", so a different case or spelling counts as not an
     * expense, while the default tipo counts as one.
     */
    val esGasto get() = tipo == "gasto"
    // Los cinco primeros caracteres tras el primer espacio de creadoEn
    val hora get() = creadoEn?.substringAfter(' ')?.take(5) ?: ""
}
